// Stand-in for Fabric Crashlytics (com.crashlytics.sdk.android:crashlytics), which the registry does not
// serve: logged exceptions are written to logcat and go nowhere else.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
