/*
 * Full-screen screen that displays the current photo storage directory. When the user taps the
 * path button, it opens FileSystemActivity once the storage permission is held or granted. The
 * permission name is chosen by SDK level: media images on Android 13 and later, external storage
 * write before that. onCreate inflates the layout and wires the views through initViews. onResume
 * refreshes the shown path, so a change made while another screen was on top appears on return.
 */
package com.velritia.collage.ui.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.PermissionUtils;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collagemaker.R;

import java.util.Locale;

public class SavePathActivity extends BaseActivity implements View.OnClickListener {
    FrameLayout backButton;
    TextView titleView;
    TextView absolutePathView;
    FrameLayout storePathButton;
    TextView setStorePathView;
    TextView hintDetailsView;

    /**
     * Request code that onRequestPermissionsResult matches to recognise this screen's own storage
     * request.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 0xFD;
    /**
     * The field is static, so the SDK check runs once when the class loads, not on every request.
     */
    private static final String permissionName = DensityUtil.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU) ? Manifest.permission.READ_MEDIA_IMAGES :
            Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private void requestStoragePermission() {
        String[] permissions = {permissionName};
        // When the permission is already held, the system dialog is skipped and the file browser
        // opens directly.
        if (PermissionUtils.hasPermissions(this, permissions)) {
            openFileSystem();
        } else {
            // The answer arrives in onRequestPermissionsResult under REQUEST_STORAGE_PERMISSION.
            PermissionUtils.requestPermissions(SavePathActivity.this,
                    REQUEST_STORAGE_PERMISSION, permissionName);
        }
    }

    private void openFileSystem(){
        startActivity(new Intent(SavePathActivity.this, FileSystemActivity.class));
    }

    public static void start(Activity activity){
        activity.startActivity(new Intent(activity, SavePathActivity.class));
    }

    public void closeScreen() {
        finish();
    }

    public void initViews(){
        titleView = findViewById(R.id.label);
        absolutePathView = findViewById(R.id.absolute_path_name);
        storePathButton = findViewById(R.id.store_path_btn);
        setStorePathView = findViewById(R.id.set_store_path_tv);
        hintDetailsView = findViewById(R.id.hint_details);
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        absolutePathView.setText(PhotoFileUtils.getStorageDir());

        // Text sizes are adjusted for every language except Chinese
        String lang = Locale.getDefault().getLanguage();
        // A nonzero compareTo means the language code differs from zh. The sizes are in sp, the
        // default unit of setTextSize.
        if (lang.compareTo("zh")!=0){
            titleView.setTextSize(18);
            setStorePathView.setTextSize(22);
            hintDetailsView.setTextSize(18);
            absolutePathView.setTextSize(20);
        }

        storePathButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Clicks are told apart by view id. A click on any other view is ignored.
        if (view.getId() == backButton.getId()) finish();
        else if (view.getId() == storePathButton.getId()) {
            requestStoragePermission();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, which is why the window setup
        // comes before the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_save_path);
        initViews();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key finishes the screen on key down and returns false, so the event is
            // reported as not consumed.
            finish();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // An empty grantResults, which occurs when the request is interrupted, counts as a
            // denial and shows the rationale dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFileSystem();
            } else {
                PermissionUtils.PermissionDialogs.showRationale(SavePathActivity.this,
                        DensityUtil.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU) ? Manifest.permission.READ_MEDIA_IMAGES :
                                Manifest.permission.READ_EXTERNAL_STORAGE, R.string.permission_write_sdcard);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the directory on every resume. On the first resume this repeats the value that
        // initViews already set.
        absolutePathView.setText(PhotoFileUtils.getStorageDir());
    }
}
