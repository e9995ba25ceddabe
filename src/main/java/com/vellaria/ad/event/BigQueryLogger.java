package com.vellaria.ad.event;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.vellaria.ad.manager.VellaRiaAd;

/**
 * Reports one row per ad lifecycle or revenue event (show begin/end, click, reward, revenue) as an
 * analytics event, from which the BigQuery export builds the ad tables: the event name, the ad type,
 * the value (revenue or reward), a remark and the extension string of AdBaseEvent.
 */
public final class BigQueryLogger {

    private static final String PARAM_AD_TYPE = "ad_type";
    private static final String PARAM_VALUE = "value";
    private static final String PARAM_REMARK = "remark";
    private static final String PARAM_EXTENSION = "extension";

    private static volatile BigQueryLogger sInstance;

    private BigQueryLogger() {
    }

    public static BigQueryLogger getInstance() {
        if (sInstance == null) {
            synchronized (BigQueryLogger.class) {
                if (sInstance == null) {
                    sInstance = new BigQueryLogger();
                }
            }
        }
        return sInstance;
    }

    public void logEvent(String event, String adType, String value, String remark, String extension) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(PARAM_AD_TYPE, adType);
            bundle.putString(PARAM_VALUE, value);
            bundle.putString(PARAM_REMARK, remark);
            bundle.putString(PARAM_EXTENSION, extension);
            FirebaseAnalytics.getInstance(VellaRiaAd.applicationContext).logEvent(event, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
