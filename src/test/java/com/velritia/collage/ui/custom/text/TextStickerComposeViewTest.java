/*
 * Drives a TextStickerComposeView laid out at 400 by 200 in Robolectric's native graphics mode,
 * with a real EditText inside a hidden FrameLayout as its input. The delegate appends each
 * callback to heard as a short string and keeps the last selected sticker, so tests can check both
 * the order and the content of events. Stickers are added and typed into through the same edit,
 * show, commit and hide sequence. They are then drawn on their own onto a blank bitmap, and the
 * tests read the pixels: the box around all ink, and whether an exact colour appears.
 */
package com.velritia.collage.ui.custom.text;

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
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.velritia.collage.ui.custom.text.helpr.FontManager;
import com.velritia.collage.ui.custom.text.helpr.TextFontInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextStickerComposeViewTest {

    private TextStickerComposeView view;
    private EditText input;
    private FrameLayout inputLayout;
    /**
     * Events in arrival order, such as "count 1" after the first addText and "text Hello" after
     * typing; tests read it by index or with contains.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Set from onTextStickerSelected, and null once the selected sticker is deleted, as the touch
     * test checks.
     */
    private TextStickerView selected;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new TextStickerComposeView(activity);
        input = new EditText(activity);
        inputLayout = new FrameLayout(activity);
        inputLayout.addView(input);
        inputLayout.setVisibility(View.GONE);
        view.setInputLayout(inputLayout);
        view.setTextInput(input);
        view.setDelegate(new TextStickerComposeView.Delegate() {
            @Override
            public void onTextStickerSelected(TextStickerView sticker) {
                selected = sticker;
                heard.add("selected");
            }

            @Override
            public void onTextChanged(String text) {
                heard.add("text " + text);
            }

            @Override
            public void onTextStickerCountChanged(int count) {
                heard.add("count " + count);
            }
        });
        // Without a measure and layout the view has zero size; at 400 by 200 a new sticker's
        // centre is expected near (200, 100).
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 200);
    }

    private Bitmap result() {
        // A new ARGB_8888 bitmap starts fully transparent, so any pixel with non-zero alpha
        // afterwards came from drawStickers, and its size matches the laid-out view.
        Bitmap out = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        view.drawStickers(new Canvas(out), 1, new Paint());
        return out;
    }

    /**
     * The box around every drawn pixel; empty when nothing was drawn.
     */
    private static Rect ink(Bitmap bitmap) {
        Rect box = new Rect();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Any non-zero alpha counts, so anti-aliased edges widen the box; Rect.union on an
                // empty box takes the new pixel as it is, so pixels at (3, 4) and (10, 2) give the
                // box (3, 2, 11, 5).
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    box.union(new Rect(x, y, x + 1, y + 1));
                }
            }
        }
        return box;
    }

    /**
     * Compares full ARGB values, so only a pixel of exactly that colour matches; blended edge
     * pixels do not.
     */
    private static boolean hasPixel(Bitmap bitmap, int color) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    private void type(String text) {
        // The tests rely on this order to put text into the selected sticker; afterwards the
        // delegate has heard "text " plus the text, and the input layout is hidden again.
        view.editSelectedText();
        view.showTextInput();
        input.setText(text);
        view.commitText();
        view.hideInput();
    }

    @Test
    public void typedTextIsDrawnInTheChosenFont() {
        view.addText();
        assertEquals("count 1", heard.get(0));
        // Until something is typed the sticker only shows its hint, which stays out of the result.
        assertTrue(ink(result()).isEmpty());

        type("Hello");
        assertTrue(heard.contains("text Hello"));
        assertEquals(View.GONE, inputLayout.getVisibility());
        Bitmap plain = result();
        Rect plainInk = ink(plain);
        assertFalse(plainInk.isEmpty());
        // New text is white and sits in the middle of the view.
        assertTrue(hasPixel(plain, Color.WHITE));
        // The ink centre must be within 10 pixels of x 200 and within 20 pixels of y 100, the
        // middle of the 400 by 200 view.
        assertTrue(Math.abs(plainInk.centerX() - 200) < 10);
        assertTrue(Math.abs(plainInk.centerY() - 100) < 20);

        TextFontInfo rounder = FontManager.getInstance().findFontByResId(1008);
        assertEquals("Rounder.otf", rounder.fontFileName);
        view.setTextFontInfo(rounder);
        Bitmap inRounder = result();

        assertFalse(ink(inRounder).isEmpty());
        // Changing the font redraws the existing sticker, so its pixels differ from the plain
        // rendering.
        assertFalse(inRounder.sameAs(plain));
        // The chosen font stays for the next sticker.
        view.addText();
        type("Hello");
        assertSame(rounder, lastSticker().getFontInfo());
    }

    private TextStickerView lastSticker() {
        // Keeps the last TextStickerView in child order, skips other children, and returns null if
        // there is none.
        TextStickerView last = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof TextStickerView) {
                last = (TextStickerView) view.getChildAt(i);
            }
        }
        return last;
    }

    @Test
    public void styleGoesToTheSelectedStickerOnly() {
        // With nothing selected this colour does not reach the sticker added next, which still
        // starts white.
        view.setTextStickerColor(Color.RED);
        view.addText();
        type("Hi");
        // The same TextItem object is read after each setter below, so the setters change the
        // selected sticker's style in place.
        TextItem style = lastSticker().getStickerLayoutInfo();
        assertEquals(Color.WHITE, style.textColor);

        view.setTextStickerColor(Color.RED);
        view.setTextStickerStrokeColor(Color.BLUE);
        view.setTextStickerStrokeWidth(4);
        view.setTextShadowColor(Color.BLACK);
        view.setTextStickerShadowOffset(2);
        assertEquals(Color.RED, style.textColor);
        assertEquals(Color.BLUE, style.strokeColor);
        assertEquals(4f, style.strokeWidth, 0f);
        assertEquals(2, style.shadowOffset);

        // After deselecting, a setter has no target, and the earlier sticker keeps red.
        view.deselectAll();
        view.setTextStickerColor(Color.GREEN);
        assertEquals(Color.RED, style.textColor);
    }

    private boolean touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One event with no meta state, sent through dispatchTouchEvent as the framework would
        // send it; it is recycled after use, and the return value says whether the view took it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        boolean taken = view.dispatchTouchEvent(event);
        event.recycle();
        return taken;
    }

    @Test
    public void touchSelectsMovesAndTheCancelHandleDeletes() {
        view.addText();
        type("Move me");
        // Deselecting first means the later touch down is what selects the sticker.
        view.deselectAll();
        TextStickerView sticker = lastSticker();

        assertTrue(touch(MotionEvent.ACTION_DOWN, 200, 100));
        assertSame(sticker, selected);
        // A drag from (200, 100) to (230, 120) shifts the sticker by 30 and 20, so its ink centre
        // should now be near x 230.
        touch(MotionEvent.ACTION_MOVE, 230, 120);
        touch(MotionEvent.ACTION_UP, 230, 120);
        Rect moved = ink(result());
        assertTrue(Math.abs(moved.centerX() - 230) < 10);

        // The cancel handle is on the frame's top-left corner.
        PointF corner = sticker.getCorners()[0];
        // A single touch down on the handle is enough: the sticker is removed, the selection is
        // cleared and the count is reported as 0.
        assertTrue(touch(MotionEvent.ACTION_DOWN, corner.x, corner.y));
        assertTrue(view.isEmpty());
        assertNull(selected);
        assertEquals("count 0", heard.get(heard.size() - 1));
        assertTrue(ink(result()).isEmpty());
    }
}
