package com.vellaria.ad.manager;

import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.vellaria.ad.model.PamUserGroupBean;
import com.vellaria.ad.util.CustomUserValueUtils;
import com.vellaria.ad.util.DebugLog;

import java.util.List;
import java.util.Map;

/**
 * The ad library's own reading of Firebase Remote Config (apart from the app's RemoteConfigManager):
 * fetches the values once the library is initialised and answers the ad keys with a default for a
 * missing or malformed value.
 */
public final class FirebaseAdManager {

    private static final String TAG = "FirebaseAdManager";

    /** JSON of country code -> list of PamUserGroupBean, for banner and interstitial revenue. */
    private static final String KEY_BANNER_GROUP = "pam_banner_group";
    private static final String KEY_INTERS_GROUP = "pam_inters_group";

    private static volatile FirebaseAdManager sInstance;

    private final FirebaseRemoteConfig remoteConfig;

    private FirebaseAdManager() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
    }

    public static FirebaseAdManager getInstance() {
        if (sInstance == null) {
            synchronized (FirebaseAdManager.class) {
                if (sInstance == null) {
                    sInstance = new FirebaseAdManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Fetches and activates the remote values, then has the user-value groups parsed: from the new
     * values when the fetch brought some, else from those saved last time.
     */
    public void fetchConfig() {
        remoteConfig.fetch().addOnCompleteListener(task -> {
            boolean isUpdate = task.isSuccessful() && remoteConfig.activateFetched();
            DebugLog.logD(TAG, "fetchConfig: " + (isUpdate ? "updated" : "not updated"));
            CustomUserValueUtils.RemoteConfig.parseJson(isUpdate);
        });
    }

    public long getLong(String key, long defaultValue) {
        String value = remoteConfig.getString(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getString(String key, String defaultValue) {
        String value = remoteConfig.getString(key);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    public Map<String, List<PamUserGroupBean>> getBannerGroup() {
        return getUserGroup(KEY_BANNER_GROUP);
    }

    public Map<String, List<PamUserGroupBean>> getIntersGroup() {
        return getUserGroup(KEY_INTERS_GROUP);
    }

    /** Null when the key has no value or a value that is not such a JSON. */
    private Map<String, List<PamUserGroupBean>> getUserGroup(String key) {
        String json = getString(key, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, new TypeToken<Map<String, List<PamUserGroupBean>>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }
}
