package com.vellaria.ad.util;

import android.util.Log;

/**
 * Logcat output of the ad library, also used by the splash screen and the local push worker.
 */
public final class DebugLog {

    private static final String TAG = "VellaRiaAd";

    private DebugLog() {
    }

    public static void logD(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logD(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logV(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
