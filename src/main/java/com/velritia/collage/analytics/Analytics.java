package com.velritia.collage.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velritia.collage.App;

/**
 * The app's event log: screens report what the user did (an event name, optionally with one or two
 * string parameters) and each event goes to Firebase Analytics. The methods are static, so a call
 * needs no instance; a failure to log is printed and never reaches the caller.
 */
public class Analytics {

    public static void logEvent(String event) {
        log(event, new Bundle());
    }

    public static void logEvent(String event, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        log(event, bundle);
    }

    public static void logEvent(String event, String key1, String value1, String key2, String value2) {
        Bundle bundle = new Bundle();
        bundle.putString(key1, value1);
        bundle.putString(key2, value2);
        log(event, bundle);
    }

    private static void log(String event, Bundle params) {
        try {
            FirebaseAnalytics.getInstance(App.getAppContext()).logEvent(event, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
