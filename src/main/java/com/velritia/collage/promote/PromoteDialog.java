/*
 * Shows a non-cancelable dialog promoting another app that is not installed on the device,
 * rate-limited by an open counter stored in SharedPreferences. showPromote runs canShowPromote,
 * which increments the counter, before creating the fragment. onViewCreated then runs bindViews,
 * which picks an item from the counter and fills the views, and onStart plays that item's video
 * resource. Static fields carry the source, the chosen package, the video resource and the market
 * URL between the static entry point, bindViews, onStart and the click listener, so bindViews must
 * run before onStart reads them.
 */
package com.velritia.collage.promote;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;

import com.velritia.collagemaker.R;
import com.velritia.collage.util.DensityUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 弹窗推荐本公司的其他app
 */
public class PromoteDialog extends DialogFragment {
    private static final String TAG = "PromoteDialog";
    private static final String PREF_NAME = "SP_CONT";
    private static final String OPEN_TIMES_KEY = "KEY_OPEN_TIMES_DURING_PROMOTE_APP_NO_INSTALL";

    /**
     * 每打开PROMPT_STEP次app推荐广告一次
     */
    private static final int PROMPT_STEP = 1;
    /**
     * The counter may reach this value and still prompt. Any stored value above it turns the
     * promotion off for good, and a click on the ad forces that by writing MAX_OPEN_TIMES + 1.
     */
    private static final int MAX_OPEN_TIMES = 20;
    private static final String ARTFILTER_PACKAGE = "com.velritia.artfilter";

    /**
     * These are static, so they outlive a single dialog instance. Each bindViews overwrites them,
     * and showPromote sets source just before show.
     */
    private static String currentPackage = "";
    private static int currentImageRes;
    private static String source = "";
    private static String marketUrl = "";

    private LinearLayout promoLayout;

    private TextureVideoView videoView;
    private ImageView iconView;
    private TextView titleView;
    private TextView descView;
    private TextView actionView;

    public static void showPromote(FragmentManager fragmentManager, Context context, String source) {
        if (!canShowPromote(context)) {
            return;
        }
        try {
            DialogFragment dialog = new PromoteDialog();
            // This is set after construction but before show, so bindViews, which runs later when
            // the view is created, builds the referrer from this call's source.
            PromoteDialog.source = source;
            // Exceptions from show, such as one thrown when the manager's state is already saved,
            // are caught and only printed.
            dialog.show(fragmentManager, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    private static int getOpenTimes(Context context) {
        return getPrefs(context).getInt(OPEN_TIMES_KEY, 0);
    }

    /**
     * Keeps only candidates whose package DensityUtil.isAppInstalled reports as absent.
     * canShowPromote checks whether this list is empty, and bindViews uses its size to pick an
     * item.
     */
    private static List<PromoteItem> getUninstalledPromotes(Context context) {
        List<PromoteItem> promotes = new ArrayList<>();
        List<PromoteItem> result = new ArrayList<>();
        for (PromoteItem item : promotes) {
            if (!DensityUtil.isAppInstalled(context, item.packageName)) {
                result.add(item);
            }
        }
        return result;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Divides by PROMPT_STEP to turn the counter into a rotation index. With a step of 1 the index
     * equals the counter.
     */
    private static int getOpenTimesIndex(Context context) {
        return getOpenTimes(context) / PROMPT_STEP;
    }

    private void bindViews(@NonNull View view) {
        // A transparent window background lets the layout draw its own shape. setCancelable(false)
        // means back presses and outside taps do not dismiss the dialog, so only the close button
        // or an ad click does.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);

        promoLayout = view.findViewById(R.id.ly_promote);
        videoView = view.findViewById(R.id.video_view);
        iconView = view.findViewById(R.id.iv_icon);
        titleView = view.findViewById(R.id.tv_title);
        descView = view.findViewById(R.id.desc);
        actionView = view.findViewById(R.id.action);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoView.getLayoutParams();

        try {
            List<PromoteItem> items = getUninstalledPromotes(getContext());
            // canShowPromote has already incremented the counter. For example, a stored 4 with 3
            // items picks index 4 % 3 = 1. An empty list makes the modulo throw
            // ArithmeticException, which is caught below and leaves the views unfilled.
            PromoteItem item = items.get(getOpenTimesIndex(getContext()) % items.size());
            // This package gets a fixed 280dp square, centred video area instead of the layout's
            // default size.
            if (item.packageName.equals(ARTFILTER_PACKAGE)) {
                layoutParams.height = DensityUtil.dp2px(280.0F);
                layoutParams.width = DensityUtil.dp2px(280.0F);
                layoutParams.gravity = Gravity.CENTER;
                videoView.setLayoutParams(layoutParams);
            }
            currentPackage = item.packageName;
            currentImageRes = item.bigImageRes;

            Glide.with(this).load(item.iconRes).into(iconView);
            titleView.setText(item.title);
            descView.setText(item.description);
            actionView.setText(item.buttonText);

            // %3D is an encoded '=', so the store sees the referrer utm_source=<source>.
            marketUrl = "market://details?id=" + currentPackage + "&referrer=utm_source%3D" + source;

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DensityUtil.openUrl(getContext(), marketUrl);
                    // Writing a value above the cap makes canShowPromote return false from then
                    // on.
                    saveOpenTimes(getContext(), MAX_OPEN_TIMES + 1);
                    dismissAllowingStateLoss();
                }
            };
            iconView.setOnClickListener(clickListener);
            titleView.setOnClickListener(clickListener);
            descView.setOnClickListener(clickListener);
            actionView.setOnClickListener(clickListener);
            view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean canShowPromote(Context context) {
        int times = getOpenTimes(context);

        // Counter values 0 through 20 pass this check, so at most 21 prompts can happen.
        if (times > MAX_OPEN_TIMES) {
            return false;
        }

        if (getUninstalledPromotes(context).size() == 0) {
            return false;
        }
        // The counter is incremented before the step check, so every eligible call counts. With
        // PROMPT_STEP set to 1, the step check is true for any count.
        saveOpenTimes(context, times + 1);
        return times % PROMPT_STEP == 0;
    }

    private static void saveOpenTimes(Context context, int num) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the getOpenTimes call in bindViews sees the new value.
        getEditor(context).putInt(OPEN_TIMES_KEY, num).apply();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_promote, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // A zero resource id means the item has no video, so playback is stopped instead. The
            // IOException from setRawData is caught and only printed.
            if (currentImageRes != 0) {
                videoView.setRawData(currentImageRes);
                videoView.play();
            } else {
                videoView.stop();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Pairs with play in onStart, so the video does not keep running while the dialog is
            // not visible.
            videoView.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void registerForContextMenu(@NonNull View view) {
        super.registerForContextMenu(view);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        try {
            // The no-title feature must be requested before the dialog's content is set. The
            // window then spans the full width, wraps its height and sits centred.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.getDecorView().setPadding(0, 0, 0, 0);

                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                window.setGravity(Gravity.CENTER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
