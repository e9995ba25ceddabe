package jp.co.cyberagent.android.gpuimage.export;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import jp.co.cyberagent.android.gpuimage.camera.export.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.export.CameraGLSurfaceView;

/**
 * The fork's base for camera screens: holds the camera view (cameraView), asks for the camera
 * permission, opens the camera while the screen is resumed and releases it when paused. A refused
 * permission ends the screen.
 */
public abstract class CameraCaptureActivity extends AppCompatActivity {

    public static final int REQUEST_CAMERA_PERMISSION = 0x0ca;

    protected BeautyCameraGLSurfaceView cameraView;

    /**
     * Takes the camera view the subclass laid out. With askPermission set, the camera permission
     * is requested from the given activity when it is missing.
     */
    protected void setCameraView(BeautyCameraGLSurfaceView cameraView, Activity activity, boolean askPermission) {
        this.cameraView = cameraView;
        if (askPermission && !hasCameraPermission()) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    /** The surface size and what the capture button does. */
    protected void configureCamera(int width, int height, CameraGLSurfaceView.CaptureState state) {
        if (cameraView == null) {
            return;
        }
        cameraView.setPreviewSize(width, height);
        cameraView.setCaptureState(state);
    }

    /** Starts a camera switch: the open camera is released and the other facing chosen. */
    protected void startCameraSwitch() {
        if (cameraView == null) {
            return;
        }
        cameraView.setIsSwitchCamera(true);
        cameraView.switchFacing();
    }

    /** A bitmap the subclass may put on a photo taken at the given device angle; null for none. */
    protected abstract Bitmap g(float angle);

    /** Called when the camera cannot be used because the permission was refused. */
    protected abstract void onCameraPermissionDenied();

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraView == null) {
            return;
        }
        cameraView.onResume();
        if (hasCameraPermission()) {
            cameraView.openCamera(cameraView.isFrontCamera(), true);
        }
    }

    @Override
    protected void onPause() {
        if (cameraView != null) {
            cameraView.releaseCamera();
            cameraView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (cameraView != null) {
                cameraView.openCamera(cameraView.isFrontCamera(), true);
            }
        } else {
            onCameraPermissionDenied();
            finish();
        }
    }
}
