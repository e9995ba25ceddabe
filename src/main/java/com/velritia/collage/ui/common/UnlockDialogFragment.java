/*
 * Shows a full-screen dialog offering to unlock an item. Its icon comes from a bitmap, from a web
 * URL loaded with Glide, or from a placeholder. The ok button only notifies the listener and
 * leaves the dialog open, so the caller can switch the dialog to showLoadingState and later to
 * showRewardState. Close notifies the listener and dismisses the dialog. The icon, the URL and the
 * listener are all held only in fields, so a dialog rebuilt by the system shows the placeholder
 * and reports to no one.
 */
package com.velritia.collage.ui.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velritia.collagemaker.R;

public class UnlockDialogFragment extends DialogFragment implements View.OnClickListener {

    private FrameLayout closeButton;
    private FrameLayout okButton;
    private ImageView iconView;
    private TextView titleView;
    private TextView messageView;
    private ProgressBar progressBar;

    private String imageUrl;
    private Bitmap icon;

    public static UnlockDialogFragment showDialog(FragmentManager fragmentManager, String tag, final String imageUrl, final Bitmap icon, final Listener listener) {
        UnlockDialogFragment dialogFragment = new UnlockDialogFragment();
        dialogFragment.listener = listener;
        dialogFragment.icon = icon;
        dialogFragment.imageUrl = imageUrl;
        dialogFragment.show(fragmentManager, tag);
        return dialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Requested before the view exists, because a window refuses feature requests once its
        // content is set.
        getDialog().requestWindowFeature(DialogFragment.STYLE_NO_TITLE);
        try {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        View rootView = inflater.inflate(R.layout.fragment_dialog_unlock, container, false);
        progressBar = rootView.findViewById(R.id.pb_video_ad);
        // The dialog starts with the progress bar hidden and ok shown; the state methods below
        // flip these.
        progressBar.setVisibility(View.GONE);

        closeButton = rootView.findViewById(R.id.btn_close);
        okButton = rootView.findViewById(R.id.btn_ok);
        okButton.setVisibility(View.VISIBLE);
        titleView = rootView.findViewById(R.id.tv_title);
        messageView = rootView.findViewById(R.id.tv_msg);
        iconView = rootView.findViewById(R.id.iv_icon);
        // A given bitmap comes first, then any URL containing the substring "http", which also
        // matches "https". Anything else, including null or empty, falls back to the placeholder.
        if (icon != null) {
            iconView.setImageBitmap(icon);
        } else if (!TextUtils.isEmpty(imageUrl) && imageUrl.contains("http")) {
            Glide.with(iconView).load(imageUrl).into(iconView);
        } else {
            iconView.setImageResource(R.mipmap.gr_sticker_holder);
        }

        closeButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        return rootView;
    }

    public interface Listener {
        void onCancel();

        void onConfirm();
    }

    private Listener listener;

    private void notifyConfirm() {
        if (listener != null) {
            listener.onConfirm();
        }
    }

    /**
     * This touches views created in onCreateView, so call it only after the view exists. Ok stays
     * hidden here, which leaves close as the only way out.
     */
    public void showRewardState() {
        titleView.setText(R.string.congradulations);
        messageView.setText(R.string.no_video_ads);
        iconView.setImageResource(R.mipmap.gr_gift);
        iconView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift while the
     * spinner shows; the title is left unchanged.
     */
    public void showLoadingState() {
        messageView.setText(R.string.wait_video_ad);
        iconView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // Unlike close, this does not dismiss; the dialog stays up for the state changes
                // that follow.
                notifyConfirm();
                break;
            case R.id.btn_close:
                if (listener != null) {
                    listener.onCancel();
                }
                this.dismiss();
                break;
            default:
                break;
        }
    }
}
