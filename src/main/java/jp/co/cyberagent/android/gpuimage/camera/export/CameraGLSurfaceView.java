package jp.co.cyberagent.android.gpuimage.camera.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.filter.preset.factory.FilterProvider;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;

/**
 * The fork's camera view: a GLSurfaceView that opens the front or back camera
 * (android.hardware.Camera), shows its preview and takes pictures, keeping the capture state,
 * preview ratio, flash mode and live filter the camera screen sets.
 * <p>
 * The camera frames reach the GL side through a SurfaceTexture on an external texture; drawing
 * them through the filters is the renderer's job and is not rebuilt here (the frame is only
 * latched and the surface cleared).
 */
public class CameraGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {

    private static final String TAG = "CameraGLSurfaceView";

    /** What a tap on the capture button does. */
    public enum CaptureState {
        STATE_TAKE_PHOTO, STATE_CONTINUOUS_PHOTO
    }

    /** Preview (and photo) aspect. */
    public enum PreviewRatio {
        Ratio_four2three, Ratio_one2one, Ratio_fullscreen
    }

    /** Capture callbacks. */
    public interface CaptureCallback {
        /** The JPEG bytes of a picture just taken. */
        void onPictureTaken(byte[] jpegData);

        /** A frame grabbed from the preview. */
        void onPreviewFrame(Bitmap bitmap);

        /** Progress of a running save, 0-100. */
        void onSaveProgress(int progress);

        /** Whether a save finished well. */
        void onSaveFinished(boolean isSaveSuccess);

        /** A save failed. */
        void onSaveFailed(String filePath, Exception e);
    }

    /** Camera operation callbacks. */
    public interface OperateCallback {
        /** The camera was opened; its flash modes are known. */
        void onCameraOpened();

        /** The facing changed (true: front). */
        void onFacingChanged(boolean front);

        /** A camera switch finished. */
        void onCameraSwitched();
    }

    protected Camera camera;
    private int cameraId = -1;
    private boolean front;
    private boolean isTakingPhoto;
    private boolean isSwitchCamera;
    private boolean needTestFPS;
    private boolean soundOn = true;
    private boolean softVirtualOpen;
    private boolean useAutoFocus;
    private int camDisplayOrientation = 90;
    private int previewWidth = 640;
    private int previewHeight = 960;
    private float red = 1.0f;
    private float green = 1.0f;
    private float blue = 1.0f;
    protected float filterLevel = 1.0f;
    private CaptureState captureState = CaptureState.STATE_TAKE_PHOTO;
    private PreviewRatio previewRatio = PreviewRatio.Ratio_fullscreen;
    private PreviewRatio renderRatio = PreviewRatio.Ratio_fullscreen;

    // live filter picked on the camera screen; its program is built on the GL thread
    private FilterProvider filterInfo;
    private String filterName;
    private BaseFilter liveFilter;

    private CaptureCallback captureCallBack;
    private OperateCallback operateCallBack;

    private SurfaceTexture surfaceTexture;
    private int oesTexture = -1;

    public CameraGLSurfaceView(Context context) {
        this(context, null);
    }

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setCameraCaptureCallBack(CaptureCallback callBack) {
        this.captureCallBack = callBack;
    }

    public void setCameraOperateCallBack(OperateCallback callBack) {
        this.operateCallBack = callBack;
    }

    public Camera getCamera() {
        return camera;
    }

    /** Whether the front camera is the one in use. */
    public boolean isFrontCamera() {
        return front;
    }

    /**
     * Opens the camera of the given facing. With keepOpen set, an open camera of that facing is
     * kept; otherwise any open camera is released first. Nothing opens when the device has no
     * camera of that facing or refuses it.
     */
    public void openCamera(boolean front, boolean keepOpen) {
        if (keepOpen && camera != null && this.front == front) {
            return;
        }
        releaseCamera();
        this.front = front;

        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            Log.w(TAG, "no " + (front ? "front" : "back") + " camera");
            return;
        }

        try {
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = bestPreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (useAutoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            camera.setDisplayOrientation(camDisplayOrientation);
            camera.enableShutterSound(soundOn);
            if (surfaceTexture != null) {
                camera.setPreviewTexture(surfaceTexture);
            }
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "camera " + cameraId + " failed to open", e);
            releaseCamera();
            return;
        }

