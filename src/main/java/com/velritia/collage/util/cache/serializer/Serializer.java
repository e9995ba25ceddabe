package com.velritia.collage.util.cache.serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a cached value into bytes and back; a Cache uses it to write and read one entry.
 */
public interface Serializer {

    /**
     * Reads one value from the whole stream.
     */
    Object deserialize(InputStream in) throws IOException;

    /**
     * Writes value to the stream; the caller closes it.
     */
    void serialize(OutputStream out, Object value) throws IOException;
}
