/*
 * Exercises the mosaic and smudge tools through the editor harness of MultiEditFragmentTest,
 * reusing its setup, teardown, tap, waitFor and assertRed. Each test opens a tool from the
 * editor's strip and sends a down, move and up gesture across the tool's single child view at half
 * its height. It then presses complete and waits until the editor holds a new bitmap before
 * checking that bitmap's pixels. The smudge test also saves through the editor and checks the
 * written JPEG.
 */
package com.velritia.collage.ui.smudge;

import static com.velritia.collage.ui.tusdk.adjust.MultiEditFragmentTest.assertRed;
import static com.velritia.collage.ui.tusdk.adjust.MultiEditFragmentTest.tap;
import static com.velritia.collage.ui.tusdk.adjust.MultiEditFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.velritia.collage.ui.tusdk.adjust.MultiEditFragmentTest;
import com.velritia.collage.util.ui.EditToolType;
import com.velritia.collagemaker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The mosaic and smudge tools' paint view, in the tools as the editor opens them on its test photo
 * (120x80, a red disc of radius 30 on blue).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MosaicGLSurfaceViewTest {

    private final MultiEditFragmentTest editor = new MultiEditFragmentTest();

    @Before
    public void openEditor() throws Exception {
        editor.openEditorOnATestPhoto();
    }

    @After
    public void closeEditor() {
        editor.closeEditor();
    }

    @Test
    public void mosaicStrokeTurnsThePhotoUnderItIntoBlocksOfItsOwnColours() throws Exception {
        Bitmap out = strokeAcrossTheMiddleAndComplete(EditToolType.TypeMosaic);
        // blocks 3 px wide (a 40th of the width) along the stroke, across the disc's edges and the JPEG's noise
        for (int x = 0; x < 120; x++) {
            for (int y = 36; y < 45; y++) {
                assertEquals(x + "," + y, out.getPixel(x / 3 * 3, y), out.getPixel(x, y));
            }
        }
        // Blocks take the photo's own colours: the disc centre (60,40) stays red, and x 10,
        // outside the disc's span of x 30 to 90, stays blue.
        assertRed(out.getPixel(60, 40));
        int blue = out.getPixel(10, 40);
        assertTrue(Integer.toHexString(blue), Color.blue(blue) > 200 && Color.red(blue) < 60 && Color.green(blue) < 60);
    }

    @Test
    public void smudgeStrokePaintsThePenOverThePhotoAndTheSavedJpegHoldsIt() throws Exception {
        Bitmap out = strokeAcrossTheMiddleAndComplete(EditToolType.TypeSmudge);
        // The stroke's middle is white, while (60,20), twenty pixels above the stroke line,
        // remains the disc's red.
        assertEquals(Color.WHITE, out.getPixel(60, 40));
        assertRed(out.getPixel(60, 20));

        // After JPEG compression the white is only required to keep blue and green above 200.
        Bitmap written = editor.save();
        assertTrue(Integer.toHexString(written.getPixel(60, 40)), Color.blue(written.getPixel(60, 40)) > 200
                && Color.green(written.getPixel(60, 40)) > 200);
        assertRed(written.getPixel(60, 20));
    }

    /** Opens the tool, strokes across the middle of the photo, completes and returns the editor's bitmap. */
    private Bitmap strokeAcrossTheMiddleAndComplete(EditToolType tool) throws Exception {
        FragmentActivity toolScreen = editor.openTool(tool);
        // The tool screen's image_container must hold exactly one child, the paint view the
        // gestures go to.
        ViewGroup container = toolScreen.findViewById(R.id.image_container);
        assertEquals("the paint view shows", 1, container.getChildCount());
        View view = container.getChildAt(0);
        // Kept by reference: the wait below compares identity, so it ends only once the editor
        // holds a different bitmap object.
        Bitmap before = editor.editor.loadBitmap();
        // The stroke runs from x 0 through the middle to the view's full width.
        touch(view, MotionEvent.ACTION_DOWN, 0);
        touch(view, MotionEvent.ACTION_MOVE, view.getWidth() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth());
        tap(toolScreen.findViewById(R.id.lsq_completeButton));
        waitFor(() -> editor.editor.loadBitmap() != before);
        // Complete must both hand back a result and close the tool's screen.
        assertTrue("the tool's screen closes with its result", toolScreen.isFinishing());
        return editor.editor.loadBitmap();
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; y is always half the view height, so the
        // whole stroke lies on one horizontal line.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // recycle returns the event to the pool after dispatch, so it must not be touched
        // afterwards.
        event.recycle();
    }
}
