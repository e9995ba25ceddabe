package com.velritia.collage.util;

import android.app.Activity;

import com.velritia.collage.view.ResolutionAlertDialog;

/**
 * Opens the app's own dialogs from a screen.
 */
public class DialogUtils {

    /**
     * Shows the output-resolution choice; nothing happens once the activity is closing.
     */
    public static void showResolutionDialog(Activity activity, ResolutionAlertDialog.ResolutionSelectListener listener) {
        if (activity == null || activity.isFinishing()) return;
        new ResolutionAlertDialog(activity, listener).show();
    }
}
