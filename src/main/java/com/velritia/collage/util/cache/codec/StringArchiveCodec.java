package com.velritia.collage.util.cache.codec;

import com.velritia.collage.util.cache.serializer.Serializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stores a String archive (a JSON text or an id list) as its UTF-8 bytes and reads it back as a
 * String. A null value writes an empty entry, which reads back as "".
 */
public class StringArchiveCodec implements Serializer {

    @Override
    public Object deserialize(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void serialize(OutputStream out, Object value) throws IOException {
        if (value != null) {
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
