package com.velritia.collage.ui.smudge;

import android.graphics.Bitmap;

/**
 * Software stack blur of a bitmap, used for the blurred backgrounds behind a photo (editor, relayout).
 * Each pass averages a window of 2 * radius + 1 pixels weighted like a triangle (a "stack"), first
 * along the rows, then along the columns. Works on a copy; the input bitmap is left untouched.
 */
public class StackBlur {

    /**
     * Returns a blurred ARGB_8888 copy of the same size; a radius below 1 gives an unblurred copy,
     * a null bitmap gives null.
     */
    public static Bitmap stackBlur(Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);

        int[] tmp = new int[w * h];
        blurLines(pix, tmp, w, h, 1, w, radius);   // rows
        blurLines(tmp, pix, h, w, w, 1, radius);   // columns

        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs `lines` lines of `len` pixels each; step is the distance between pixels of a line and
     * lineStep the distance between the first pixels of two lines. Edges repeat the border pixel.
     */
    private static void blurLines(int[] in, int[] out, int len, int lines, int step, int lineStep, int radius) {
        int div = (radius + 1) * (radius + 1);
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                long a = 0, r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    int idx = Math.min(len - 1, Math.max(0, i + k));
                    int c = in[base + idx * step];
                    int weight = radius + 1 - Math.abs(k);
                    a += ((c >>> 24) & 0xff) * weight;
                    r += ((c >> 16) & 0xff) * weight;
                    g += ((c >> 8) & 0xff) * weight;
                    b += (c & 0xff) * weight;
                }
                out[base + i * step] = ((int) (a / div) << 24) | ((int) (r / div) << 16) | ((int) (g / div) << 8) | (int) (b / div);
            }
        }
    }
}
