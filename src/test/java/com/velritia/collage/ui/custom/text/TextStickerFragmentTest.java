/*
 * Runs TextStickerFragment end to end on a blue 300 by 200 photo with a chosen font id.
 * FragmentNavigator.show starts a FragmentHostActivity from the opener, and the test builds that
 * activity from the intent Robolectric recorded. It then waits for the first sticker, types
 * through the screen's own input button and editor action, presses complete and waits for the
 * callback's AdjustResult. It checks that result's bitmap pixel by pixel. Each wait goes through
 * await, which advances the main looper and lets real time pass so background work can finish.
 */
package com.velritia.collage.ui.custom.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.velritia.collage.ui.common.BaseImageFragment;
import com.velritia.collage.ui.common.FragmentHostActivity;
import com.velritia.collage.ui.common.FragmentNavigator;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collagemaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextStickerFragmentTest {

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each moving the paused main looper 20 ms forward and sleeping 10 ms of
        // real time, so a condition gets about 5 s of real time before the AssertionError naming
        // what was awaited.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /**
     * Counts exact ARGB matches only; anti-aliased edges in other shades are not counted.
     */
    private static int countPixels(Bitmap bitmap, int color) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void typedTextInTheChosenFontIsDrawnOnThePhoto() throws Exception {
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);

        AppCompatActivity opener = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TextStickerFragment fragment = TextStickerFragment.newInstance();
        fragment.setBitmap(photo);
        // Rounder, one of the bundled fonts
        fragment.setFontId(1008);
        AdjustResult[] delivered = new AdjustResult[1];
        // Besides keeping the result, the callback checks that it comes from this same fragment.
        fragment.setCallback((BaseImageFragment sender, AdjustResult result) -> {
            assertSame(fragment, sender);
            delivered[0] = result;
        });
        FragmentNavigator.show(opener, fragment);
        // The fragment is not attached to the opener; it lives in the activity started from the
        // recorded intent, which the test builds and sets up here.
        AppCompatActivity activity = Robolectric.buildActivity(FragmentHostActivity.class,
                shadowOf(opener).getNextStartedActivity()).setup().get();

        // The screen starts with one empty text sticker in the chosen font.
        await("the first text sticker", () -> {
            TextStickerComposeView compose = activity.findViewById(R.id.lsq_text_stickerView);
            return compose != null && !compose.isEmpty();
        });
        TextStickerComposeView compose = activity.findViewById(R.id.lsq_text_stickerView);
        TextStickerView sticker = null;
        // Keeps the last TextStickerView among the children, the sticker the screen started with.
        for (int i = 0; i < compose.getChildCount(); i++) {
            if (compose.getChildAt(i) instanceof TextStickerView) {
                sticker = (TextStickerView) compose.getChildAt(i);
            }
        }
        assertEquals(1008, sticker.getFontInfo().resId);

        activity.findViewById(R.id.btn_text_input).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_input).getVisibility());
        EditText input = activity.findViewById(R.id.edit_text_input);
        input.setText("Hello");
        // The done action commits the text to the sticker and hides the input layout, as the next
        // two asserts show.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.GONE, activity.findViewById(R.id.ly_input).getVisibility());
        assertEquals("Hello", sticker.getText());

        Thread.sleep(350);
        activity.findViewById(R.id.lsq_completeButton).performClick();
        await("the edited photo", () -> delivered[0] != null);

        Bitmap result = delivered[0].bitmap;
        assertEquals(300, result.getWidth());
        assertEquals(200, result.getHeight());
        // The result keeps the photo's size, and an untouched corner keeps its blue.
        assertEquals(Color.BLUE, result.getPixel(5, 5));
        // White text in the middle of the photo, nowhere near its edges.
        assertTrue(countPixels(result, Color.WHITE) > 20);
        assertEquals(Color.BLUE, result.getPixel(150, 5));
        assertEquals(Color.BLUE, result.getPixel(5, 100));
    }
}
