/*
 * Wraps one private SharedPreferences file that holds settings and flags: photo-save resolution,
 * VIP level, launch and save counters, guide-dialog state and rate-prompt state. Every accessor
 * goes through getPrefs or getEditor, which fall back to the App instance when given a null
 * context. Writers use apply, so a new value is visible in memory at once while the disk write
 * happens in the background. The nested classes group related keys, and ConfirmDialogHelper builds
 * a two-button alert.
 */
package com.velritia.collage.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.velritia.collage.App;
import com.velritia.collagemaker.R;

public class PreferenceHelper {

    /**
     * Every key below lives in this one file, so renaming it leaves all stored values behind.
     */
    private static final String PREF_NAME = "com.velritia.collagemaker";

    private static final String KEY_TEMP_TYPE = "setting_temp_type";

    private static final String KEY_NOTIFICATION_TOGGLE = "setting_notification_toggle";

    private static final String KEY_VIP_TYPE = "KEY_VIP_TYPE";
    private static final String KEY_PHOTO_SAVE_SOLUTION = "setting_photo_save_solution";

    private Context appContext;

    private PreferenceHelper() {
        appContext = App.getInstance();
    }

    public static void initialize(Context appContext) {
    }

    public static SharedPreferences.Editor getEditor(Context appContext) {
        if ( appContext == null ) appContext = App.getInstance();
        return getPrefs(appContext).edit();
    }

    public static int getPhotoSaveSolution(Context appContext) {
        // Returns RESOLUTION_1 (1) until setPhotoSaveSolution has stored a value.
        return getPrefs(appContext).getInt(KEY_PHOTO_SAVE_SOLUTION, ResolutionType.RESOLUTION_1);
    }

