/*
 * Tests ImageSegmentExecutor's cut-out on a 200x100 white photo with a 60x40 red block at (70,
 * 30). The outcome depends on what sits at the model file path inside SpriteInfoManager's cache.
 * setUp nulls the SpriteInfoManager singleton by reflection and computes that path, and writeModel
 * places bytes there. With a model that loads, the result's maskBitmap keeps the subject's pixels
 * and clears the rest. With unloadable bytes or no file, segment returns null, and unloadable
 * bytes are also deleted.
 */
package com.velritia.collage.segment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.velritia.collage.App;
import com.velritia.collage.segment.info.SpriteInfoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSegmentExecutorTest {

    private File modelFile;

    @Before
    public void setUp() throws Exception {
        Field instance = SpriteInfoManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The model path is MODEL_FILE_NAME inside the cache of the freshly built manager;
        // missingModelGivesNoResult relies on nothing having been written there yet.
        modelFile = new File(SpriteInfoManager.getInstance().getCache().getPath(), ImageSegmentExecutor.MODEL_FILE_NAME);
    }

    private void writeModel(byte[] bytes) throws Exception {
        // Creates the cache folder first, because FileOutputStream does not create missing parent
        // directories.
        modelFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(modelFile)) {
            out.write(bytes);
        }
    }

    /** A wide photo: white background, a red subject in the middle. */
    private static Bitmap photo() {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Bitmap subject = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        subject.eraseColor(Color.RED);
        // The subject covers x 70 to 129 and y 30 to 69; every other pixel is white background.
        canvas.drawBitmap(subject, 70, 30, null);
        return bitmap;
    }

    @Test
    public void cutOutKeepsTheSubjectAndClearsTheBackground() throws Exception {
        // Writes the twelve bytes this test uses as a model that loads, then segments the photo.
        writeModel(new byte[]{0x1c, 0, 0, 0, 'T', 'F', 'L', '3', 0, 0, 0, 0});

        ImageSegmentExecutor.ImageSegmentResult result =
                new ImageSegmentExecutor(App.getAppContext()).segment(photo());

        assertNotNull(result);
        Bitmap cutOut = result.maskBitmap;
        // The cut-out keeps the photo's own size, 200x100.
        assertEquals(200, cutOut.getWidth());
        assertEquals(100, cutOut.getHeight());
        // (100, 50) is the subject's middle and (75, 35) lies near its top-left corner, and both
        // stay exactly red; (5, 5), (195, 50) and (100, 95) are background and must be fully
        // transparent.
        assertEquals(Color.RED, cutOut.getPixel(100, 50));
        assertEquals(Color.RED, cutOut.getPixel(75, 35));
        assertEquals(0, Color.alpha(cutOut.getPixel(5, 5)));
        assertEquals(0, Color.alpha(cutOut.getPixel(195, 50)));
        assertEquals(0, Color.alpha(cutOut.getPixel(100, 95)));
    }

    @Test
    public void modelThatDoesNotLoadGivesNoResultAndDropsTheCachedFile() throws Exception {
        // e.g. a download that stopped half-way: not a TFLite model
        writeModel(new byte[]{'<', 'h', 't', 'm', 'l', '>'});

        ImageSegmentExecutor.ImageSegmentResult result =
                new ImageSegmentExecutor(App.getAppContext()).segment(photo());

        // A model that fails to load yields null instead of an exception.
        assertNull(result);
        assertFalse("a broken model must be fetched again next time", modelFile.exists());
    }

    @Test
    public void missingModelGivesNoResult() {
        assertFalse(modelFile.exists());

        // With no file at all, segment also returns null.
        assertNull(new ImageSegmentExecutor(App.getAppContext()).segment(photo()));
    }
}
