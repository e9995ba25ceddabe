/*
 * Drives the live-camera screen under Robolectric with two shadows: a camera whose pictures come
 * from a file, and a GPUImage that copies bitmaps unchanged. setUp registers a back camera as id 0
 * and a front one as id 1. Each test starts the screen with the camera permission granted or
 * denied and taps its buttons, waiting past the toolbar's click filter before each tap. The tests
 * cover flash cycling and camera switching, the filter panel's show and hide rules, a capture that
 * must reach the photo preview, and the closing of the screen when the permission is refused.
 */
package com.velritia.collage.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.App;
import com.velritia.collage.filter.FilterGroup;
import com.velritia.collage.filter.FilterGroupParser;
import com.velritia.collage.filter.FilterManager;
import com.velritia.collage.ui.tusdk.PhotosPreviewActivity;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collagemaker.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.camera.export.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.export.CameraCaptureActivity;

/**
 * GPUImage lies outside the Android SDK, so its class has to be listed for instrumentation before
 * the pass-through shadow can replace its methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowFileCamera.class, ShadowPassThroughGPUImage.class},
        instrumentedPackages = "jp.co.cyberagent.android.gpuimage.GPUImage")
public class RealTimeCameraActivityTest {

    @Before
    public void setUp() {
        // Index 0 is the back camera, which the screen opens first, as the flash test checks with
        // isFrontCamera. Index 1 is the front camera that the switch button opens.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    @After
    public void tearDown() {
        // Camera infos and the capture-file property are JVM-wide statics, so both are cleared to
        // keep one test's setup out of the next.
        ShadowCamera.clearCameraInfo();
        System.clearProperty("camerax.capture.file");
    }

    private static RealTimeCameraActivity start(boolean granted) {
        if (granted) {
            // The permission state is set before the activity is built, because setup() runs
            // create through resume and whatever the screen checks during those steps must already
            // see it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        }
        RealTimeCameraActivity activity = Robolectric.buildActivity(RealTimeCameraActivity.class).setup().get();
        // Idles the main looper so the work the screen posts while starting has run before the
        // test looks at it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The toolbar's click listener drops taps closer than 300 ms (wall clock). */
    private static void tap(View view) throws InterruptedException {
        // 350 ms clears the 300 ms window even right after an accepted tap. Because the wait is
        // real time, every tap costs about a third of a second.
        Thread.sleep(350);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static int iconOf(RealTimeCameraActivity activity, int id) {
        // The shadow records which resource the drawable was created from, so icons are compared
        // by resource id rather than by pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void flashCyclesTheBackCamerasModesAndOnlyTheIconOfTheFrontOne() throws Exception {
        RealTimeCameraActivity activity = start(true);
        BeautyCameraGLSurfaceView cameraView = activity.findViewById(R.id.camera_surfaceView);
        Camera camera = cameraView.getCamera();
        assertNotNull(camera);
        assertFalse(cameraView.isFrontCamera());
        Camera.Parameters parameters = camera.getParameters();
        // Lists the flash modes the camera advertises. The three taps below apply auto, off and on
        // in turn, and torch never comes up.
        parameters.set("flash-mode-values", "off,auto,on,torch");
        camera.setParameters(parameters);

        View flash = activity.findViewById(R.id.lsq_flashButton);
        // Each tap applies the mode at the index, then the icon shows the next index.
        tap(flash);
        // Trace: tap 1 applies auto and shows the off icon, tap 2 applies off and shows the on
        // icon, and tap 3 applies on and shows the auto icon, bringing the index back to its
        // start.
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.getParameters().getFlashMode());
        assertEquals(R.mipmap.lsq_style_default_camera_flash_off, iconOf(activity, R.id.lsq_flashButton));
        tap(flash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.mipmap.lsq_style_default_camera_flash_on, iconOf(activity, R.id.lsq_flashButton));
        tap(flash);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        assertEquals(R.mipmap.lsq_style_default_camera_flash_auto, iconOf(activity, R.id.lsq_flashButton));

        // Switching opens camera id 1, the front entry registered in setUp, and replaces the
        // Camera object, which is why the front camera is fetched again.
        tap(activity.findViewById(R.id.lsq_switchButton));
        assertTrue(cameraView.isFrontCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera frontCamera = cameraView.getCamera();
        String frontMode = frontCamera.getParameters().getFlashMode();
        // The front camera's mode is left alone; only the icon index moves on (modulo 3).
        tap(flash);
        assertEquals(frontMode, frontCamera.getParameters().getFlashMode());
        // The fourth tap overall moves the icon one step, to the same off icon the first tap
        // showed, while the front camera's flash parameter is left unchanged.
        assertEquals(R.mipmap.lsq_style_default_camera_flash_off, iconOf(activity, R.id.lsq_flashButton));
    }

    @Test
    public void aFilterPickedTwiceTogglesItsLevelPanelAndTheOriginHidesIt() throws Exception {
        // Registers the first group from the bundled filter config before the screen starts, so
        // the folder list has an entry at position 0.
        FilterGroup group = FilterGroupParser.parseFilterGroups(new JSONObject(
                AssetUtils.readAssetText(App.getAppContext(), "json_filters_config.json"))).get(0);
        FilterManager.getInstance().addGroup(group);
        RealTimeCameraActivity activity = start(true);

        tap(activity.findViewById(R.id.lsq_filterButton));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_filter_config).getVisibility());
        RecyclerView folders = activity.findViewById(R.id.folder_recycler_view);
        // Opening a folder swaps the group strip for that folder's filters. The sub-filter list
        // becomes visible, and the group scroll view is made invisible rather than gone, so it
        // keeps its space in the layout.
        tap(folders.getChildAt(0).findViewById(R.id.item_filter));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sub_filter_container).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.filter_group_scroll_view).getVisibility());

        RecyclerView filters = activity.findViewById(R.id.recycler_view);
        View configView = activity.findViewById(R.id.filter_config_view);
        // Picking filter 1 for the first time applies it with its level panel hidden. Picking it
        // again shows the panel, and picking filter 0 hides the panel again.
        tap(filters.getChildAt(1).findViewById(R.id.item_filter));
        assertEquals(View.INVISIBLE, configView.getVisibility());
        tap(filters.getChildAt(1).findViewById(R.id.item_filter));
        assertEquals(View.VISIBLE, configView.getVisibility());
        tap(filters.getChildAt(0).findViewById(R.id.item_filter));
        assertEquals(View.INVISIBLE, configView.getVisibility());
    }

    @Test
    public void aCaptureSavesThePhotoAndOpensThePreviewWithIt() throws Exception {
        File picture = File.createTempFile("camera", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // ShadowFileCamera reads this property in takePicture and hands the file's bytes to the
        // JPEG callback as the captured photo.
        System.setProperty("camerax.capture.file", picture.getAbsolutePath());
        RealTimeCameraActivity activity = start(true);

        // GPUImage refuses to start on a device without OpenGL ES 2.
        ConfigurationInfo glEs2 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 reads as version
        // 2.0.
        glEs2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(glEs2);

        tap(activity.findViewById(R.id.lsq_captureButton));
        // The captured photo is handled on the screen's executor. Shutting the executor down and
        // awaiting termination waits for the queued work to finish, and the test fails if that
        // takes longer than 20 s.
        activity.executor.shutdown();
        assertTrue(activity.executor.awaitTermination(20, TimeUnit.SECONDS));
        // Idles the main looper so the result posted back from the executor starts the preview
        // before the test reads the intent.
        ShadowLooper.idleMainLooper();

        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertNotNull(preview);
        assertEquals(PhotosPreviewActivity.class.getName(), preview.getComponent().getClassName());
        ArrayList<String> photos = preview.getStringArrayListExtra(PhotosPreviewActivity.EXTRA_PHOTOS);
        assertEquals(1, photos.size());
        // The preview must receive exactly one path, and it must point at a file with content.
        assertTrue(new File(photos.get(0)).length() > 0);
    }

    @Test
    public void aRefusedCameraPermissionOpensNoCameraAndClosesTheScreen() {
        RealTimeCameraActivity activity = start(false);
        BeautyCameraGLSurfaceView cameraView = activity.findViewById(R.id.camera_surfaceView);
        // With the permission denied at start, the screen opens no camera and requests the
        // permission instead.
        assertNull(cameraView.getCamera());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Delivers the refusal directly, as the system dialog would, using the request code the
        // camera screen asks with.
        activity.onRequestPermissionsResult(CameraCaptureActivity.REQUEST_CAMERA_PERMISSION,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(cameraView.getCamera());
        assertTrue(activity.isFinishing());
    }
}
