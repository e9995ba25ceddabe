package com.library.localpush;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import com.velritia.collage.analytics.Analytics;

/**
 * Reports the local push notifications: the one built is logged, the one shown goes to analytics.
 */
public class PushReporter {
    private static final String TAG = "PushReporter";

    public static void reportNotification(Notification notification) {
        Log.d(TAG, "local push built: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    public static void reportDisplayed(Context context) {
        Analytics.logEvent("LocalPushDisplayed", "version", PushConfig.version);
    }
}
