package com.velritia.collagemaker;

/**
 * The code hides some of its labels behind this call. It decodes nothing: every call site passes the
 * empty text it has, and gets that text back.
 */
public final class Labels {

    private Labels() {
    }

    public static String decode(String text, String key) {
        return text;
    }

    public static String get(String text, String key) {
        return decode(text, key);
    }

    public static String text(String text, String key) {
        return decode(text, key);
    }
}
