/*
 * Tracks ad revenue per user and logs a custom value event once the remotely configured rules are
 * met. RemoteConfig reads integer settings from FirebaseAdManager and turns two JSON strings into
 * per-country maps. parseJson must run before the threshold and base lookups, which return -1
 * until their map is loaded. recordAdLtv filters incoming revenue by value and currency, hands it
 * to AdStatusHelper, then calls checkLogAdLtvEvent, which compares the stored revenue with the
 * country threshold during the first days after install.
 */
package com.vellaria.ad.util;

import android.text.TextUtils;
import android.util.Pair;

import androidx.core.util.ObjectsCompat;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.vellaria.ad.manager.AdLogger;
import com.vellaria.ad.manager.AdStatusHelper;
import com.vellaria.ad.manager.FirebaseAdManager;
import com.vellaria.ad.manager.VellaRiaAd;
import com.velritia.collagemaker.Labels;

import java.util.Map;

public class CustomUserValueUtils {

    private static final String TAG = Labels.decode("", "");

    /**
     * Stands in for the device country when DeviceUtils returns an empty code, so the threshold
     * lookup still has a key.
     */
    public static final String OTHER_COUNTRY = Labels.decode("", "");

    /**
     * Only read and written through isNeedLog and setNeedLog in this class.
     */
    private static boolean needLog = false;
    /**
     * Static, so it lasts for the process: the threshold-failure event is sent at most once per
     * process, however often revenue is recorded.
     */
    private static boolean hasSentFail = false;

    public static class CustomEvent {
        public static final String CUSTOM_USER_VALUE = Labels.decode("", "");

        public static final String CUSTOM_AD_REVENUE_01 = Labels.decode("", "");

        public static final String CUSTOM_AD_REVENUE_10 = Labels.decode("", "");
    }
    public static class Params {
        public static final String VALUE = Labels.decode("", "");
        public static final String TYPE = Labels.decode("", "");

        public static final String LOG_METHOD = Labels.decode("", "");

        public static final String SCALE_RATIO = Labels.decode("", "");

        public static final String CURRENCY = Labels.decode("", "");
    }

    public static class TypeValue {
        public static final String AD_SHOW = Labels.decode("", "");

        public static final String HIGH_AD_SHOW = Labels.decode("", "");

        public static final String LONG_TIME_VALUE = Labels.decode("", "");

        public static final String PURCHASE = Labels.decode("", "");

        public static final String SUBSCRIBE = Labels.decode("", "");

        public static final String TRIAL = Labels.decode("", "");

        public static final String APP_OPEN = Labels.decode("", "");
    }

    public static class LogMethodValue {
        public static final String ONE_TIME = Labels.decode("", "");

        public static final String EVERY_TIME = Labels.decode("", "");
    }

    public static class RemoteConfig {

        public static final String KEY_LTV_DAY = Labels.decode("", "");

        public static final String KEY_LTV_THRESHOLD = Labels.decode("", "");

        public static final String KEY_LTV_RATIO = Labels.decode("", "");


        public static final String KEY_AD_RATIO = Labels.decode("", "");

        public static final String KEY_HIGH_AD_RATIO = Labels.decode("", "");

        public static final String KEY_PURCHASE_RATIO = Labels.decode("", "");

        public static final String KEY_SUBSCRIBE_RATIO = Labels.decode("", "");

        public static final String KEY_TRIAL_RATIO = Labels.decode("", "");


        public static final String KEY_APP_OPEN_DAY = Labels.decode("", "");

        public static final String KEY_APP_OPEN_BASE = Labels.decode("", "");

        /**
         * Stays null until parseLtvThresholdJson parses a non-empty string; keys are compared
         * case-insensitively by getLtvThreshold.
         */
        private static Map<String, Double> ltvGroup = null;

        private static Map<String, Double> appOpenBaseGroup = null;

        /**
         * The long from remote config is cast to int, and 1 is passed as the default to getLong.
         */
        public static int getAdRatio() {
            return (int) FirebaseAdManager.getInstance().getLong(KEY_AD_RATIO, 1);
        }

