package jp.co.cyberagent.android.gpuimage.export;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

/**
 * The fork's camera display-orientation utility: the clockwise rotation that makes the preview of
 * the front or back camera upright for the current display rotation.
 */
public class CameraUtils {

    /**
     * The camera's sensor orientation combined with the display rotation; the front camera's
     * result is mirrored. Without a camera of that facing the sensor is taken as 90 (back) or 270
     * (front), as on most phones.
     */
    public static int getDisplayOrientation(Context context, boolean front) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int orientation = front ? 270 : 90;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                orientation = info.orientation;
                break;
            }
        }

        int degrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }
        }

        if (front) {
            int result = (orientation + degrees) % 360;
            return (360 - result) % 360;
        }
        return (orientation - degrees + 360) % 360;
    }
}
