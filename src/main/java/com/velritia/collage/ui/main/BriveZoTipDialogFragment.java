/*
 * Hosts a RateImeDialog as a full-width rating prompt and records what the user chose. The
 * fragment marks the prompt as shown when it is created. Each of the dialog's five action
 * callbacks logs an analytics event and dismisses with state loss allowed. Submitting feedback
 * also opens an email chooser and saves a feedback flag, and the store path opens the market page
 * and saves a done flag. The release of the back key is consumed, and any cancel dismisses the
 * fragment.
 */
package com.velritia.collage.ui.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.brivezo.RateImeDialog;
import com.velritia.collage.analytics.Analytics;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.ui.common.BaseDialogFragment;
import com.velritia.collagemaker.R;

/**
 * APP评分的弹窗
 */

public class BriveZoTipDialogFragment extends BaseDialogFragment {

    /**
     * Exceptions from show, such as one thrown after the host has saved its state, are printed,
     * and the prompt is skipped.
     */
    public static void showRateTip(FragmentManager fm) {
        try {
            BriveZoTipDialogFragment fragment = new BriveZoTipDialogFragment();
            fragment.show(fm, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The prompt is marked as shown when it is created, before any choice, so closing it
        // without acting still counts.
        PreferenceHelper.RateMePrefs.setRateMeShown(getContext());
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A failure while adjusting the window is printed, and the dialog still shows.
        try {
            // 隐藏 标题
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            // 设置 背景透明
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // 设置 最大化弹窗
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RateImeDialog dialog = RateImeDialog.createDialog(getContext(), new RateImeDialog.RateCallback() {
            @Override
            public void onSubmitFeedback(int num, String userInputOpinion) {
                Analytics.logEvent("新评价分布Event", "way", "应用内反馈_1-4星");
                sendFeedbackEmail();
                PreferenceHelper.RateMePrefs.setBriveZoFeedback(getContext());
                dismissAllowingStateLoss();
            }

            @Override
            public void onLater() {
                Analytics.logEvent("新评价分布Event", "way", "不反馈_1-4星");
                dismissAllowingStateLoss();
            }

            @Override
            public void onRate() {
                Analytics.logEvent("新评价分布Event", "way", "去商店_5星");
                DensityUtil.openUrl(getContext(), "market://details?id=com.velritia.collagemaker");
                PreferenceHelper.RateMePrefs.setBriveZoDone(getContext());
                dismissAllowingStateLoss();
            }

            @Override
            public void onRemind() {
                Analytics.logEvent("新评价分布Event", "way", "不去商店_5星");
                dismissAllowingStateLoss();
            }

            @Override
            public void onClose() {
                Analytics.logEvent("新评价分布Event", "way", "直接关闭");
                dismissAllowingStateLoss();
            }

            @Override
            public boolean isInAppReviewAvailable() {
                // No in-app review here: five stars lead to the thanks panel and its store button.
                return false;
            }
        });
        dialog.setOnKeyListener(BriveZoTipDialogFragment::isBackKeyUp);
        Analytics.logEvent("新版评价dialog展示");
        // Any cancel of the dialog also dismisses the fragment, so the fragment does not stay
        // attached without a visible dialog.
        dialog.setOnCancelListener(this::onDialogCancelled);

        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawableResource(R.color.transparent);
        window.getDecorView().setPadding(0, 0, 0, 0);
        //获得window窗口的属性
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Applied after setLayout, so the final height is WRAP_CONTENT while the width stays
        // MATCH_PARENT, with the dialog centred.
        window.setAttributes(lp);
        return dialog;
    }

    /**
     * Returns true only for the release of the back key, which consumes it so the default key
     * handling does not cancel the dialog; every other key, including the back press itself, is
     * left unhandled.
     */
    private static boolean isBackKeyUp(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        return keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP;
    }

    private void onDialogCancelled(DialogInterface dialog) {
        dismissAllowingStateLoss();
    }

    /**
     * Any exception while building or starting the chooser is printed, so the rating flow goes on
     * and still dismisses the dialog.
     */
    public void sendFeedbackEmail() {
        try {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, "Feedback for CollageMaker");
            email.putExtra(Intent.EXTRA_TEXT, "");
            //need this to prompts email client only
            email.setType("message/rfc822");
            getContext().startActivity(Intent.createChooser(email, "Choose an Email client :"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
