/*
 * Shows a non-cancelable guide for a new feature that the user either closes or uses to open the
 * single-photo selector for the layout tool. The selector opens only once the media permission is
 * held. The try button checks the permission and asks for it when missing, and the permission
 * result path re-checks it and starts the selector the same way. Each view creation records the
 * guide as shown and logs an analytics event, and starting the selector logs another event and
 * dismisses.
 */
package com.velritia.collage.ui.common;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velritia.collage.analytics.Analytics;

import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collage.ui.tusdk.adjust.EditActionIds;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.PermissionUtils;
import com.velritia.collagemaker.R;

public class NewEffectGuideDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Tags the permission request so onRequestPermissionsResult can match its own answer.
     */
    private static final int REQUEST_CODE = 253;

    /**
     * Chosen once when the class loads: READ_MEDIA_IMAGES from API 33 (TIRAMISU) on, and
     * WRITE_EXTERNAL_STORAGE below it.
     */
    private static final String permission = DensityUtil.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU) ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.WRITE_EXTERNAL_STORAGE";

    public static void showGuide(FragmentManager fm, String tag) {
        NewEffectGuideDialog cd = new NewEffectGuideDialog();
        cd.setCancelable(false);
        cd.show(fm, tag);
    }

    private void checkPermissionAndStart() {
        requestPermission();
    }

    private void requestPermission() {
        boolean isGranted = PermissionUtils.hasPermissions(getActivity(), new String[]{permission});
        if (isGranted) {
            startSelector();
        } else {
            // Asks through the fragment, so the answer comes to this dialog's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{permission}, REQUEST_CODE);
        }
    }

    private void startSelector() {
        Analytics.logEvent("NEW_EFFECT_DIALOG_EVENT", "actions", "start_skip");
        NewSinglePhotoSelectorActivity.startWithFunction(getActivity(), EditActionIds.TOOL_LAYOUT, 0);
        dismiss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_close) {
            dismiss();
        } else if (id == R.id.btn_try) {
            checkPermissionAndStart();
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
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0));
                window.setLayout(-1, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        View root = inflater.inflate(R.layout.fragment_dialog_new_effect_guide, container, false);
        FrameLayout tryButton = root.findViewById(R.id.btn_try);

        FrameLayout closeButton = root.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        tryButton.setOnClickListener(this);
        // Runs on every view creation, including after recreation.
        PreferenceHelper.GuideDialogPrefs.markShown(getContext());

        Analytics.logEvent("NEW_EFFECT_DIALOG_EVENT", "actions", "dialog_show");
        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Opens the selector once the media permission has been granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-checks the permission instead of reading grantResults. When it is still missing, the
        // dialog stays open and the try button can ask again.
        if (requestCode == REQUEST_CODE && PermissionUtils.hasPermissions(getActivity(), new String[]{permission})) {
            startSelector();
        }

    }
}
