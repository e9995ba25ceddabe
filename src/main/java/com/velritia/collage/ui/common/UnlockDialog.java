/*
 * Asks the user to unlock an item. It has a confirm button that reports to an UnlockListener, a
 * close button, and a button that buys remove-ads. The static show methods set the fields and show
 * a non-cancelable dialog. onCreateView sizes and loads the icon, wires the buttons and registers
 * with BillingHelper, and onDestroy unregisters it. A successful remove-ads purchase broadcasts an
 * app event, stores the vip type and dismisses. showNoAd and showWaitingVideo switch the layout
 * and need the view to exist.
 */
package com.velritia.collage.ui.common;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velritia.collage.analytics.Analytics;
import app.purchase.billing.BillingHelper;

import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.velritia.collage.App;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

public class UnlockDialog extends DialogFragment implements View.OnClickListener, BillingHelper.BillingListener {

    /**
     * Held only in a field and never saved, so a recreated dialog has no listener: its close
     * button only dismisses and its confirm button does nothing.
     */
    private UnlockListener listener;

    private String icon;

    private TextView msgView;

    private Bitmap iconBitmap;

    private FrameLayout closeButton;

    private FrameLayout okButton;

    private FrameLayout proButton;

    /**
     * Sets the icon height in onCreateView: 25 dp when true, 100 dp otherwise.
     */
    private boolean isForFont = false;

    private RelativeLayout contentLayout;

    private LinearLayout noAdLayout;

    private RelativeLayout adLayout;

    /**
     * Read in onCreateView; when true, the view starts in the waiting state.
     */
    private boolean waitingVideo = false;

    private ProgressBar progressBar;

    private ImageView iconView;

    public interface UnlockListener {

        void onCancel();

