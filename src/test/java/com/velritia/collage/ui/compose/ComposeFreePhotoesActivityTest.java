/*
 * Runs the free-style collage screen through the shared helpers of ComposePhotoesActivityTest. Two
 * photos are picked with ComeFrom set to freeCollage, the picker starts this screen, and the test
 * waits until a ComposeFreeView is laid out. One test saves and looks for both photos' colours in
 * the JPEG handed to the share screen. The other recreates the screen to exercise its teardown.
 * Native graphics mode makes drawing produce real pixels.
 */
package com.velritia.collage.ui.compose;

import static com.velritia.collage.ui.compose.ComposePhotoesActivityTest.clickSave;
import static com.velritia.collage.ui.compose.ComposePhotoesActivityTest.open;
import static com.velritia.collage.ui.compose.ComposePhotoesActivityTest.savedJpeg;
import static com.velritia.collage.ui.compose.ComposePhotoesActivityTest.startedScreen;
import static com.velritia.collage.ui.compose.ComposePhotoesActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.velritia.collage.ui.share.PhotoShareActivity;
import com.velritia.collage.util.ui.ImageSizeUtils;
import com.velritia.collage.view.ComposeFreeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The free-style collage screen as the picker opens it for the home screen's free collage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposeFreePhotoesActivityTest {

    @Test
    public void twoPlacedPhotosAreSavedForTheShareScreen() throws Exception {
        ComposeFreePhotoesActivity free = open(ComposeFreePhotoesActivity.class, "freeCollage", ComposeFreeView.class);

        clickSave(free);
        // Saving runs off the main thread, so waitFor idles the main looper until the share
        // screen's intent appears.
        Bitmap saved = savedJpeg(waitFor(() -> startedScreen(free, PhotoShareActivity.class)));

        assertEquals(ImageSizeUtils.getDefaultImageSize(), saved.getWidth());
        assertTrue("the red photo is in the picture", contains(saved, Color.RED));
        assertTrue("the blue photo is in the picture", contains(saved, Color.BLUE));
    }

    @Test
    public void leavingTheScreenWithPlacedPhotosDoesNotCrash() throws Exception {
        ComposeFreePhotoesActivity free = open(ComposeFreePhotoesActivity.class, "freeCollage", ComposeFreeView.class);

        // as on a rotation: the screen is destroyed and built again
        free.recreate();
        // Runs the teardown and rebuild work queued by recreate(); any exception thrown there
        // fails the test.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(free.isDestroyed());
    }

    /**
     * Samples every 8th pixel in both directions and accepts a pixel whose summed red, green and
     * blue differences stay under 24, which allows for JPEG rounding. For example, (250, 8, 5)
     * against pure red gives 5 + 8 + 5 = 18, a match.
     */
    private static boolean contains(Bitmap picture, int color) {
        for (int y = 0; y < picture.getHeight(); y += 8) {
            for (int x = 0; x < picture.getWidth(); x += 8) {
                int p = picture.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                        + Math.abs(Color.blue(p) - Color.blue(color)) < 24) {
                    return true;
                }
            }
        }
        return false;
    }
}
