/*
 * Keeps a few identifiers in static fields, loading the device ID, fake device ID and advertising
 * ID lazily from the app's SharedPreferences. Each getter reads storage only while its cached
 * field is null or empty, and the save methods write storage without updating those fields, so a
 * value saved after a successful read is not returned until the process restarts. The public IP is
 * held only in memory.
 */
package com.vellaria.ad.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velritia.collagemaker.Labels;

/**
 * 获取，保存 deviceId ，gaid
 */
public class RecordId {

    private static final String KEY_GAID = Labels.decode("", "");
    private static final String KEY_FAKE_DEVICE_ID = Labels.decode("", "");
    private static final String KEY_DEVICE_ID = Labels.decode("", "");
    private static final String KEY_PUBLIC_IP = Labels.decode("", "");

    private static String GAID;
    private static String deviceId;
    private static String userId;
    private static String pubIp;

    public static String getDeviceId(Context context) {
        // Caches into the field named userId; returns null when nothing has been saved.
        if(TextUtils.isEmpty(userId)) {
            SharedPreferences sharedPreferences = getSharedPreferences(context);
            userId = sharedPreferences.getString(KEY_DEVICE_ID, null);
        }
        return userId;
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getSharedPreferences(context).edit();
    }

    public static String getFakeDeviceId(Context context) {
        // Caches into the field named deviceId, separate from the one getDeviceId uses.
        if (TextUtils.isEmpty(deviceId)) {
            SharedPreferences sharedPreferences = getSharedPreferences(context);
            deviceId = sharedPreferences.getString(KEY_FAKE_DEVICE_ID, null);
        }
        return deviceId;
    }

    public static String getGAID(Context context) {
        if (TextUtils.isEmpty(GAID)) {
            SharedPreferences sharedPreferences = getSharedPreferences(context);
            GAID = sharedPreferences.getString(KEY_GAID, null);
        }
        return GAID;
    }

    public static String getPublicIp() {
        return pubIp;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // One MODE_PRIVATE file named after the package holds all keys, readable only by this app.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * 保存deviceId
     */
    public static void saveDeviceId(Context context, String userId) {
        // apply() writes asynchronously and reports no failure to the caller.
        getEditor(context).putString(KEY_DEVICE_ID, userId).apply();
    }

    public static void saveFakeDeviceId(Context context, String fakeDeviceId) {
        getEditor(context).putString(KEY_FAKE_DEVICE_ID, fakeDeviceId).apply();
    }

    public static void saveGaid(Context context, String googleId) {
        getEditor(context).putString(KEY_GAID, googleId).apply();
    }

    public static void savePublicIp(String pubIp) {
        // Not persisted, so it is null again after a process restart.
        RecordId.pubIp = pubIp;
    }
}
