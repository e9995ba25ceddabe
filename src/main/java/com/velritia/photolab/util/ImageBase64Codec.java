/*
 * Converts between Bitmaps and Base64 text by way of in-memory JPEG bytes.
 */
package com.velritia.photolab.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageBase64Codec {
    /**
     * Base64.decode throws IllegalArgumentException on malformed text, and BitmapFactory returns
     * null when the bytes are not a decodable image.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] decodeBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodeBytes, 0, decodeBytes.length);
    }

    /**
     * Returns null for a null bitmap or a failed stream call. JPEG drops any alpha, and
     * Base64.DEFAULT inserts line breaks, which decodeBase64 accepts.
     */
    public static String encodeToBase64(Bitmap image) {
        String encodeResult = null;
        ByteArrayOutputStream baos = null;

        try {
            if (null != image) {
                baos = new ByteArrayOutputStream();

                image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                encodeResult = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.flush();
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return encodeResult;
    }
}