        if (operateCallBack != null) {
            operateCallBack.onFacingChanged(front);
            operateCallBack.onCameraOpened();
            if (isSwitchCamera) {
                operateCallBack.onCameraSwitched();
            }
        }
    }

    /**
     * Turns to the other facing; the camera in use is released and openCamera() opens the new one.
     */
    public void switchFacing() {
        releaseCamera();
        front = !front;
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The preview size nearest the wanted preview size (setPreviewSize(w, h)), compared by area.
     */
    private Camera.Size bestPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        long wanted = (long) previewWidth * previewHeight;
        for (Camera.Size size : sizes) {
            if (best == null || Math.abs((long) size.width * size.height - wanted) < Math.abs((long) best.width * best.height - wanted)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Takes a picture; the JPEG goes to the capture callback's onPictureTaken. A tap while a
     * picture is being taken, or without a camera, does nothing.
     */
    public void takePicture() {
        if (camera == null || isTakingPhoto) {
            return;
        }
        isTakingPhoto = true;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                if (captureCallBack != null) {
                    captureCallBack.onPictureTaken(data);
                }
            }
        });
    }

    /** The flash modes of the open camera the screen cycles through, in the order auto, off, on. */
    public ArrayList<String> getFlashLightList() {
        ArrayList<String> list = new ArrayList<String>();
        if (camera == null) {
            return list;
        }
        List<String> supported = camera.getParameters().getSupportedFlashModes();
        if (supported == null) {
            return list;
        }
        String[] order = {Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON};
        for (String mode : order) {
            if (supported.contains(mode)) {
                list.add(mode);
            }
        }
        return list;
    }

    public void setCameraFlashlight(String flashMode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);
    }

    /** Sets the live filter of the preview. */
    public void setFilter(FilterProvider info, String name) {
        this.filterInfo = info;
        this.filterName = name;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                liveFilter = filterInfo != null ? filterInfo.getFilterProgram(filterLevel) : null;
                if (liveFilter != null) {
                    liveFilter.ifNeedInit();
                }
            }
        });
        requestRender();
    }

    public void setFilterLevel(float level) {
        this.filterLevel = level;
        final BaseFilter filter = liveFilter;
        if (filter != null) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    filter.setFilterLevel(filterLevel);
                }
            });
        }
        requestRender();
    }

    /** Lays the preview out for the ratio. */
    public void setRenderRatio(PreviewRatio ratio) {
        this.renderRatio = ratio;
        requestRender();
    }

    /** Colour gains of the preview. */
    public void setColorGains(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /** The preview size wanted from the camera. */
    public void setPreviewSize(int width, int height) {
        this.previewWidth = width;
        this.previewHeight = height;
    }

    public CaptureState getCaptureState() {
        return captureState;
    }

    public void setCaptureState(CaptureState state) {
        this.captureState = state;
    }

    public PreviewRatio getPreviewRatio() {
        return previewRatio;
    }

    public void setPreviewRatio(PreviewRatio ratio) {
        this.previewRatio = ratio;
    }

    public void setCamDisplayOrientation(int orientation) {
        this.camDisplayOrientation = orientation;
        if (camera != null) {
            camera.setDisplayOrientation(orientation);
        }
    }

    public void setIsTakingPhoto(boolean takingPhoto) {
        this.isTakingPhoto = takingPhoto;
    }

    public void setIsSwitchCamera(boolean switchCamera) {
        this.isSwitchCamera = switchCamera;
    }

    public void setNeedTestFPS(boolean needTestFPS) {
        this.needTestFPS = needTestFPS;
    }

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
    }

    public void setSoftVirtualOpen(boolean open) {
        this.softVirtualOpen = open;
    }

    public void setUseAutoFocus(boolean useAutoFocus) {
        this.useAutoFocus = useAutoFocus;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        oesTexture = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        surfaceTexture = new SurfaceTexture(oesTexture);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture st) {
                requestRender();
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    try {
                        camera.setPreviewTexture(surfaceTexture);
                        camera.startPreview();
                    } catch (IOException e) {
                        Log.e(TAG, "preview texture", e);
                    }
                }
            }
        });
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        if (liveFilter != null) {
            liveFilter.onRenderSizeChanged(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
