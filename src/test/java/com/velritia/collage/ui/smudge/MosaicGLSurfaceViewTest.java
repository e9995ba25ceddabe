package com.velritia.collage.ui.smudge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MosaicGLSurfaceViewTest {

    private static void touch(MosaicGLSurfaceView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void strokeChangesOnlyThePixelsUnderIt() {
        // stripes of 4 px, so the pixelated copy differs from the photo everywhere
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                photo.setPixel(x, y, (x / 2) % 2 == 0 ? Color.RED : Color.BLUE);
            }
        }
        MosaicGLSurfaceView view = new MosaicGLSurfaceView(RuntimeEnvironment.getApplication());
        boolean[] undoable = new boolean[1];
        Bitmap[] exported = new Bitmap[1];
        view.setOperateDelegate(new SmudgeListener() {
            @Override
            public void onBitmapUpdated(Bitmap bitmap) {
                exported[0] = bitmap;
            }

            @Override
            public void onUndoRedoChanged(boolean canUndo, boolean canRedo) {
                undoable[0] = canUndo;
            }
        });
        view.setImage(photo, true, null);
        view.setSmudgeMode();
        view.setPenColor(Color.GREEN);
        view.setBrushSize(10);

        touch(view, MotionEvent.ACTION_DOWN, 10, 50);
        touch(view, MotionEvent.ACTION_MOVE, 50, 50);
        touch(view, MotionEvent.ACTION_UP, 90, 50);
        view.exportResult();

        Bitmap out = exported[0];
        assertTrue(undoable[0]);
        assertEquals(Color.GREEN, out.getPixel(50, 50));
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                if (Math.abs(y - 50) > 7) {
                    assertEquals("pixel " + x + "," + y, photo.getPixel(x, y), out.getPixel(x, y));
                }
            }
        }

        // the mosaic reveals the pixelated photo under a second stroke, and undo takes it back
        view.setTiledMosaicMode();
        touch(view, MotionEvent.ACTION_DOWN, 50, 10);
        touch(view, MotionEvent.ACTION_UP, 50, 30);
        Bitmap mosaic = view.exportResult();
        assertNotEquals(Color.GREEN, mosaic.getPixel(50, 20));
        assertEquals(photo.getPixel(50, 90), mosaic.getPixel(50, 90));
        view.undo();
        assertEquals(photo.getPixel(51, 20), view.exportResult().getPixel(51, 20));
    }
}
