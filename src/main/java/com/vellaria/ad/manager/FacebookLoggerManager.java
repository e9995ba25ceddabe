/*
 * Reports ad revenue to the Facebook App Events SDK through a lazily created singleton. The
 * AppEventsLogger is created only once the Facebook SDK is initialized, and isFbLoggerReady tries
 * again on each logging call until that succeeds. logRevenueEvent converts micros to currency
 * units, logs a purchase when the VellaRiaAd setting asks for it, and then logs a custom event
 * carrying the currency code and the caller's value.
 */
package com.vellaria.ad.manager;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdValue;
import com.vellaria.ad.util.DebugLog;
import com.velritia.collagemaker.Labels;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * FaceBook logger manager
 */
public final class FacebookLoggerManager {

    private static final String TAG = Labels.get("", "");

    /**
     * volatile, together with the double-checked lock in getInstance, lets other threads see a
     * fully constructed instance.
     */
    private static volatile FacebookLoggerManager sInstance = null;

    private FacebookLoggerManager() {
        // The logger may stay null here when the SDK is not initialized yet; isFbLoggerReady
        // retries later.
        initLogger();
    }

    public static FacebookLoggerManager getInstance() {
        if (sInstance == null) {
            synchronized (FacebookLoggerManager.class) {
                if (sInstance == null) {
                    sInstance = new FacebookLoggerManager();
                }
            }
        }
        return sInstance;
    }

    private AppEventsLogger logger;

    private void initLogger() {
        if (!FacebookSdk.isInitialized()) {
            return;
        }
        logger = AppEventsLogger.newLogger(VellaRiaAd.applicationContext);
    }

    /**
     * Returns false while the SDK is uninitialized, and otherwise makes one attempt per call to
     * create a missing logger.
     */
    private boolean isFbLoggerReady() {
        if (!FacebookSdk.isInitialized()) {
            return false;
        }
        if (logger == null) {
            initLogger();
            if (logger == null) {
                return false;
            }
        }
        return true;
    }


    public void logRevenueEvent(AdValue revenue, String eventValue) {
        try {
            if (!isFbLoggerReady()) {
                return;
            }
            if (VellaRiaAd.isNeedLogFbPurchaseAd()) {
                // Converts micros to units: for example, 1,500,000 micros becomes 1.5.
                BigDecimal fbBigDecimal = BigDecimal.valueOf(revenue.getValueMicros() / 1000000.0);
                // An unrecognized currency code makes Currency.getInstance throw, which the catch
                // below handles, so the custom event is also skipped.
                Currency currency = Currency.getInstance(revenue.getCurrencyCode());
                logger.logPurchase(fbBigDecimal, currency);
            }

            Bundle params = new Bundle();
            params.putString(Labels.get("", ""), revenue.getCurrencyCode());
            params.putString(Labels.get("", ""), eventValue);
            logger.logEvent(Labels.get("", ""), revenue.getValueMicros() / 1000000.0, params);

            DebugLog.logD(TAG, Labels.get("", "") + eventValue + Labels.get("", "") + revenue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
