/*
 * Shows the camera preview with the chosen PIP frame's foreground laid over it and sends the user
 * on to editing. onCreate wires the views and applies the first available frame from
 * PipResourceManager. It starts the camera once the CAMERA permission is held, and asks for the
 * permission otherwise. The frame in pipResInfo is the state everything shares: clicks in the
 * strip replace it, and both the shutter path (onPhotoSaved) and the album button pass its resId
 * on.
 */
package com.velritia.collage.pip.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velritia.collage.model.PIPResInfo;
import com.velritia.collage.pip.PipResourceManager;
import com.velritia.collage.pip.view.PIPInfoScrollView;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collage.util.PermissionUtils;
import com.velritia.collagemaker.R;
import com.velritia.photolab.facedetect.CameraXActivity;

import java.io.File;

/**
 * 画中画拍照页：相机预览上叠加当前选中的PIP前景，拍照或从相册选图后打开PIPStyleActivity。
 * The PIP entry of the home screen: a live camera preview under the chosen frame's foreground,
 * the frame strip to switch frames (locked frames ask to unlock there), a shutter that hands the
 * shot to PIPStyleActivity by path, and an album button that picks a photo through
 * NewSinglePhotoSelectorActivity's PIP route.
 */
public class PIPCameraActivity extends CameraXActivity implements View.OnClickListener, PIPInfoScrollView.ItemClickListener {

    /**
     * Request code matched in onRequestPermissionsResult; results that carry any other code are
     * only passed to super.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 301;

    private FrameLayout backButton, captureButton, albumButton, switchButton;
    private ImageView fgImageView; // pip 前景
    private PIPInfoScrollView pipInfoScrollView;

    /**
     * The frame now shown over the preview; it stays null when no frame is available, and
     * currentResId then reports 0.
     */
    private PIPResInfo pipResInfo;

    public static void launch(Activity act) {
        Intent intent = new Intent(act, PIPCameraActivity.class);
        act.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pip_camera);

        // previewView is inherited from CameraXActivity and is assigned here, before startCamera
        // can be called below.
        previewView = findViewById(R.id.preview_view);
        fgImageView = findViewById(R.id.iv_fg_view);
        backButton = findViewById(R.id.btn_back);
        captureButton = findViewById(R.id.btn_capture);
        albumButton = findViewById(R.id.btn_album);
        switchButton = findViewById(R.id.btn_switch);
        pipInfoScrollView = findViewById(R.id.info_scroll_view);

        backButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        albumButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        pipInfoScrollView.setItemClickListener(this);

        // 默认资源信息
        applyPipInfo(PipResourceManager.getInstance().getFirstAvailable());
        // The strip is told of a selection only when a frame was applied; with none, nothing is
        // highlighted and the foreground image is left as the layout set it.
        if (pipResInfo != null) {
            pipInfoScrollView.setSelectInfoId(pipResInfo.resId);
        }

        // With the permission already held the camera starts at once; otherwise it starts from
        // onRequestPermissionsResult once the user grants it.
        if (PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA)) {
            startCamera();
        } else {
            PermissionUtils.requestPermissions(this, REQUEST_CAMERA_PERMISSION, Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults, as from an interrupted request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                // Without the camera only the album route is left.
                onStartError();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_capture:
                takePicture();
                break;
            case R.id.btn_album:
                // The album route carries the current frame id, 0 when none is set, so the
                // selector gets the frame shown here.
                NewSinglePhotoSelectorActivity.startForPip(this, currentResId());
                break;
            case R.id.btn_switch:
                toggleCamera();
                break;
        }
    }

    /**
     * 选择样式；锁住的样式由PIPInfoScrollView先弹出解锁框，解锁后才回调这里
     */
    @Override
    public void onItemClick(PIPResInfo info, int pos) {
        applyPipInfo(info);
    }

    private void applyPipInfo(PIPResInfo info) {
        if (info == null) {
            return;
        }
        pipResInfo = info;
        // Only the overlay changes; the camera preview below is left running as it was.
        fgImageView.setImageBitmap(info.getFgBitmap());
    }

    private int currentResId() {
        return pipResInfo != null ? pipResInfo.resId : 0;
    }

    /**
     * 拍照完成，以图片路径打开PIP编辑页
     */
    @Override
    protected void onPhotoSaved(@NonNull Uri photoUri) {
        // The saved shot goes on as a file path taken from the Uri, with the same frame id the
        // album route uses.
        PIPStyleActivity.startFromLibrary(this, photoUri.getPath(), currentResId());
    }

    @NonNull
    @Override
    protected String createOutputPath() {
        // Each shot gets its own file in the app cache, named pip_camera_<current
        // milliseconds>.jpg.
        return new File(getCacheDir(), "pip_camera_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    @Override
    protected void onStartError() {
        // Used for camera start failures and, above, for a refused permission; in either case only
        // a short toast is shown and the page stays open.
        Toast.makeText(this, R.string.pip_camera_error, Toast.LENGTH_SHORT).show();
    }
}
