/*
 * Holds the ad settings the app reads: ad unit ids, placement names, on/off switches and the
 * splash duration. They live in public fields that start from built-in values and are overwritten
 * by a remote config. requestConfig asks RemoteConfigManager for the entry under the cache key,
 * and the answer comes back through AdConfigResultConsumer into onConfigResult. That method saves
 * the raw JSON, parses it into the fields and adConfigModel, then notifies registered observers.
 * Observers are held weakly, so something else must keep them alive for them to receive
 * onConfigChanged.
 */
package com.velritia.collage.config;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.vellaria.ad.model.AdConfigModel;
import com.vellaria.ad.model.InterstitialAdModel;
import com.velritia.collage.App;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.PrefsUtils;
import com.velritia.collage.util.RemoteConfigManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class AdConfigHelper {

    /**
     * Called after a fetched config has been saved and parsed, so an implementation can read the
     * updated fields directly.
     */
    public interface AdConfigObserver {
        void onConfigChanged();
    }

    private static final String TAG = "AdRemoteConfigHelpr";
    private static final String CONFIG_CACHE_KEY = "collage_maker_ad_config";

    private static AdConfigHelper instance;

    /**
     * Creates the shared instance on first use; the second null check inside the class lock stops
     * two threads that both saw null from each building one.
     */
    public static AdConfigHelper getInstance() {
        if (instance == null) {
            synchronized (AdConfigHelper.class) {
                if (instance == null) {
                    instance = new AdConfigHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Weak references to registered observers; an entry whose observer has been collected stays in
     * the list and is skipped when notifying.
     */
    private ArrayList<WeakReference<AdConfigObserver>> observers;

    public String homeWallAdId = "YOUR_HOME_WALL_AD_UNIT_ID";
    public String bannerAdId = "YOUR_BANNER_AD_UNIT_ID";
    public String interstitialAdId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public String bidInterstitialId = "YOUR_BID_INTERSTITIAL_AD_UNIT_ID";
    public String resultAdId = "YOUR_RESULT_AD_UNIT_ID";
    public String exitAdId = "YOUR_EXIT_AD_UNIT_ID";
    public String saveWallAdId = "YOUR_SAVE_WALL_AD_UNIT_ID";
    /** Fallback ad unit of the save-wall native ad (ShareFragment); empty for none. */
    public String nativeSecondaryId = "";
    /** Fallback ad unit of the editor banners (bannerAdId first); empty for none. */
    public String bannerSecondaryId = "";
    /** Background resource of the native ad's button; -1 keeps the ad layout's own. */
    public int nativeButtonColor = -1;

    public String interstitialPlacement = "Collage_Android_Interstitial_OB";
    public String splashInterstitialPlacement = "Android_Splash_Inters";
    public String materialUnlockRewardPlacement = "素材解锁激励广告";
    public String saveWallPlacement = "保存页广告墙";

    /**
     * Remote "ad_show" switch; isAdEnabled also requires the user not to be VIP before ads count
     * as enabled.
     */
    public boolean adShowEnabled =true;
    public boolean interstitialShowEnabled = true;
    public boolean homeInterstitialShowEnabled = true;
    /**
     * Splash duration used in milliseconds; parseConfig multiplies small remote values by 1000.
     */
    public int splashTime= 15000;
    public boolean interstitialPhotoSelectEnabled = true;
    public boolean bannerAnimateEnabled = false;

    public int configVersion = -1;
    /**
     * Whole config as mapped by Gson; it stays null until a non-empty JSON string maps
     * successfully.
     */
    public AdConfigModel adConfigModel = null;

    public AdConfigHelper() {
        observers = new ArrayList<>();
    }

    private String getCachedConfig() {
        Context context = App.getInstance().getApplicationContext();
        String configObject = PrefsUtils.getStringFromPrefs(context, TAG, CONFIG_CACHE_KEY);
        return configObject;
    }

    /**
     * Calls onConfigChanged on each observer that is still reachable, in registration order; an
     * observer added twice is called twice.
     */
    private void notifyObservers() {
        if (observers != null) {
            for (WeakReference<AdConfigObserver> configObserverWeakReference : observers) {
                if (configObserverWeakReference.get() != null) {
                    configObserverWeakReference.get().onConfigChanged();
                }
            }
        }
    }

    /**
     * An empty value does nothing and leaves the previous settings in place. Otherwise the raw
     * JSON is saved before parsing, so the saved copy exists even if parsing fails. Observers are
     * told only after every field has been updated. Always returns null.
     */
    private Boolean processConfigResult(RemoteConfigManager.RemoteConfigResult result) throws Exception {
        String configJsonStr = result.value;
        if (!TextUtils.isEmpty(configJsonStr)) {
            DebugLog2.logMessage("requestAdConfig successful:" + configJsonStr);

            //cache config and notifyObservers;
            saveConfig(configJsonStr);
            parseConfig(configJsonStr);
            notifyObservers();
        }
        return null;
    }


    /**
     * Copies the known keys into the fields, and any key absent from the JSON keeps its current
     * value. The two try blocks are independent. Malformed JSON, or a value of the wrong type,
     * stops the rest of the first block and keeps the keys already read. The Gson mapping is still
     * attempted afterwards.
     */
    private void parseConfig(String jsonStr) {
        try {
            DebugLog2.logMessage("receiveConfig jsonStr = " + jsonStr);

            // This return leaves the whole method, so an empty string also skips the Gson mapping
            // and keeps the old adConfigModel.
            if (TextUtils.isEmpty(jsonStr)) {
                return;
            }

            JSONObject json = new JSONObject(jsonStr);

            if (json.has("ad_show")) {
                this.adShowEnabled = json.getBoolean("ad_show");
            }

            if (json.has("ad_interstitial_show")) {
                this.interstitialShowEnabled = json.getBoolean("ad_interstitial_show");
            }

            if (json.has("ad_banner_animate")) {
                this.bannerAnimateEnabled = json.getBoolean("ad_banner_animate");
            }

            // An empty id string is ignored, so a blank remote value keeps the current id; the
            // boolean switches above are taken as given.
            if (json.has("home_wall_admob_id")) {
                String homeWallId = json.getString("home_wall_admob_id");
                if (!TextUtils.isEmpty(homeWallId)) {
                    this.homeWallAdId = homeWallId;
                }
            }

            if (json.has("banner_admob_id")) {
                String bannerAdID = json.getString("banner_admob_id");
                if (!TextUtils.isEmpty(bannerAdID)) {
                    this.bannerAdId = bannerAdID;
                }
            }

            if (json.has("save_wall_admob_id")) {
                String saveWallId = json.getString("save_wall_admob_id");
                if (!TextUtils.isEmpty(saveWallId)) {
                    this.saveWallAdId = saveWallId;
                }
            }

            if (json.has("ad_interstitial_admob_id")) {
                String intersId = json.getString("ad_interstitial_admob_id");
                if (!TextUtils.isEmpty(intersId)) {
                    this.interstitialAdId = intersId;
                }
            }

            if (json.has("bid_inters_id")) {
                String bidIntersId = json.getString("bid_inters_id");
                if (!TextUtils.isEmpty(bidIntersId)) {
                    this.bidInterstitialId = bidIntersId;
                }
            }

            if (json.has("ad_home_interstitial_show")) {
                this.homeInterstitialShowEnabled = json.getBoolean("ad_home_interstitial_show");
            }

            if (json.has("ad_interstitial_photo_select")) {
                this.interstitialPhotoSelectEnabled = json.getBoolean("ad_interstitial_photo_select");
            }

            // Values below 20 are multiplied by 1000, so 15 becomes 15000 while 15000 is used
            // unchanged; 20 and above are not converted.
            if (json.has("splashTime")) {
                this.splashTime = json.getInt("splashTime");
                if (this.splashTime < 20) {
                    this.splashTime = this.splashTime * 1000;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Runs after the first block, so bidInterstitialId already holds any "bid_inters_id"
            // value; an interstitial model whose own bidAdId is empty is given that id.
            adConfigModel = new Gson().fromJson(jsonStr, AdConfigModel.class);

            if (adConfigModel != null) {
                InterstitialAdModel interstitialAdModel = adConfigModel.interstitialAdModel;
                if (interstitialAdModel != null) {
                    if (TextUtils.isEmpty(interstitialAdModel.bidAdId)) {
                        adConfigModel.interstitialAdModel.bidAdId = bidInterstitialId;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores the raw JSON through PrefsUtils under TAG and the cache key; a null string is not
     * written.
     */
    private void saveConfig(String configJsonStr) {
        if (configJsonStr != null) {
            PrefsUtils.putStringInNamedPrefs(TAG, CONFIG_CACHE_KEY, configJsonStr);
        }
    }

    /**
     * Wraps the observer in a WeakReference, so registering does not keep it alive; the caller
     * must hold its own reference while it wants callbacks. Adding the same observer again creates
     * a second entry.
     */
    public void addObserver(AdConfigObserver observers) {
        if (this.observers == null) {
            this.observers = new ArrayList<>();
        }
        this.observers.add(new WeakReference<>(observers));
    }

    public void clearObservers() {
        if (this.observers != null) {
            this.observers.clear();
        }
    }

    /**
     *
     * @return true if ad show enabled.
     */
    public boolean isAdEnabled() {
        // True only when the remote ad switch is on and the user is not VIP; if either check
        // fails, the result is false.
        if (adShowEnabled) {
            if (!PreferenceHelper.isVip(App.getAppContext())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares by identity and removes only the first matching entry. The break ends the loop
     * right after the removal, because continuing a for-each over a list just modified can throw
     * ConcurrentModificationException.
     */
    public void removeObserver(AdConfigObserver observer) {
        if (this.observers != null) {
            for (WeakReference<AdConfigObserver> weakReference : observers) {
                if (weakReference.get() == observer) {
                    this.observers.remove(weakReference);
                    break;
                }
            }
        }
    }

    /**
     * Only starts the fetch; the result arrives later through AdConfigResultConsumer, and the
     * fields keep their current values until then.
     */
    public void requestConfig() {
        RemoteConfigManager.getInstance().fetchConfig(CONFIG_CACHE_KEY,
                new AdConfigResultConsumer(this)

        );
    }

    /**
     * Entry point for the fetch callback; any exception from processing, checked or not, is
     * rethrown unchanged through sneakyThrow, so the caller of the Function sees the original
     * error.
     */
    public Boolean onConfigResult(RemoteConfigManager.RemoteConfigResult result) {
        try {
            processConfigResult(result);
            return null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
