/*
 * Checks StackBlur.stackBlur with radius 4 on a 40x30 bitmap, black for x below 20 and white from
 * 20 on. The result must keep the size, the two pixels beside the split must move toward each
 * other, pixels far from the split must keep their colour, and the input bitmap must stay
 * unchanged.
 */
package com.velritia.collage.ui.smudge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StackBlurTest {

    @Test
    public void blurBringsNeighboursTogetherAndKeepsTheSize() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                bitmap.setPixel(x, y, x < 20 ? Color.BLACK : Color.WHITE);
            }
        }
        Bitmap blurred = StackBlur.stackBlur(bitmap, 4);

        assertEquals(40, blurred.getWidth());
        assertEquals(30, blurred.getHeight());
        int left = Color.red(blurred.getPixel(19, 15));
        int right = Color.red(blurred.getPixel(20, 15));
        // Unblurred, the two red values differ by 255; after the blur the gap must be under 80.
        assertTrue("edge softened: " + left + " vs " + right, right - left < 80);
        assertTrue(left > 0 && right < 255);
        // far from the edge the colour stays, and the input is untouched
        assertEquals(Color.BLACK, blurred.getPixel(2, 15));
        assertEquals(Color.WHITE, bitmap.getPixel(20, 15));
    }
}
