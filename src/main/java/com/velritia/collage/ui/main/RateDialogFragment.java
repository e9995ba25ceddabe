/*
 * Shows a rating prompt built by RateImeDialog as a centred, full-width dialog fragment, and sends
 * each choice in the prompt to an analytics event, a store link, a feedback email or a plain
 * dismissal. onCreate records in preferences that the prompt was shown before any dialog exists.
 * onCreateDialog then wires the callbacks, the key and cancel listeners and the window layout. The
 * remind, rate, feedback, later and close callbacks each end in dismissAllowingStateLoss, so the
 * fragment closes even after its host has saved state. Callers go through show or showDialog,
 * which catch any exception raised while adding the fragment.
 */
package com.velritia.collage.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.velritia.collage.analytics.Analytics;

import com.brivezo.RateImeDialog;
import com.velritia.collage.config.PromoteConfigHelper;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.common.BaseDialogFragment;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collagemaker.R;

import java.lang.ref.WeakReference;

public class RateDialogFragment extends BaseDialogFragment {
    private WeakReference<Activity> activityRef;

    /**
     * Supplies the answer that isInAppReviewAvailable gives back to the dialog, and decides
     * whether that callback schedules a delayed dismiss.
     */
    private boolean canSubmitRating(){
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shown flag is written as soon as the fragment is created, so it is stored even if
        // the user closes the prompt without choosing anything. getContext is available here
        // because a fragment is attached before onCreate runs.
        PreferenceHelper.RateMePrefs.setRateMeShown(getContext());
    }

    /**
     * Cancel listener for the dialog. The DialogInterface argument is ignored and the whole
     * fragment is dismissed, allowing state loss so that a cancel arriving after
     * onSaveInstanceState does not throw.
     */
    private void dismissDialog(DialogInterface dialog){
        this.dismissAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Five of the callbacks log the same event name under the key way, each with its own
        // value, so the analytics can tell the outcomes apart.
        RateImeDialog mRateImeDialog = RateImeDialog.createDialog(getContext(), new RateImeDialog.RateCallback() {
            @Override
            public void onRemind() {
                Analytics.logEvent("\u65b0\u8bc4\u4ef7\u5206\u5e03Event", "way", "\u4e0d\u53bb\u5546\u5e97_5\u661f");
                dismissAllowingStateLoss();
            }

            @Override
            public boolean isInAppReviewAvailable() {
                // When canSubmitRating is true, the dismissal is posted on a Handler to run 500 ms
                // later instead of at once. The same boolean is returned to RateImeDialog.
                boolean doneInAppReview = RateDialogFragment.this.canSubmitRating();
                    if (doneInAppReview){
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissAllowingStateLoss();
                            }
                        }, 500);
                    }
                return doneInAppReview;
            }

            @Override
            public void onRate() {
                Analytics.logEvent("\u65b0\u8bc4\u4ef7\u5206\u5e03Event", "way", "\u53bb\u5546\u5e97_5\u661f");
                // Opens the app's store listing, then records in preferences that the rate path
                // was taken, before the fragment closes.
                DensityUtil.openMarketUrl(RateDialogFragment.this.getContext(), "market://details?id=com.velritia.collagemaker");
                PreferenceHelper.RateMePrefs.setBriveZoDone(RateDialogFragment.this.getContext());
                dismissAllowingStateLoss();

            }

            @Override
            public void onSubmitFeedback(int rateCount, String feedback) {
                Analytics.logEvent("\u65b0\u8bc4\u4ef7\u5206\u5e03Event", "way", "\u5e94\u7528\u5185\u53cd\u9988_1-4\u661f");
                // The rating count and the feedback text are not passed on. sendFeedbackEmail
                // opens an email with an empty body, and the preference records that the feedback
                // path was taken.
                RateDialogFragment.this.sendFeedbackEmail();
                PreferenceHelper.RateMePrefs.setBriveZoFeedback(RateDialogFragment.this.getContext());
                dismissAllowingStateLoss();
            }

            @Override
            public void onLater() {
                Analytics.logEvent("\u65b0\u8bc4\u4ef7\u5206\u5e03Event", "way", "\u4e0d\u53cd\u9988_1-4\u661f");
                dismissAllowingStateLoss();
            }

            @Override
            public void onClose() {
                Analytics.logEvent("\u65b0\u8bc4\u4ef7\u5206\u5e03Event", "way", "\u76f4\u63a5\u5173\u95ed");
                RateDialogFragment.this.dismissAllowingStateLoss();
            }
        });
        // Whether emoji are shown follows the promote flag read from the PromoteConfigHelper
        // singleton.
        mRateImeDialog.setShowEmoji(PromoteConfigHelper.getInstance().promoteEnabled);
        // Swallow the back key release so the dialog is not dismissed by it
        mRateImeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true marks the back key's up event as handled. The down event and
                // every other key return false and take their normal path.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
                    return true;
                }
                return false;
            }
        });
        // Logged each time onCreateDialog runs, not once per show call.
        Analytics.logEvent("\u65b0\u7248\u8bc4\u4ef7dialog\u5c55\u793a");

        // A cancel, such as a touch outside the dialog, also removes the fragment, so the fragment
        // is not left without its dialog.
        mRateImeDialog.setOnCancelListener(this::dismissDialog);
        // The window first asks for full-screen size, and its decor padding is cleared so the
        // content can reach the edges.
        Window window = mRateImeDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawableResource(R.color.transparent);
        View view = window.getDecorView();
        view.setPadding(0,0,0,0);
        // These attributes replace the MATCH_PARENT height set above with WRAP_CONTENT, so the
        // final window is full width but only as tall as its content, centred on screen.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height=WindowManager.LayoutParams.WRAP_CONTENT;
       window.setAttributes(layoutParams);

        return mRateImeDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
             // Any exception from these window calls is caught and printed so it cannot crash the
             // fragment. Here setLayout requests full-screen size again.
             getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
             getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
             getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void sendFeedbackEmail() {
        try {
            // Builds an ACTION_SEND intent with one recipient, a fixed subject and an empty body.
            // The message/rfc822 type steers the chooser toward email apps, and a missing context
            // or handler is caught and printed.
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, "Feedback for CollageMaker");
            email.putExtra(Intent.EXTRA_TEXT, "");
            email.setType("message/rfc822");
            getContext().startActivity(Intent.createChooser(email, "Choose an Email client :"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The host activity is held weakly, so this fragment does not keep it from being garbage
     * collected.
     */
    public void setActivity(Activity activity){
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Shows the prompt without passing a host activity reference.
     */
    public static void show(FragmentManager fragmentManager){
        showDialog(fragmentManager, null);
    }

    /**
     * Creates a new fragment on each call and adds it under an empty tag. A failure while showing,
     * such as after the manager has saved its state, is caught and printed instead of thrown.
     */
    public static void showDialog(FragmentManager fragmentManager, Activity activity){
        try {
            RateDialogFragment dialogFragment = new RateDialogFragment();
            dialogFragment.setActivity(activity);
            dialogFragment.show(fragmentManager, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
