package com.velritia.collage.util.cache.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velritia.collage.util.cache.serializer.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a cached image file as a Bitmap (null when it cannot be decoded) and writes a Bitmap as
 * PNG.
 */
public class BitmapCacheLoader implements Serializer {

    @Override
    public Object deserialize(InputStream in) throws IOException {
        return BitmapFactory.decodeStream(in);
    }

    @Override
    public void serialize(OutputStream out, Object value) throws IOException {
        if (value instanceof Bitmap) {
            ((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
