/*
 * Holds the cross-promotion settings (store link, app name, icon URLs) and a few remote feature
 * flags in one lazily created shared instance. fetchPromoteConfig skips VIP users. Otherwise it
 * first applies any JSON cached in preferences, then asks RemoteConfigManager for the same key. A
 * successful reply that parses with appUrl, appName and appIcons overwrites the fields, fires the
 * callback and replaces the cache. fetchRateAlertConfig reads a separate key whose result can only
 * switch promoteEnabled off. The fields are public and mutable, so callers read them directly
 * after the callback or after a refresh call.
 */
package com.velritia.collage.config;

import android.content.Context;
import android.text.TextUtils;

import com.velritia.collage.App;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.PrefsUtils;
import com.velritia.collage.util.RemoteConfigManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromoteConfigHelper {

    private static final String LOG_TAG = "PromoteConfigHelper";
    /**
     * The same key names both the remote config entry requested in fetchPromoteConfig and the
     * cached copy kept in preferences.
     */
    private static final String PROMOTE_CACHE_KEY = "app_ad_promote";
    /**
     * Default until applyConfig succeeds on cached or remote JSON; getStoreUrl uses its own
     * fallback link only when this becomes empty.
     */
    public String storeUrl = "market://details?id=com.velritia.collage.collagemaker&referrer=utm_source%3DfromCollage";
    public String appName = "Neon";

    /**
     * Starts true, and only applyPromoteFlag changes it, and only to false, so within the shared
     * instance it never turns back on.
     */
    public boolean promoteEnabled = true;


    /**
     * Default icons, replaced as a whole by a new list whenever applyConfig reads appIcons.
     */
    public ArrayList<String> iconUrls = new ArrayList<>(Arrays.asList(
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/promote%2Fad_collage2_collage_1.png?alt=media",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/promote%2Fad_collage2_collage_2.png?alt=media"
    ));


    /**
     * Keeps this default until refreshRewardAdFlag reads the remote boolean.
     */
    public boolean rewardAdOpen = true;

    public boolean cartoonSubscribed = false;

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built object
     * to another thread.
     */
    private static volatile PromoteConfigHelper instance;

    public static PromoteConfigHelper getInstance() {
        if (instance == null) {
            synchronized (PromoteConfigHelper.class) {
                if (instance == null) {
                    instance = new PromoteConfigHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 读取本地缓存
     */
    private String readLocalConfig() {
        Context context = App.getInstance().getApplicationContext();
        // fetchPromoteConfig treats a null and an empty result alike through TextUtils.isEmpty.
        String cacheJson = PrefsUtils.getStringFromPrefs(context, LOG_TAG, PROMOTE_CACHE_KEY);
        return cacheJson;
    }

    /**
     * 保存本地缓存
     */
    private void saveLocalConfig(String json) {

        // An empty reply never overwrites an existing cache.
        if (!TextUtils.isEmpty(json)) {
            PrefsUtils.putStringInNamedPrefs(LOG_TAG, PROMOTE_CACHE_KEY, json);
        }

    }

    /**
     * Returns null on every path; the value only travels back through handleRemoteConfigUnchecked
     * to the fetch callback.
     */
    private Boolean handleRemoteConfig(ConfigCallback observer, RemoteConfigManager.RemoteConfigResult result) throws Exception {

        if (result.success) {
            // The content is cached only when it parses with all required keys, so a broken
            // reply leaves the earlier cache in place.
            if (applyConfig(result.value, observer)) {
                saveLocalConfig(result.value);
            }
        }
        return null;
    }

    private Boolean handleFlagConfig(RemoteConfigManager.RemoteConfigResult result) throws Exception {

        if (result.success) {
            // A failed fetch leaves promoteEnabled as it was.
            applyPromoteFlag(result.value);
        }
        return null;
    }

    /**
     * Returns true when the content parses with all required keys.
     */
    private boolean applyConfig(String json, ConfigCallback observer) {
        // valid turns true only after all three required keys are read; getString and getJSONArray
        // throw when a key is missing, so valid stays false. Fields read before the missing key
        // are still overwritten. For example, with appUrl and appName present but appIcons
        // missing, storeUrl and appName change but nothing is cached.
        boolean valid = false;
        try {
            JSONObject root = new JSONObject(json);

            storeUrl = root.getString("appUrl");
            appName = root.getString("appName");
            JSONArray icons = root.getJSONArray("appIcons");
            valid = true;
            if (icons != null) {
                // A new list is built rather than clearing the old one. Empty entries are dropped,
                // so ["a.png","","b.png"] yields two icons.
                iconUrls = new ArrayList<>();
                for (int i = 0; i < icons.length(); i++) {
                    String icon = icons.getString(i);
                    if (!TextUtils.isEmpty(icon)) {
                        iconUrls.add(icon);
                    }
                }
            }
            // Runs after each successful parse, so one fetchPromoteConfig call can fire it twice:
            // once for the cache and once for the remote reply.
            if (observer != null) {
                observer.onConfigLoaded();
            }

        } catch (Exception e) {
            // Parse errors are swallowed here; the caller sees them only through the false result.
            e.printStackTrace();
        }
        return valid;
    }

    private void applyPromoteFlag(String flag) {
        // Only the string "0" disables promotion; a null flag or any other value leaves it
        // unchanged.
        if ("0".equalsIgnoreCase(flag)) {
            promoteEnabled = false;
        }
    }

    public void refreshCartoonSubscription() {
        // Reads the value already held by the remote config object at call time; no fetch is
        // started here.
        cartoonSubscribed = RemoteConfigManager.getInstance().getConfig().getBoolean("subs_cartoon");
    }

    public void refreshRewardAdFlag() {
        rewardAdOpen = RemoteConfigManager.getInstance().getConfig().getBoolean("open_rewardAd");
    }

    public String getIconUrl(int index) {
        if (iconUrls == null || iconUrls.size() == 0) {
            return "";
        }
        // An index past the end falls back to the first icon. For example, with two icons, index 5
        // returns icon 0.
        return index < iconUrls.size() ? iconUrls.get(index) : iconUrls.get(0);
    }

    public int getIconCount() {
        if (iconUrls == null) {
            return 0;
        }
        return iconUrls.size();
    }

    public String getStoreUrl() {
        // This fallback link carries a different referrer from the field's default.
        if (TextUtils.isEmpty(storeUrl)) {
            //默认
            return "market://details?id=com.velritia.collage.collagemaker&referrer=utm_source%3DfromGlitch";
        }

        return storeUrl;
    }

    /**
     * 加载远程配置，并读取本地缓存
     */
    public void fetchPromoteConfig(ConfigCallback callback) {
        // vip用户不需要加载
        boolean vip = PreferenceHelper.isVip(App.getAppContext());
        // For VIP users nothing is applied or fetched, the callback never fires, and all fields
        // keep their current values.
        if (vip) {
            return;
        }

        // 加载缓存数据
        String cacheJson = readLocalConfig();
        // The cache is applied synchronously before the remote request, so the callback can fire
        // before any network reply arrives.
        if (!TextUtils.isEmpty(cacheJson)) {
            DebugLog2.logMessage("get local promote config");
            applyConfig(cacheJson, callback);
        }
        // remote config
        RemoteConfigManager manager = RemoteConfigManager.getInstance();
        manager.fetchConfig(PROMOTE_CACHE_KEY, result -> handleRemoteConfigUnchecked(callback, result));
    }

    public void fetchRateAlertConfig(){
        RemoteConfigManager manager = RemoteConfigManager.getInstance();
        manager.fetchConfig("rate_alert_config_collage", result -> handleFlagConfigUnchecked(result));
    }

    /**
     * Lets the checked-exception handler run inside a lambda by rethrowing whatever it throws
     * without wrapping it.
     */
    public Boolean handleRemoteConfigUnchecked(ConfigCallback observer, RemoteConfigManager.RemoteConfigResult result) {
        try {
            return handleRemoteConfig(observer, result);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public Boolean handleFlagConfigUnchecked(RemoteConfigManager.RemoteConfigResult result) {
        try {
            return handleFlagConfig(result);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows the given throwable unchanged, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates as is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e); the method
        // never returns.
        throw (T) thrown;
    }

    /**
     * Invoked from applyConfig after the fields are updated, for cached and remote JSON alike.
     */
    public interface ConfigCallback {
        void onConfigLoaded();
    }

}
