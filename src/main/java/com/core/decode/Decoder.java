/*
 * Declares a native routine that maps two byte arrays to a result array, backed by the library
 * loaded below.
 */
package com.core.decode;

import androidx.annotation.Keep;

@Keep
public class Decoder {
    public static native byte[] decodeBytes(byte[] s, byte[] k);

    static {
        System.loadLibrary("encore");
    }
}
