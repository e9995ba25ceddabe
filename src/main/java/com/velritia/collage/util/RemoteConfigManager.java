package com.velritia.collage.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;

import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches remote configuration through Firebase Remote Config and hands the value of one key, as a
 * RemoteConfigResult, to an RxJava Function on the main thread. The same Firebase instance answers
 * the app's boolean switches through getConfig().
 */
public class RemoteConfigManager {

    /**
     * success is true only when the fetch succeeded and the key has a non-empty value; value is the
     * key's current string (the last activated one, or the default), "" when there is none.
     */
    public static class RemoteConfigResult {
        public boolean success;
        public String value;
    }

    private static RemoteConfigManager instance;

    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            synchronized (RemoteConfigManager.class) {
                if (instance == null) {
                    instance = new RemoteConfigManager();
                }
            }
        }
        return instance;
    }

    private final FirebaseRemoteConfig config;

    private RemoteConfigManager() {
        config = FirebaseRemoteConfig.getInstance();
        // The switches read through getConfig() answer what PromoteConfigHelper's fields start
        // with until a fetched value replaces them; without these, getBoolean would answer false.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("open_rewardAd", true);
        defaults.put("subs_cartoon", false);
        config.setDefaults(defaults);
    }

    public FirebaseRemoteConfig getConfig() {
        return config;
    }

    /**
     * The Firebase Storage bucket the resource downloaders fetch their zips and images from.
     */
    public FirebaseStorage getStorage() {
        return FirebaseStorage.getInstance();
    }

    /**
     * The callback runs once per call, on failure as well (with success false), so callers can stop
     * their spinners. A successful fetch is activated before the key is read. Exceptions thrown by
     * the callback are caught and logged.
     */
    public void fetchConfig(final String key, final Function<RemoteConfigResult, Boolean> callback) {
        config.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    config.activateFetched();
                }
                RemoteConfigResult result = new RemoteConfigResult();
                result.value = config.getString(key);
                result.success = task.isSuccessful() && !TextUtils.isEmpty(result.value);
                DebugLog2.logMessage("fetchConfig " + key + " success = " + result.success);
                if (callback != null) {
                    try {
                        callback.apply(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
