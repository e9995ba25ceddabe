/*
 * Tests the capture button of PIPCameraActivity under Robolectric with native graphics. A JPEG
 * written to the cache directory is named through the ImageCapture.CAPTURE_FILE_PROPERTY system
 * property as the picture a shot yields. Camera permission is granted on the application shadow,
 * and the test polls the main looper until the activity starts its next screen. The first test
 * checks that the shot reaches PIPStyleActivity byte for byte. The second checks that a shot with
 * no image set opens nothing, and that the same activity still takes later shots.
 */
package com.velritia.collage.pip.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.camera.core.ImageCapture;

import com.velritia.collage.App;
import com.velritia.collagemaker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PIPCameraActivityTest {

    /**
     * The capture property is JVM-wide, so it is cleared after every test; the second test's first
     * shot depends on no image being set yet.
     */
    @After
    public void tearDown() {
        System.clearProperty(ImageCapture.CAPTURE_FILE_PROPERTY);
    }

    @Test
    public void theShotOpensTheFrameEditorWithIt() throws Exception {
        File shot = new File(App.getAppContext().getCacheDir(), "camera_shot.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        System.setProperty(ImageCapture.CAPTURE_FILE_PROPERTY, shot.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // setup drives the activity through create, start and resume; idling the main looper
        // afterwards runs whatever it posted there before the button is tapped.
        PIPCameraActivity camera = Robolectric.buildActivity(PIPCameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.btn_capture).performClick();
        Intent next = null;
        // The shot completes asynchronously, so the loop polls up to 500 times with 10 ms sleeps,
        // about five seconds; each pass drains the main looper so the result can be delivered and
        // the next activity started.
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(camera).getNextStartedActivity();
            Thread.sleep(10);
        }

        assertNotNull("the shot opens the next screen", next);
        assertEquals(PIPStyleActivity.class.getName(), next.getComponent().getClassName());
        // The editor receives the photo as a file path in the Image_Uri extra, and its bytes must
        // equal those of the JPEG written above.
        File photo = new File(next.getStringExtra("Image_Uri"));
        assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void aFailedShotAndASavedOneCanEachBeFollowedByAnother() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PIPCameraActivity camera = Robolectric.buildActivity(PIPCameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // no camera image yet: the shot fails
        assertNull(shoot(camera));
        File shot = new File(App.getAppContext().getCacheDir(), "camera_shot.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        System.setProperty(ImageCapture.CAPTURE_FILE_PROPERTY, shot.getPath());

        // Once the property names an image, the same activity succeeds after its failed shot; the
        // second call checks that a successful shot does not stop a further one.
        assertNotNull("the retake opens the editor", shoot(camera));
        assertNotNull("so does the next shot", shoot(camera));
    }

    /** Taps capture and waits up to a second for the screen it opens. */
    private static Intent shoot(PIPCameraActivity camera) throws InterruptedException {
        camera.findViewById(R.id.btn_capture).performClick();
        Intent next = null;
        // Sleeping before each idle gives the asynchronous shot time to post its result before the
        // looper is drained; 100 polls of 10 ms cap the wait at about a second, and a null return
        // means no screen was opened.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(camera).getNextStartedActivity();
        }
        return next;
    }
}