        /**
         * Returns -1 while the map is unloaded or the country is empty. Otherwise an exact
         * case-insensitive country match returns at once, and an entry under the fallback key
         * replaces 0.08. For example, with {"us":0.1, fallback:0.05}, "US" gives 0.1, "FR" gives
         * 0.05, and an empty map gives 0.08.
         */
        public static double getAppOpenBase(String country) {
            if (appOpenBaseGroup == null || TextUtils.isEmpty(country)) {
                return -1;
            }
            country = country.toUpperCase();
            double base = 0.08; // used when neither the country nor the fallback key is present
            for (Map.Entry<String, Double> e : appOpenBaseGroup.entrySet()) {
                String key = e.getKey().toUpperCase();
                if (ObjectsCompat.equals(key, country)) {
                    return e.getValue();
                }
                if (ObjectsCompat.equals(key, Labels.decode("", ""))) {
                    base = e.getValue();
                }
            }
            return base;
        }

        public static int getAppOpenDay() {
            return (int) FirebaseAdManager.getInstance().getLong(KEY_APP_OPEN_DAY, 2);
        }

        public static int getHighAdRatio() {
            return (int) FirebaseAdManager.getInstance().getLong(KEY_HIGH_AD_RATIO, 1000);
        }

        public static int getLtvDay() {
            return (int) FirebaseAdManager.getInstance().getLong(KEY_LTV_DAY, 7);
        }

        public static int getLtvRatio() {
            return (int) FirebaseAdManager.getInstance().getLong(KEY_LTV_RATIO, 1000);
        }

        /**
         * Same lookup as getAppOpenBase with a default of 0.2. The -1 result for an unloaded map
         * makes checkLogAdLtvEvent treat the threshold as missing.
         */
        public static double getLtvThreshold(String country) {
            if (ltvGroup == null || TextUtils.isEmpty(country)) {
                return -1;
            }
            country = country.toUpperCase();
            double base = 0.2; // used when neither the country nor the fallback key is present
            for (Map.Entry<String, Double> e : ltvGroup.entrySet()) {
                String key = e.getKey().toUpperCase();
                if (ObjectsCompat.equals(key, country)) {
                    return e.getValue();
                }
                if (ObjectsCompat.equals(key, Labels.decode("", ""))) {
                    base = e.getValue();
                }
            }
            return base;
        }

        public static int getPurchaseRatio() {
            return (int) FirebaseAdManager.getInstance().getLong(KEY_PURCHASE_RATIO, 1000);
        }

        public static int getSubscribeRatio() {
            return (int) FirebaseAdManager.getInstance().getLong(KEY_SUBSCRIBE_RATIO, 1000);
        }

        public static int getTrialRatio() {
            return (int) FirebaseAdManager.getInstance().getLong(KEY_TRIAL_RATIO, 100);
        }

