package com.velritia.collage.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.settings.ResolutionType;
import com.velritia.collagemaker.R;

/**
 * Settings dialog to choose the resolution saved pictures get: low, regular or high, listed in
 * the order of their ResolutionType values. The current setting is checked; a tap stores the new
 * one and closes the dialog.
 */
public class ResolutionAlertDialog {

    /** Called after the chosen resolution has been stored. */
    public interface ResolutionSelectListener {
        void onResolutionSelected(@ResolutionType int which);
    }

    private final AlertDialog dialog;

    public ResolutionAlertDialog(Context context, final ResolutionSelectListener listener) {
        final Context appContext = context.getApplicationContext();
        CharSequence[] items = {
                context.getString(R.string.resolution_low),
                context.getString(R.string.resolution_regular),
                context.getString(R.string.resolution_high)};
        int current = PreferenceHelper.getPhotoSaveSolution(appContext);

        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.resolution_dialog_title)
                .setSingleChoiceItems(items, current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        PreferenceHelper.setPhotoSaveSolution(appContext, which);
                        d.dismiss();
                        if (listener != null) {
                            listener.onResolutionSelected(which);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}
