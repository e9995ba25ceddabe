/*
 * Exercises StickerComposeView on a 400x400 layout with native graphics, so that bitmaps drawn
 * through drawStickers can be checked pixel by pixel. A red 40x40 PNG in a temporary file stands
 * for a downloaded sticker. The tests add it, move and scale it with synthetic touch events,
 * delete it through its handle, and read the output at scale 1 or 2. Each selection change reaches
 * the listener, which logs the StickerInfo or null, so the tests can check what the host is told.
 * Handles get their touch areas only when drawn, so showOnScreen must run before they are touched.
 */
package com.velritia.collage.stickers.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velritia.collage.model.EResType;
import com.velritia.collage.stickers.info.StickerInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerComposeViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StickerComposeView view;
    /**
     * Each entry is what the listener received: the selected sticker, or null once nothing is
     * selected.
     */
    private final List<StickerInfo> changes = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new StickerComposeView(activity);
        // Exact 400x400 measuring and layout fix the view size that sticker placement is computed
        // from.
        view.setStickerViewActionLisener(info -> changes.add(info));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
    }

    /**
     * A downloaded sticker: a plain red 40x40 image in the sticker store.
     */
    private StickerInfo downloadedSticker() throws Exception {
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File src = folder.newFile("src.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StickerInfo info = new StickerInfo();
        info.resId = 7;
        // An absolute file path and the NETWORK type; the not-downloaded test shows that a sticker
        // without them is not placed.
        info.src = src.getAbsolutePath();
        info.setResType(EResType.NETWORK);
        return info;
    }

    /**
     * Builds a single-pointer event at (x, y) with the current uptime, sends it through
     * dispatchTouchEvent and recycles it. The return value tells whether the view took the touch.
     */
    private boolean touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        boolean taken = view.dispatchTouchEvent(event);
        event.recycle();
        return taken;
    }

    /**
     * A single move between down and up, so the whole displacement arrives in one step.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * What the user sees, handles included; drawing also places the handles' touch areas.
     */
    private void showOnScreen() {
        view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
    }

    private Bitmap result(float scale) {
        // The output side follows scale: 1 gives 400px and 2 gives 800px. drawStickers gets the
        // same factor, so stickers keep their places relative to the view.
        int size = (int) (400 * scale);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.drawStickers(new Canvas(out), scale, new Paint());
        return out;
    }

    private static boolean isRed(Bitmap bitmap, int x, int y) {
        return bitmap.getPixel(x, y) == Color.RED;
    }

    @Test
    public void stickerMovesAndScalesByTouchAndIsDrawnWhereItStands() throws Exception {
        StickerInfo info = downloadedSticker();
        view.addSticker(info, true);
        assertTrue(view.hasStickers());
        assertSame(info, changes.get(0));

        // Placed in the middle, its longer side 0.4 of the view: 160px, from 120 to 280.
        Bitmap placed = result(1);
        assertTrue(isRed(placed, 200, 200));
        assertTrue(isRed(placed, 125, 125));
        // x = 115 is left of the sticker's left edge at 120, so this pixel must not be red.
        assertFalse(isRed(placed, 115, 200));

        // Dragged by 60, 30: it now covers 180..340 x 150..310; a result twice the view's size
        // has it at twice those places.
        drag(200, 200, 260, 230);
        Bitmap moved = result(2);
        // Points 5px inside the moved corners, (185, 155) and (335, 305), doubled for the output
        // at scale 2.
        assertTrue(isRed(moved, 2 * 185, 2 * 155));
        assertTrue(isRed(moved, 2 * 335, 2 * 305));
        assertFalse(isRed(moved, 2 * 130, 2 * 200));

        // The corner handle pulled twice as far from the centre (260, 230) doubles the sticker:
        // 100..420 x 70..390.
        showOnScreen();
        // The corner handle is at (340, 310), 80 by 80 from the centre (260, 230); moving it to
        // (420, 390) makes that 160 by 160, so the 160px side becomes 320px.
        drag(340, 310, 420, 390);
        Bitmap scaled = result(1);
        assertTrue(isRed(scaled, 105, 75));
        assertTrue(isRed(scaled, 395, 385));
        // x = 95 lies left of the new left edge at 100.
        assertFalse(isRed(scaled, 95, 200));
    }

    @Test
    public void deleteHandleRemovesTheSticker() throws Exception {
        view.addSticker(downloadedSticker(), true);
        showOnScreen();

        // The delete handle sits on the top-left corner.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 120, 120));
        touch(MotionEvent.ACTION_UP, 120, 120);

        assertFalse(view.hasStickers());
        // The last listener call is null because no sticker is left selected.
        assertNull(changes.get(changes.size() - 1));
        assertFalse(isRed(result(1), 200, 200));
    }

    @Test
    public void touchBesideTheStickersIsLeftToTheViewsBelow() throws Exception {
        view.addSticker(downloadedSticker(), true);

        // (20, 20) is outside the sticker's 120..280 square, so the view returns false and the
        // event can reach views underneath.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 20, 20));
        // The tap also drops the selection, and the host hears of it.
        assertEquals(2, changes.size());
        // Entry 0 came from addSticker selecting the new sticker.
        assertNull(changes.get(1));
    }

    @Test
    public void stickerNotDownloadedYetIsNotPlaced() {
        StickerInfo online = new StickerInfo();
        online.resId = 8;
        // A relative src and no resource type set: addSticker must ignore the sticker, adding
        // nothing and calling no listener.
        online.src = "stickers/8_src.png";

        view.addSticker(online, true);

        assertFalse(view.hasStickers());
        assertTrue(changes.isEmpty());
    }
}