        /**
         * Reads the remote string and, on update, stores it through AdStatusHelper before the
         * emptiness check, so an empty remote value is stored too. An empty remote value falls
         * back to the stored copy. If both are empty, or the JSON is malformed and the exception
         * is caught, the previous map is kept.
         */
        public static void parseAppOpenBaseJson(boolean isUpdate) {
            try {
                String json = FirebaseAdManager.getInstance().getString(KEY_APP_OPEN_BASE, "");
                if (isUpdate) {
                    AdStatusHelper.recordAppOpenBaseGroup(json);
                }
                if (TextUtils.isEmpty(json)) {
                    json = AdStatusHelper.getAppOpenBaseGroup();
                }
                if (TextUtils.isEmpty(json)) {
                    return;
                }
                DebugLog.logD(Labels.decode("", ""), Labels.decode("", "") + json);
                appOpenBaseGroup = new Gson().fromJson(json, new TypeToken<Map<String, Double>>(){}.getType());
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        /**
         * Refreshes both per-country maps; the two parses share no state, so their order does not
         * matter.
         */
        public static void parseJson(boolean isUpdate) {
            parseLtvThresholdJson(isUpdate);
            parseAppOpenBaseJson(isUpdate);
        }

        /**
         * Same flow as parseAppOpenBaseJson, applied to the LTV threshold key and its stored copy.
         */
        public static void parseLtvThresholdJson(boolean isUpdate) {
            try {
                String ltvJson = FirebaseAdManager.getInstance().getString(KEY_LTV_THRESHOLD, "");
                if (isUpdate) {
                    AdStatusHelper.recordLtvThresholdGroup(ltvJson);
                }
                if (TextUtils.isEmpty(ltvJson)) {
                    ltvJson = AdStatusHelper.getLtvThresholdGroup();
                }
                if (TextUtils.isEmpty(ltvJson)) {
                    return;
                }
                DebugLog.logD(Labels.decode("", ""), Labels.decode("", "") + ltvJson);
                ltvGroup = new Gson().fromJson(ltvJson, new TypeToken<Map<String, Double>>(){}.getType());
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    public static void checkLogAdLtvEvent() {
        // Once AdStatusHelper records that the event was logged, every later call returns here, so
        // the event is sent at most once per install state.
        if (AdStatusHelper.hasLogAdLtvEvent()) {
            return;
        }

        String country = DeviceUtils.getDeviceCountryCode(VellaRiaAd.applicationContext);
        if (TextUtils.isEmpty(country)) {
            country = OTHER_COUNTRY;
        }
        // A threshold of -1 (map not loaded) or a configured value of 0 or below counts as
        // missing.
        double ltvThreshold = RemoteConfig.getLtvThreshold(country.toUpperCase());
        if (ltvThreshold <= 0) {
            // Sends the failure event only on the first miss, then returns without logging
            // revenue.
            if (!hasSentFail) {
                hasSentFail = true;
                AdLogger.logEvent(Labels.decode("", ""),
                        Labels.decode("", ""),
                        Labels.decode("", ""));
            }
            return;
        }

        int laySize = RemoteConfig.getLtvDay();
        int ratio = RemoteConfig.getLtvRatio();
        // installDay counts whole days from install to now, as computed by TimeUtils.diffDays.
        int installDay = TimeUtils.diffDays(AdLogger.getInstallTime(VellaRiaAd.applicationContext), System.currentTimeMillis());
        float ltv = AdStatusHelper.getAdLtv();

        // With the default ltvDay of 7, days 0 through 6 qualify. The stored revenue must also
        // reach the threshold, e.g. 0.25 >= 0.2.
        if (installDay < laySize && ltv >= ltvThreshold) {
            // The value is scaled by ratio, e.g. 0.25 * 1000 gives "250.0". The ratio and
            // threshold are sent alongside it so the scale can be undone.
            Pair<String, String> valueParam = new Pair<>(Labels.decode("", ""), String.valueOf(ltv * ratio));
            Pair<String, String> typeParam = new Pair<>(Labels.decode("", ""), Labels.decode("", ""));
            Pair<String, String> scaleRatio = new Pair<>(Labels.decode("", ""), String.valueOf(ratio));
            Pair<String, String> country1 = new Pair<>(Labels.decode("", ""), country.toUpperCase());
            Pair<String, String> rate2 = new Pair<>(Labels.decode("", ""), String.valueOf(ltvThreshold));
            AdLogger.logEvent(Labels.decode("", ""), valueParam, typeParam, scaleRatio, country1, rate2);
            // Recorded only after a successful log, so a failed threshold check lets later calls
            // try again.
            AdStatusHelper.recordHasLogAdLtv();
        }
    }

    public static boolean isNeedLog() {
        return needLog;
    }

    public static void recordAdLtv(double value, String currency) {
        // Ignores zero, negative, or currency-less revenue.
        if (value <= 0 || TextUtils.isEmpty(currency)) {
            return;
        }
        currency = currency.toUpperCase();
        // Only one currency is accepted, compared after upper-casing, so "usd" and "USD" are
        // treated the same. All other currencies are dropped, not converted.
        if (!ObjectsCompat.equals(currency, Labels.decode("", ""))) {
            return;
        }
        // The revenue is narrowed to float before storing, then the threshold is re-checked with
        // the updated total.
        AdStatusHelper.recordAdLtv((float) value);
        checkLogAdLtvEvent();
    }

    public static void setNeedLog(boolean needLog) {
        CustomUserValueUtils.needLog = needLog;
    }

}