        void onConfirm();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                if (this.listener != null) {
                    this.listener.onCancel();
                }
                dismiss();
                break;
            case R.id.btn_ok:
                // Unlike close, confirm leaves the dialog open, and only the listener hears about
                // it.
                notifyConfirm();
                break;
            case R.id.btn_pro:
                onProClick();
                break;
        }
    }

    @Override
    public void onConsumeResult(boolean consumeSuc, String developerPayload, String result) {

    }

    private void onProClick() {
        startPurchase();
    }

    private void startPurchase() {
        try {
            Analytics.logEvent("Buy_Event",
                    "in", "UnLockDialog");
            BillingHelper.getInstance().buyProduct(getActivity(), "remove_ad");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static UnlockDialog showSimple(FragmentManager fm, String tag, String icon, Bitmap iconBitmap, UnlockListener listener) {
        return showInternal(fm, tag, false, icon, iconBitmap, listener);
    }

    /**
     * Both other show helpers route here and pass false for isForFont, so only direct callers of
     * this method can set it.
     */
    public static UnlockDialog showInternal(FragmentManager fm, String tag, boolean isForFont, String icon, Bitmap iconBitmap, UnlockDialog.UnlockListener listener) {
        UnlockDialog cd = new UnlockDialog();
        cd.listener = listener;
        cd.iconBitmap = iconBitmap;
        cd.icon = icon;
        cd.isForFont = isForFont;
        cd.setCancelable(false);
        cd.show(fm, tag);
        return cd;
    }

    public static UnlockDialog showWaiting(FragmentManager fm, String tag, String icon, Bitmap iconBitmap, UnlockDialog.UnlockListener listener) {
        UnlockDialog dialog = showInternal(fm, tag, false, icon, iconBitmap, listener);
        dialog.waitingVideo = true;
        return dialog;
    }

    private void notifyConfirm() {
        if (this.listener != null) {
            this.listener.onConfirm();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 去掉title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getDialog().getWindow().setLayout(-1, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        View root = inflater.inflate(R.layout.fragment_dialog_unlock, container, false);
        progressBar = root.findViewById(R.id.pb_video_ad);
        progressBar.setVisibility(View.GONE);
        proButton = root.findViewById(R.id.btn_pro);
        closeButton = root.findViewById(R.id.btn_close);
        okButton = root.findViewById(R.id.btn_ok);
        okButton.setVisibility(View.VISIBLE);
        msgView = root.findViewById(R.id.tv_msg);
        iconView = root.findViewById(R.id.iv_icon);
        // The height is converted from dp to pixels; the layout's width is left as defined.
        float size = isForFont ? 25.0F : 100.0F;
        iconView.getLayoutParams().height = DensityUtil.dp2px(size);
        iconView.requestLayout();
        // Any icon string containing http loads through Glide. Otherwise the given bitmap is used,
        // and without one the placeholder image. For example, an empty icon with a null bitmap
        // shows the placeholder.
        if (TextUtils.isEmpty(icon) || !icon.contains("http")) {
            if (this.iconBitmap != null) {
                iconView.setImageBitmap(this.iconBitmap);
            } else {
                iconView.setImageResource(R.mipmap.gr_sticker_holder);
            }
        } else {
            Glide.with(iconView).load(this.icon).into(iconView);
        }

        Drawable img;
        img = getResources().getDrawable(R.mipmap.gr_ad_video);
        // Compound drawables are drawn only with explicit bounds; this sizes the video icon to 16
        // dp square beside the ok text.
        img.setBounds(0, 0, DensityUtil.dp2px(16.0F), DensityUtil.dp2px(16.0F));
        TextView textView = root.findViewById(R.id.tv_ok);
        textView.setCompoundDrawables(img, null, null, null);

        closeButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        proButton.setOnClickListener(this);

        if (!App.isEnabled) {
            proButton.setVisibility(View.GONE);
        }
        contentLayout = root.findViewById(R.id.ly_content);
        adLayout = root.findViewById(R.id.ly_ad_unlock);
        noAdLayout = root.findViewById(R.id.ly_no_ad);
        if (waitingVideo) {
            showWaitingVideo();
        }

        BillingHelper.getInstance().addListener(this);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BillingHelper.getInstance().removeListener(this);
    }

    @Override
    public void onInitResult(boolean initSuc, String error) {

    }

    /**
     * Handles success the same way as ProDialog's purchase callback, without the logging.
     */
    @Override
    public void onPurchaseResult(boolean suc, String purchaseSku, String error) {
        if (suc) {
            if ("remove_ad".equalsIgnoreCase(purchaseSku)) {// 去广告
                RxBus.getInstance().post(new AppEvent("APP_EVENT_PURCHASE_REMOVE_AD"));
                PreferenceHelper.setVipType(getContext(), 1);
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * After this, close only dismisses and confirm does nothing.
     */
    public void clearListener() {
        this.listener = null;
    }

    @Override
    public void onQueryResult(boolean queryConsumableSkuSuc, ArrayList<String> purchasedSkus, String error) {

    }

    @Override
    public void onSkuDetailsResult(boolean queryDetailsSuc, List<SkuDetails> skuDetailsList, String result) {
    }

    /**
     * Needs the view, since every field it touches is set in onCreateView. The content height is
     * first pinned to its current measured height, so swapping the ad section for the no-ad
     * section does not resize the dialog. The ad section goes INVISIBLE while the ok and pro
     * buttons go GONE.
     */
    public void showNoAd() {
        contentLayout.getLayoutParams().height = contentLayout.getHeight();
        contentLayout.requestLayout();
        adLayout.setVisibility(View.INVISIBLE);
        noAdLayout.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.GONE);
        proButton.setVisibility(View.GONE);
    }

    /**
     * Shows the wait text and progress bar and removes the ok and pro buttons, leaving close as
     * the only button. It needs msgView and progressBar from onCreateView.
     */
    public void showWaitingVideo() {
        msgView.setText(R.string.wait_video_ad);
        progressBar.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.GONE);
        proButton.setVisibility(View.GONE);
    }
}
