package com.velritia.collage.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;

import com.velritia.collage.util.permission.PermissionItem;
import com.velritia.collage.util.ui.ContextUtils;
import com.velritia.collagemaker.R;

/**
 * Runtime permissions: checks whether they are granted, asks for them, and after a refusal
 * explains why they are needed and leads to the app's system settings page.
 */
public class PermissionUtils {

    /**
     * True only when every one of the permissions is granted; false for a null context.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context == null) return false;
        for (String permission : permissions) {
            if (!ContextUtils.isPermissionGranted(context, new PermissionItem(permission))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the system prompt; the answer arrives in the activity's onRequestPermissionsResult
     * with this request code.
     */
    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        if (activity == null) return;
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Dialogs shown after the user refused a permission.
     */
    public static class PermissionDialogs {

        /**
         * Explains with messageResId why the permission is needed and offers the app's settings
         * page, where it can still be granted once the system prompt no longer appears. Nothing
         * is shown when the permission has been granted meanwhile or the activity is closing.
         */
        public static void showRationale(final Activity activity, String permission, @StringRes int messageResId) {
            if (activity == null || activity.isFinishing()) return;
            if (hasPermissions(activity, permission)) return;

            new AlertDialog.Builder(activity)
                    .setTitle(R.string.permission_dialog_title)
                    .setMessage(messageResId)
                    .setPositiveButton(R.string.permission_dialog_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppSettings(activity);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        private static void openAppSettings(Activity activity) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
