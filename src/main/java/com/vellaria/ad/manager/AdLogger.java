/*
 * Reports ad lifecycle and revenue events to Firebase Analytics, sends generic events to both
 * Firebase and Flurry, and keeps running revenue totals in the "taichi_share_config"
 * SharedPreferences file so it can fire threshold events. Each lifecycle logger builds a Bundle of
 * format, placement and unit, adds network, entrance or value as needed, and logs one event inside
 * its own try/catch. Revenue enters through logAdPaidEvent, which logs the impression and then
 * passes the same amount to three accumulators: a per-day tier ladder driven by adsLTVThreshold, a
 * batch that flushes at 0.01, and the configurable lists adrEvents, adr24Events and adr48Events.
 * loadPurchaseAdPaidEvent feeds a separate combined batch. The thresholds and lists are public
 * static fields that callers fill, and recordInstallTime stores the install time that the 24- and
 * 48-hour windows are measured from.
 */
package com.vellaria.ad.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.vellaria.ad.model.AdrConfigBean;
import com.vellaria.ad.util.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdLogger {
    /**
     * Firebase event
     */
    public static class Event {
        /**
         * Logged for both successful and failed loads; the two cases differ only in the error_code
         * param, which is 0 on success.
         */
        public static final String AD_LOADED = "ad_loaded";
        public static final String AD_IMPRESSION_REVENUE = "ad_impression_revenue";
        public static final String AD_REWARDED_COMPLETE = "ad_rewarded_complete";
        public static final String AD_SHOW = "ad_show";
        public static final String AD_CLICK = "ad_click_event";
        public static final String IN_APP_PURCHASE = "in_app_purchase";
        public static final String AD_REQUEST = "ad_request";
        public static final String AD_TO_SHOW = "ad_to_show";
        public static final String AD_CLOSE = "ad_close";
        /**
         * A show that did not happen, with the entrance and the reason.
         */
        public static final String AD_FAIL_FEEDBACK = "ad_fail_feedback";
    }

    /**
     * Firebase event param
     */
    public static class Param {
        public static final String AD_NETWORK = "ad_network";
        public static final String AD_FORMAT = "ad_format";
        public static final String AD_UNIT = "adunit";
        public static final String PLACEMENT = "placement";
        /**
         * Set to 0 by the load-success loggers and to the caller's code by the load-fail loggers,
         * so a failure reported with code 0 looks like a success.
         */
        public static final String ERROR_CODE = "error_code";
        public static final String VALUE = "value";
        public static final String CURRENCY = "currency";
        public static final String VIRTUAL_CURRENCY = "virtual_currency";
        public static final String ENTRANCE = "entrance";
        public static final String LOAD_TIME = "load_time";
        public static final String REASON = "reason";

    }

    /**
     * Labels that callers pass as the adFormat argument of the loggers below; nothing in this
     * class checks that the argument is one of them.
     */
    public static class AdFormat {

        public static final String AD_FORMAT_BANNER = "BannerAd";
        public static final String AD_FORMAT_INTERS = "InterstitialAd";
        public static final String AD_FORMAT_OPEN_AD = "AppOpen";
        public static final String AD_FORMAT_REWARD = "RewardedAd";
        public static final String AD_FORMAT_INTERS_REWARD = "RewardedInterstitialAd";
        public static final String AD_FORMAT_NATIVE = "Native";

    }

    /**
     * Preference key for the install time in epoch milliseconds; 0 (the default when absent) means
     * it has not been recorded yet.
     */
    private static final String KEY_APP_INSTALL_TIME = "KEY_APP_INSTALL_TIME";
    /**
     * 3,600,000 ms. Multiplying an int hour count by this long keeps the product in long
     * arithmetic, so even large hour limits do not overflow int.
     */
    private static final long ONE_HOUR = 1*60*60*1000;


    /**
     * Kept only in memory for the life of the process and read only by recordInstallTime, so
     * setIsUpdateUser must be called before it for the backdating to take effect.
     */
    private static boolean isUpdateUser;

    //******************************************** new taichi key ********************************//
    private static final String KEY_TAICHI_DATE = "Taichi_Cache_DATE";
    /**
     * Running ad revenue not yet flushed by logAdRevenueROAS; it is reset to 0 after each flush.
     */
    private static final String KEY_TAICHI_TROAS_CACHE="TaichiTroasCache";
    /**
     * Running purchase-plus-ad amount not yet flushed by logPurchaseAndAdROAS; it is kept apart
     * from the ad-only cache so the two batches never mix.
     */
    private static final String KEY_TAICHI_SUBS_TROAS_CACHE="TaichiSubsTroasCache";
    /**
     * Today's accumulated ad revenue for the tier ladder; it is zeroed when isNewDay reports a
     * date change.
     */
    private static final String KEY_TAICHI_TCPA_CACHE = "TaichitCPAOnedayAdRevenueCache";

    /**
     * Event configs for cumulative revenue events. Only entries whose isSingleEvent() is false are
     * used, and each entry's running total is stored under its own event name. Null or empty turns
     * the feature off.
     */
    public static ArrayList<AdrConfigBean> adrEvents;
    /**
     * Tiers counted only within the first-entry time limit (in hours) after install; all tiers
     * share one running total stored under the first entry's event name.
     */
    public static ArrayList<AdrConfigBean> adr24Events;
    /**
     * Same structure as adr24Events, with its own time limit, running total and level key.
     */
    public static ArrayList<AdrConfigBean> adr48Events;
    /**
     * Five ascending daily revenue tiers, index 0 lowest. logAdRevenueCPAOneDayEvent does nothing
     * if this is null or shorter than five.
     */
    public static double[] adsLTVThreshold = new double[5];

    /**
     * Index of the highest tier already fired today; -1 means none.
     */
    private static final String KEY_TAICHI_ONEDAY_Level = "TaichiOneDayAdLevel";
    //******************************************** new taichi key ********************************//
    private static SharedPreferences taichiSp;

    /**
     * Maps the mediation adapter class name to a short network label by substring match, checked
     * in order so the first match wins. A null ResponseInfo or an unmatched adapter falls through
     * to the default label.
     */
    public static String getNetworkFromAd(ResponseInfo responseInfo) {
        if (responseInfo != null) {
            String adNetClassName = responseInfo.getMediationAdapterClassName();
            if (adNetClassName.contains("AdMobAdapter")) {
                return "Admob";
            } else if (adNetClassName.contains("FacebookMediationAdapter")) {
                return "Facebook";
            } else if (adNetClassName.contains("AdColonyAdapter")) {
                return "AdColony";
            } else if (adNetClassName.contains("ApplovinAdapter")) {
                return "Applovin";
            } else if (adNetClassName.contains("UnityAdapter")) {
                return "Unity";
            } else if (adNetClassName.contains("PangleMediationAdapter")) {
                return "Pangle";
            }
        }
        return "AdMob";
    }

    /**
     * ad click event
     */
    public static void logClickEvent(ResponseInfo responseInfo, String adFormat, String placement, String adUnit) {
        // The lifecycle loggers catch every exception, so an analytics failure drops the event
        // instead of breaking the ad flow that calls them.
        try {
            Bundle bundle = new Bundle();
            bundle.putString(Param.AD_NETWORK, getNetworkFromAd(responseInfo));
            bundle.putString(Param.AD_FORMAT, adFormat);
            bundle.putString(Param.PLACEMENT, placement);
            bundle.putString(Param.AD_UNIT, adUnit);
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(Event.AD_CLICK, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * ad  load successful
     */
    public static void logLoadSucEvent(ResponseInfo responseInfo, String adFormat, String placement, String adUnit) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(Param.AD_NETWORK, getNetworkFromAd(responseInfo));
            bundle.putString(Param.AD_FORMAT, adFormat);
            bundle.putString(Param.PLACEMENT, placement);
            bundle.putString(Param.AD_UNIT, adUnit);
            bundle.putInt(Param.ERROR_CODE, 0);
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(Event.AD_LOADED, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ad  load fail
     */
    public static void logLoadFailEvent(String adFormat, String placement, String adUnit, int errorCode) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(Param.AD_NETWORK, "");
            bundle.putString(Param.AD_FORMAT, adFormat);
            bundle.putString(Param.PLACEMENT, placement);
            bundle.putString(Param.AD_UNIT, adUnit);
            bundle.putInt(Param.ERROR_CODE, errorCode);
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(Event.AD_LOADED, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ad show event
     */
    public static void logShowEvent(ResponseInfo responseInfo, String adFormat, String placement, String adUnit) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(Param.AD_NETWORK, getNetworkFromAd(responseInfo));
            bundle.putString(Param.AD_FORMAT, adFormat);
            bundle.putString(Param.PLACEMENT, placement);
            bundle.putString(Param.AD_UNIT, adUnit);
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(Event.AD_SHOW, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ad  revenue event
     */
    public static void logRevenueEvent(ResponseInfo responseInfo, String adFormat, String placement, String adUnit, AdValue adValue) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(Param.AD_NETWORK, getNetworkFromAd(responseInfo));
            bundle.putString(Param.AD_FORMAT, adFormat);
            bundle.putString(Param.PLACEMENT, placement);
            bundle.putString(Param.AD_UNIT, adUnit);
            // Converts micros to currency units, for example 1,500,000 micros becomes 1.5;
            // dividing by a double literal keeps the fraction.
            bundle.putDouble(Param.VALUE, adValue.getValueMicros() / 1000000.0);
            bundle.putString(Param.CURRENCY, adValue.getCurrencyCode());
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(Event.AD_IMPRESSION_REVENUE, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ad reward event
     */
    public static void logRewardedEvent(ResponseInfo responseInfo, String adFormat, String placement, String adUnit, RewardItem rewardItem) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(Param.AD_NETWORK, getNetworkFromAd(responseInfo));
            bundle.putString(Param.AD_FORMAT, adFormat);
            bundle.putString(Param.PLACEMENT, placement);
            bundle.putString(Param.AD_UNIT, adUnit);
            // The reward amount is sent as a double under the same value param that revenue events
            // use, with the reward type as the virtual currency.
            bundle.putDouble(Param.VALUE, rewardItem.getAmount());
            bundle.putString(Param.VIRTUAL_CURRENCY, rewardItem.getType());
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(Event.AD_REWARDED_COMPLETE, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ad request event
     */
    public static void logAdRequestEvent(String adFormat, String placement, String adUnit) {
        try {
            Bundle bundle = adBundle(adFormat, placement, adUnit);
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(Event.AD_REQUEST, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ad load successful, with the time the load took in ms
     */
    public static void logLoadSucEvent(ResponseInfo responseInfo, String adFormat, String placement, String adUnit, long loadTime) {
        // Overload of the load-success logger that adds load_time; it builds the shared params
        // with adBundle and then adds the network, so both overloads emit the same keys apart from
        // load_time.
        try {
            Bundle bundle = adBundle(adFormat, placement, adUnit);
            bundle.putString(Param.AD_NETWORK, getNetworkFromAd(responseInfo));
            bundle.putInt(Param.ERROR_CODE, 0);
            bundle.putLong(Param.LOAD_TIME, loadTime);
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(Event.AD_LOADED, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ad load fail, with the time the load took in ms
     */
    public static void logLoadFailEvent(String adFormat, String placement, String adUnit, int errorCode, long loadTime) {
        // Same as the shorter load-fail overload plus load_time; the network is again empty.
        try {
            Bundle bundle = adBundle(adFormat, placement, adUnit);
            bundle.putString(Param.AD_NETWORK, "");
            bundle.putInt(Param.ERROR_CODE, errorCode);
            bundle.putLong(Param.LOAD_TIME, loadTime);
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(Event.AD_LOADED, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ad about to be shown at an entrance
     */
    public static void logToShowEvent(String adFormat, String placement, String adUnit, String entrance) {
        try {
            Bundle bundle = adBundle(adFormat, placement, adUnit);
            bundle.putString(Param.ENTRANCE, entrance);
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(Event.AD_TO_SHOW, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ad show event at an entrance
     */
    public static void logShowEvent(ResponseInfo responseInfo, String adFormat, String placement, String adUnit, String entrance) {
        // Show, click and close at an entrance all go through logEntranceEvent and differ only in
        // the event name.
        logEntranceEvent(Event.AD_SHOW, responseInfo, adFormat, placement, adUnit, entrance);
    }

    /**
     * ad click event at an entrance
     */
    public static void logClickEvent(ResponseInfo responseInfo, String adFormat, String placement, String adUnit, String entrance) {
        logEntranceEvent(Event.AD_CLICK, responseInfo, adFormat, placement, adUnit, entrance);
    }

    /**
     * ad close event at an entrance
     */
    public static void logCloseEvent(ResponseInfo responseInfo, String adFormat, String placement, String adUnit, String entrance) {
        logEntranceEvent(Event.AD_CLOSE, responseInfo, adFormat, placement, adUnit, entrance);
    }

    /**
     * The params every ad event carries: the ad's format, placement and unit.
     */
    private static Bundle adBundle(String adFormat, String placement, String adUnit) {
        Bundle bundle = new Bundle();
        bundle.putString(Param.AD_FORMAT, adFormat);
        bundle.putString(Param.PLACEMENT, placement);
        bundle.putString(Param.AD_UNIT, adUnit);
        return bundle;
    }

    /**
     * The params of an event at an entrance: those of adBundle, the network that served the ad and
     * the entrance.
     */
    private static Bundle entranceBundle(ResponseInfo responseInfo, String adFormat, String placement, String adUnit, String entrance) {
        // Starts from adBundle so the network and entrance params are added on top of the shared
        // three.
        Bundle bundle = adBundle(adFormat, placement, adUnit);
        bundle.putString(Param.AD_NETWORK, getNetworkFromAd(responseInfo));
        bundle.putString(Param.ENTRANCE, entrance);
        return bundle;
    }

    /**
     * An ad event with the network that served the ad and the entrance it was shown at.
     */
    private static void logEntranceEvent(String event, ResponseInfo responseInfo, String adFormat, String placement, String adUnit, String entrance) {
        try {
            Bundle bundle = entranceBundle(responseInfo, adFormat, placement, adUnit, entrance);
            // The Firebase instance is fetched on every call from VellaRiaAd.applicationContext
            // rather than held by this class.
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(event, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ad revenue event at an entrance
     */
    public static void logRevenueEvent(ResponseInfo responseInfo, String adFormat, String placement, String adUnit, String entrance, AdValue adValue) {
        try {
            Bundle bundle = entranceBundle(responseInfo, adFormat, placement, adUnit, entrance);
            // Same micros-to-units conversion as the shorter overload, plus the entrance param.
            bundle.putDouble(Param.VALUE, adValue.getValueMicros() / 1000000.0);
            bundle.putString(Param.CURRENCY, adValue.getCurrencyCode());
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(Event.AD_IMPRESSION_REVENUE, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ad reward event at an entrance
     */
    public static void logRewardedEvent(ResponseInfo responseInfo, String adFormat, String placement, String adUnit, String entrance, RewardItem rewardItem) {
        try {
            Bundle bundle = entranceBundle(responseInfo, adFormat, placement, adUnit, entrance);
            bundle.putDouble(Param.VALUE, rewardItem.getAmount());
            bundle.putString(Param.VIRTUAL_CURRENCY, rewardItem.getType());
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(Event.AD_REWARDED_COMPLETE, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An interstitial that was to be shown at the entrance and was not, and why.
     */
    public static void logAdFailFeedbackEvent(String entrance, String reason) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(Param.ENTRANCE, entrance);
            bundle.putString(Param.REASON, reason);
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(Event.AD_FAIL_FEEDBACK, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds ad revenue (or, without an ad value, the given amount) to the combined purchase and ad ROAS cache
     */
    public static void loadPurchaseAdPaidEvent(AdValue adValue, double subsMoney) {
        // Returns early when there is neither an ad value nor a positive amount. When an ad value
        // is present its revenue replaces subsMoney, so the two are never added together.
        if (adValue == null && subsMoney <= 0) return;
        try {
            double adRevenueVal = subsMoney;
            if (adValue != null) {
                adRevenueVal = adValue.getValueMicros() / 1000000.0;
            }
            DebugLog.logD("zzz loadPurchaseAd = " + adRevenueVal + ", isAd = " + (adValue != null));
            // Only the combined purchase-and-ad batch is fed here; none of the ad-only
            // accumulators are touched.
            logPurchaseAndAdROAS(VellaRiaAd.applicationContext, adRevenueVal);



        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Entry point for each ad paid callback. It logs the impression and then updates the three
     * ad-only accumulators with the same amount; a null value is ignored.
     */
    public static void logAdPaidEvent(AdValue adValue, String adNetworkName) {
        if (adValue == null)
            return;
        try {
            Bundle params = new Bundle();
            double adRevenueVal = adValue.getValueMicros() / 1000000.0;
            params.putDouble(Param.VALUE, adRevenueVal);
            // Currency is always sent as "USD" whatever currency code the AdValue carries, and the
            // amount is not converted.
            params.putString(Param.CURRENCY, "USD");
            // The precision type int is sent as its decimal string.
            params.putString("precisionType", String.valueOf(adValue.getPrecisionType()));
            params.putString("adNetwork", adNetworkName);
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent("Ad_Impression_Revenue", params);
            DebugLog.logD("zzz logAdPaidEvent = " + adRevenueVal + ", isAd = " + true);
            // The order is fixed: tier ladder first, then the 0.01 batch, then the configurable
            // events. Each has its own try/catch, but an exception in one skips those that follow
            // it here.
            logAdRevenueCPAOneDayEvent(VellaRiaAd.applicationContext, adRevenueVal);
            logAdRevenueROAS(VellaRiaAd.applicationContext, adRevenueVal);
            logAdRevenueForUAC(VellaRiaAd.applicationContext, adRevenueVal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fires only when logPurchaseAndAdROAS flushes; the float total is widened to double for the
     * Bundle.
     */
    private static void LogPurchaseTaichiTroasAdRevenueEvent(float val) {
        try {
            Bundle params = new Bundle();
            params.putDouble("value", val);
            params.putString("currency", "USD");
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent("Total_Buy_Ads_Revenue_001", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fires only when logAdRevenueROAS flushes its batched total.
     */
    private static void LogTaichiTroasFirebaseAdRevenueEvent(float val) {
        try {
            Bundle params = new Bundle();
            params.putDouble("value", val);
            params.putString("currency", "USD");
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent("Total_Ads_Revenue_001", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 until recordInstallTime has stored a value.
     */
    public static long getInstallTime(Context context) {
        return getTaichiSP(context).getLong(KEY_APP_INSTALL_TIME, 0);
    }

    /**
     * True only when an install time is recorded and less than limitHour hours have passed; for
     * example, 24 gives a window of 86,400,000 ms.
     */
    private boolean isInLimitHours(Context context, int limitHour) {
        long installTime = getInstallTime(context);
        return installTime > 0 && (System.currentTimeMillis() - installTime) < (limitHour*ONE_HOUR);
    }

    /**
     * Lazily caches the first SharedPreferences it opens in a static field, so later context
     * arguments are ignored. A null context falls back to VellaRiaAd.applicationContext.
     */
    private static SharedPreferences getTaichiSP(Context context) {
        if (context == null) {
            context = VellaRiaAd.applicationContext;
        }
        if (taichiSp == null) {
            taichiSp = context.getSharedPreferences("taichi_share_config", Context.MODE_PRIVATE);
        }
        return taichiSp;
    }

    public static boolean getIsUpdateUser() {
        return isUpdateUser;
    }

    public static void setIsUpdateUser(boolean isUpdateUser) {
        AdLogger.isUpdateUser = isUpdateUser;
    }

    /**
     * Returns false only when a non-empty stored date matches today's local yyyyMMdd. Otherwise it
     * stores today's date and returns true, so a second call on the same day returns false. Any
     * exception also returns true, which resets the day.
     */
    private static boolean isNewDay(Context context) {
        try {
            boolean isNewDay = false;
            SharedPreferences spf = getTaichiSP(context);
            String lastDate = spf.getString(KEY_TAICHI_DATE, "");
            // Uses the device's default time zone and locale, so a time zone change can make the
            // day roll over early or late.
            String currentDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
            if (!TextUtils.isEmpty(lastDate) && (lastDate == null || lastDate.equalsIgnoreCase(currentDate))) {
            } else {
                isNewDay = true;
            }
            if (isNewDay) {
                spf.edit().putString(KEY_TAICHI_DATE, currentDate).apply();
            }
            return isNewDay;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Batches tiny per-impression amounts. For example, 0.004 is stored, a second 0.004 makes
     * 0.008 and is stored, and a third makes 0.012, which reaches 0.01, is logged as one event,
     * and resets the cache to 0.
     */
    private static void logAdRevenueROAS(Context context, double revenue) {
        if (context == null)
            return;
        try {
            SharedPreferences sp = getTaichiSP(context);
            SharedPreferences.Editor editor = sp.edit();
            float lastRevenue = sp.getFloat(KEY_TAICHI_TROAS_CACHE, 0);
            // The sum is narrowed to float before being stored, so very small amounts lose
            // precision over many additions.
            float adVal = (float) (lastRevenue + revenue);
            if (adVal >= 0.01) {
                LogTaichiTroasFirebaseAdRevenueEvent(adVal);
                editor.putFloat(KEY_TAICHI_TROAS_CACHE, 0);
            } else {
                editor.putFloat(KEY_TAICHI_TROAS_CACHE, adVal);
            }
            editor.apply();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same batching as logAdRevenueROAS, but with its own cache key and event, and it accepts
     * purchase amounts as well as ad revenue.
     */
    private static void logPurchaseAndAdROAS(Context context, double revenue) {
        if (context == null)
            return;
        try {
            SharedPreferences sp = getTaichiSP(context);
            SharedPreferences.Editor editor = sp.edit();
            float lastRevenue = sp.getFloat(KEY_TAICHI_SUBS_TROAS_CACHE, 0);
            float adVal = (float) (lastRevenue + revenue);
            if (adVal >= 0.01) {
                DebugLog.logD("zzz purchaseAndAds val = " + adVal);
                LogPurchaseTaichiTroasAdRevenueEvent(adVal);
                editor.putFloat(KEY_TAICHI_SUBS_TROAS_CACHE, 0);
            } else {
                editor.putFloat(KEY_TAICHI_SUBS_TROAS_CACHE, adVal);
            }
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tracks today's cumulative ad revenue and fires one event per tier crossed, at most once per
     * tier per day. The event's value is the tier threshold, not the running total.
     */
    public static void logAdRevenueCPAOneDayEvent(Context context, double revenue) {
        if (context == null)
            return;
        try {
            // All five tiers must be present; a shorter array disables the ladder entirely,
            // including the daily total.
            double[] adsLTVThresholds = AdLogger.adsLTVThreshold;
            if (adsLTVThresholds == null || adsLTVThresholds.length < 5) {
                return;
            }
            SharedPreferences sp = getTaichiSP(context);
            SharedPreferences.Editor editor = sp.edit();
            float lastRevenue = sp.getFloat(KEY_TAICHI_TCPA_CACHE, 0);
            int lastLevel = sp.getInt(KEY_TAICHI_ONEDAY_Level, -1);
            // isNewDay writes today's date as a side effect, so it must run exactly once per call,
            // before the total is updated.
            if (isNewDay(context)) {
                lastRevenue = 0;
                lastLevel = -1;
                editor.putInt(KEY_TAICHI_ONEDAY_Level, -1);
            }
            DebugLog.logD("zzz", "lastLevel = " + lastLevel + ", revenue = " + revenue);
            float adVal = (float) (lastRevenue + revenue);
            // The total is saved before the tier check, so revenue keeps accumulating even after
            // the top tier has fired.
            editor.putFloat(KEY_TAICHI_TCPA_CACHE, adVal);
            editor.apply();

            //已经打过最后一点了，不需要再记录了
            if (lastLevel >= 4)
                return;

            String eventName = "";
            int callbackLevel = -1;
            for (int i = 0; i < adsLTVThreshold.length; i++) {
                // A tier fires when it is above the last fired level and this call moved the total
                // from below its threshold to at or above it. For example, with thresholds {0.1,
                // 0.2, 0.3, 0.4, 0.5}, lastLevel 0, a stored 0.15 and revenue 0.2, the total
                // becomes 0.35, tiers 1 and 2 fire, and level 2 is stored.
                if (lastLevel < i && (lastRevenue < adsLTVThreshold[i] && adVal >= adsLTVThreshold[i])) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble("value", adsLTVThreshold[i]);
                    bundle.putString("currency", "USD");

                    switch (i) {
                        case 0:
                            //top 50%
                            eventName = "AdLTV_OneDay_Top50Percent";
                            break;
                        case 1:
                            //top 40%
                            eventName = "AdLTV_OneDay_Top40Percent";
                            break;
                        case 2:
                            //top 30%
                            eventName = "AdLTV_OneDay_Top30Percent";
                            break;
                        case 3:
                            //top 20%
                            eventName = "AdLTV_OneDay_Top20Percent";
                            break;
                        // Index 4 and anything higher map to the top-10% name.
                        default:
                            //top 10%
                            eventName = "AdLTV_OneDay_Top10Percent";
                            break;
                    }
                    DebugLog.logD("zzz", "打点TopXXPercent：" + eventName + ", adVal = " + adVal);
                    FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(eventName, bundle);
                    // Holds the highest tier index fired in this call, since the loop runs upward.
                    callbackLevel = i;

                }
            }
            if (callbackLevel > -1) {
                // Reuses the already applied editor; only the level is written again.
                editor.putInt(KEY_TAICHI_ONEDAY_Level, callbackLevel).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Feeds revenue to three configurable event groups. The non-single adrEvents are checked first
     * in their own try, so a failure there still lets the 24- and 48-hour groups run.
     */
    private static void logAdRevenueForUAC(Context applicationContext, double revenue) {
        if (applicationContext == null)
            return;
        try {
            SharedPreferences sp = getTaichiSP(applicationContext);
            SharedPreferences.Editor editor = sp.edit();
            try {
                ArrayList<AdrConfigBean> adrEvents = AdLogger.adrEvents;
                if (adrEvents != null && !adrEvents.isEmpty()) {
                    for (int i = 0; i < adrEvents.size(); i++) {
                        AdrConfigBean eventData = adrEvents.get(i);
                        // Each non-single entry keeps its own running total under its event name,
                        // so two entries with the same name share one total.
                        float lastVal = sp.getFloat(eventData.getEventName(), 0);
                        float adVal = (float) (lastVal + revenue);
                        //AC30 支持累计触发事件
                        if (!eventData.isSingleEvent()) {
                            // Batch-and-reset per entry: once the entry's total reaches its
                            // threshold, the total is logged as the value and the cache returns to
                            // 0, so the event can fire again.
                            if (adVal >= eventData.getValueThreshold()) {
                                LogAdRevenueEventForUAC(adVal, eventData.getEventName(), eventData.isSingleEvent(), eventData.getTimeLimit());
                                DebugLog.logD("zzz ac30 roi curCache = " + adVal + ", curVal = " + revenue + ", event = " + eventData.getEventName());
                                editor.putFloat(eventData.getEventName(), 0);
                            } else {
                                editor.putFloat(eventData.getEventName(), adVal);
                            }
                            // Applied per entry inside the loop, so each entry's new total is
                            // written even if a later entry throws.
                            editor.apply();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            long installTime = getInstallTime(applicationContext);
            long currentTime = System.currentTimeMillis();

            ArrayList<AdrConfigBean> adr24Events = AdLogger.adr24Events;
            if (adr24Events != null && !adr24Events.isEmpty()) {
               // The time limit, in hours, is taken from the first entry only and applies to the
               // whole list.
               int timeLimit = adr24Events.get(0).getTimeLimit();
                // The elapsed time since install must be positive and below the limit; for a
                // 24-hour limit that means under 86,400,000 ms.
                if ((currentTime - installTime) > 0 && (currentTime - installTime) < (timeLimit * ONE_HOUR)) {
                    //24小时内累计事件
                    DebugLog.logD("zzz adr24hours event...");
                    recordAC25AdrEventLimit(applicationContext, revenue, adr24Events);
                }
            }

            ArrayList<AdrConfigBean> adr48Events = AdLogger.adr48Events;
            if (adr48Events != null && !adr48Events.isEmpty()) {
                int timeLimit = adr48Events.get(0).getTimeLimit();
                if ((currentTime - installTime) > 0 && (currentTime - installTime) < (timeLimit * ONE_HOUR)) {
                    //48小时内累计事件
                    DebugLog.logD("zzz adr48hours event...");
                    recordAC25AdrEventLimit(applicationContext, revenue, adr48Events);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cumulative tier ladder for one windowed list. Tiers are assumed to be in ascending order,
     * and each fires at most once, tracked by the index stored under "last_level_" plus the first
     * entry's name.
     */
    private static void recordAC25AdrEventLimit(Context applicationContext, double revenue, ArrayList<AdrConfigBean> adrEvents) {
        if (applicationContext == null || adrEvents == null || adrEvents.isEmpty())
            return;
        try {
            SharedPreferences sp = getTaichiSP(applicationContext);
            SharedPreferences.Editor editor = sp.edit();
            String key = adrEvents.get(0).getEventName();
            String levelKey = "last_level_" + key;
            int lastLevel = sp.getInt(levelKey, -1);
            // The running total is stored under the first entry's event name and is never reset by
            // day.
            float lastVal = sp.getFloat(key, 0);
            float adVal = (float) (lastVal + revenue);
            DebugLog.logD("zzz","AC25 event lastLevel = " + lastLevel + ", revenue = " + revenue + ", lastVal = " + lastVal);
            // Saved before the level check, so the total keeps growing after the last tier has
            // fired.
            editor.putFloat(key, adVal);
            editor.apply();
            //已经打到最后一层了, 不需要在继续判断
            if (lastLevel >= (adrEvents.size() - 1)) {
                return;
            }
            int updateLevel = -1;
                for (int i = 0; i < adrEvents.size(); i++) {
                    if (lastLevel >= i)
                        continue;
                    AdrConfigBean eventData = adrEvents.get(i);
                    // The same crossing test as the daily ladder, but the logged value is the
                    // running total. For example, with thresholds 0.5, 1 and 2, lastLevel 0, a
                    // stored 0.8 and revenue 0.3, the total becomes 1.1 and only entry 1 fires,
                    // with value 1.1.
                    if (lastVal < eventData.getValueThreshold() && adVal >= eventData.getValueThreshold()) {
                        String eventName = eventData.getEventName();
                        DebugLog.logD("zzz", "打点AC25：" + eventName + ", adVal = " + adVal);
                        LogAdRevenueEventForUAC(adVal, eventName, eventData.isSingleEvent(), eventData.getTimeLimit());
                        updateLevel = i;
                    }
                }
            if (updateLevel > -1) {
                editor.putInt(levelKey, updateLevel).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips empty event names. Every event carries USD as currency, a multi_shots_rate of 1 and
     * the entry's single flag and time limit.
     */
    private static void LogAdRevenueEventForUAC(double revenue, String eventName, boolean singleEvent, int timeLimit) {
        try {
            if (TextUtils.isEmpty(eventName))
                return;
            Bundle bundle = new Bundle();
            bundle.putDouble("value", revenue);
            bundle.putString("currency", "USD");
            bundle.putBoolean("single_event", singleEvent);
            bundle.putFloat("multi_shots_rate", 1f);
            bundle.putInt("time_limit", timeLimit);
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(eventName, bundle);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only when nothing is stored yet, so later calls never move the install time.
     */
    public static void recordInstallTime(Context context) {
        long installTime = getInstallTime(context);
        if (installTime == 0) {
            if (isUpdateUser) {
                // Update users are backdated by one hour.
                getTaichiSP(context).edit().putLong(KEY_APP_INSTALL_TIME, System.currentTimeMillis()-ONE_HOUR).apply();
            } else {
                getTaichiSP(context).edit().putLong(KEY_APP_INSTALL_TIME, System.currentTimeMillis()).apply();
            }
        }
    }


    /**
     * The Firebase and Flurry sends are in separate try blocks, so a failure in one still lets the
     * other go out.
     */
    public static void logEvent(String event, String key, String value) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(key, value);
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(event, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Map<String, String> params = new HashMap<>();
            params.put(key, value);
            FlurryAgent.logEvent(event, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An event with several key/value params, to Firebase and Flurry like logEvent(event, key, value).
     */
    @SafeVarargs
    public static void logEvent(String event, Pair<String, String>... params) {
        try {
            Bundle bundle = new Bundle();
            // A later pair with the same key overwrites an earlier one, both here and in the
            // Flurry map; with no pairs, an empty event is sent.
            for (Pair<String, String> param : params) {
                bundle.putString(param.first, param.second);
            }
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(event, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Map<String, String> map = new HashMap<>();
            for (Pair<String, String> param : params) {
                map.put(param.first, param.second);
            }
            FlurryAgent.logEvent(event, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an event with no params, in the same order as the other overloads: Firebase first,
     * then Flurry.
     */
    public static void logEvent(String event) {
        try {
            Bundle bundle = new Bundle();
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(event, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            FlurryAgent.logEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