    public static SharedPreferences getPrefs(Context appContext) {
        if ( appContext == null ) appContext = App.getInstance();
        // MODE_PRIVATE keeps the file readable only by this app.
        return appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call builds a new instance bound to the App context; nothing is cached.
     */
    public static PreferenceHelper create() {
        return new PreferenceHelper();
    }

    /**
     * Stored level: 0 means not VIP, any other value counts as VIP, and 2 counts as premium. For
     * example, 1 gives isVip true but isPremiumVip false.
     */
    public static int getVipType(Context ctx) {
        return PreferenceHelper.getPrefs(ctx).getInt(KEY_VIP_TYPE, 0);
    }

    public static boolean isVip(Context ctx) {
        return PreferenceHelper.getVipType(ctx) != 0;
    }

    public static boolean isPremiumVip(Context ctx) {
        return PreferenceHelper.getVipType(ctx) == 2;
    }

    public static void setPhotoSaveSolution(Context ctx, int value) {
        PreferenceHelper.getPrefs(ctx)
                .edit()
                .putInt(KEY_PHOTO_SAVE_SOLUTION, value)
                .apply();
    }

    /**
     * Goes through the editor path, so a null context works here too; setPhotoSaveSolution goes
     * through getPrefs, which handles null the same way.
     */
    public static void setVipType(Context ctx, int vipType) {
        PreferenceHelper.getEditor(ctx)
                .putInt(KEY_VIP_TYPE, vipType)
                .apply();
    }

    public void applyResolutionType(@ResolutionType int type) {
    }

    /**
     * Main Launcher Count
     */
    public static class MainLauncherCounter {
        private static final String KEY_MAIN_LAUNCHER_COUNT = "KEY_MAIN_LAUNCHER_COUNT";

        /**
         * Get the counter of launching main
         * @param ctx Context
         * @return int
         */
        public static int getCount(Context ctx) {
            return PreferenceHelper.getPrefs(ctx).getInt(KEY_MAIN_LAUNCHER_COUNT, 0);
        }
        /**
         * Reads the stored count (0 when absent) and writes count + 1, so the first launch moves
         * it from 0 to 1.
         */
        public static void increment(Context ctx) {
            SharedPreferences prefs = PreferenceHelper.getPrefs(ctx);
            int counter = prefs.getInt(KEY_MAIN_LAUNCHER_COUNT, 0);
            PreferenceHelper.getEditor(ctx).putInt(KEY_MAIN_LAUNCHER_COUNT, counter + 1).apply();
        }
    }

    public static class GuideDialogPrefs {
        private final static String KEY_GUIDE_DIALOG_SHOWN = "KEY_GUIDE_DIALOG_SHOWN";
        public static boolean isShown(Context ctx) {
            return PreferenceHelper.getPrefs(ctx).getBoolean(KEY_GUIDE_DIALOG_SHOWN, false);
        }
        public static void markShown(Context ctx) {
            PreferenceHelper.getEditor(ctx).putBoolean(KEY_GUIDE_DIALOG_SHOWN, true).apply();
        }
    }

    /**
     * rate me
     */
    public static class RateMePrefs {
        private static final String KEY_PLAY_RATE_INAPP_COUNT = "KEY_PLAY_RATE_INAPP_COUNT";
        public static int getPlayRateInappCount(Context ctx) {
            return PreferenceHelper.getPrefs(ctx).getInt(KEY_PLAY_RATE_INAPP_COUNT, 0);
        }
        /**
         * Replaces the stored count with the given value instead of adding to it.
         */
        public static void setPlayRateInappCount(Context ctx, int count) {
            PreferenceHelper.getEditor(ctx).putInt(KEY_PLAY_RATE_INAPP_COUNT, count).apply();
        }

        private static final String KEY_RATE_ME_SHOW = "KEY_RATE_ME_SHOW";
        private static final String KEY_FIVE_RATE_DONE = "KEY_FIVE_RATE_DONE";
        private static final String KEY_FIVE_RATE_FEEDBACK = "KEY_FIVE_RATE_FEEDBACK";

        /**
         * Returns true when either five-rate flag is set or the user is VIP at any level, and
         * false only when none of the three holds.
         */
        public static boolean shouldShowRate(Context ctx) {
            if (isBriveZoDone(ctx) || isBriveZoFeedback(ctx))
                return true;
            else if (PreferenceHelper.isVip(ctx)) {
                return true;
            } else
                return false;
        }

        /**
         * Reads its own key only; shouldShowRate never looks at this flag.
         */
        public static boolean isRateMeShown(Context ctx) {
            return PreferenceHelper.getPrefs(ctx).getBoolean(KEY_RATE_ME_SHOW, false);
        }

        public static boolean isBriveZoDone(Context ctx) {
            return PreferenceHelper.getPrefs(ctx).getBoolean(KEY_FIVE_RATE_DONE, false);
        }
        public static boolean isBriveZoFeedback(Context ctx) {
            return PreferenceHelper.getPrefs(ctx).getBoolean(KEY_FIVE_RATE_FEEDBACK, false);
        }

        public static void setRateMeShown(Context ctx) {
            PreferenceHelper.getEditor(ctx).putBoolean(KEY_RATE_ME_SHOW, true).apply();
        }
        public static void setBriveZoDone(Context ctx) {
            PreferenceHelper.getEditor(ctx).putBoolean(KEY_FIVE_RATE_DONE, true).apply();
        }
        public static void setBriveZoFeedback(Context ctx) {
            PreferenceHelper.getEditor(ctx).putBoolean(KEY_FIVE_RATE_FEEDBACK, true).apply();
        }
    }

    public static class SavePhotoCounter {
        private static final String KEY_SAVE_PHOTO_COUNT = "KEY_SAVE_PHOTO_COUNT";
        public static int getCount(Context ctx) {
            return PreferenceHelper.getPrefs(ctx).getInt(KEY_SAVE_PHOTO_COUNT, 0);
        }
        /**
         * Same read-then-write as MainLauncherCounter.increment, done through getCount.
         */
        public static void increment(Context ctx) {
            int counter = getCount(ctx);
            PreferenceHelper.getEditor(ctx).putInt(KEY_SAVE_PHOTO_COUNT, counter + 1).apply();
        }
    }

    public static class ConfirmDialogHelper {
        /**
         * Both buttons pass the clicked which value to yCb, so the callback must check it to tell
         * them apart: DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2). With a null
         * yCb, either button only closes the dialog.
         */
        public static void showConfirmDialog(Context ctx, int titleId, int contentId, DialogInterface.OnClickListener yCb) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(ctx.getResources().getString(titleId));
            builder.setMessage(ctx.getResources().getString(contentId));
            // The positive slot shows the R.string.no text and cancels the dialog before
            // forwarding, which also fires any cancel listener.
            builder.setPositiveButton(ctx.getResources().getString(R.string.no), (dialog, which) -> {
                dialog.cancel();
                if ( yCb != null ) {
                    yCb.onClick(dialog, which);
                }
            });
            // The negative slot shows the R.string.yes text and forwards without cancelling;
            // AlertDialog closes itself after the click.
            builder.setNegativeButton(ctx.getResources().getString(R.string.yes), (dialog, which) -> {
                if ( yCb != null ) {
                    yCb.onClick(dialog, which);
                }
            });
            AlertDialog exitDialog = builder.create();
            exitDialog.show();
        }
    }
}
