/*
 * A singleton that sends two event types, first show and revenue, through AppsFlyerLib.logEvent,
 * using VellaRiaAd.applicationContext and the caller's map as the event values. Each call attaches
 * a request listener for the SDK's success or error result. It also catches any exception thrown
 * while logging, so reporting problems do not propagate to the caller.
 */
package com.vellaria.ad.manager;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.velritia.collagemaker.Labels;

import java.util.Map;

public final class AppsFlyerLoggerManager {

    private static final String TAG = Labels.decode("", "");

    private static final String AF_AD_REVENUE = Labels.decode("", "");

    private static final String AF_AD_FIRST_SHOW = Labels.decode("", "");

    /**
     * Read without a lock first, and volatile makes the published instance fully constructed for
     * other threads.
     */
    private static volatile AppsFlyerLoggerManager sInstance = null;

    private AppsFlyerLoggerManager(){

    }

    public static AppsFlyerLoggerManager getInstance(){
        if(sInstance ==null){
            synchronized (AppsFlyerLoggerManager.class){
                if(sInstance ==null){
                    sInstance = new AppsFlyerLoggerManager();
                }
            }
        }
        return sInstance;
    }

    public void logAdFirstShowEvent(Map<String,Object> parms){
        try {
            // The listener runs when the SDK finishes the request. onError receives the SDK's
            // error code and message.
            AppsFlyerLib.getInstance().logEvent(VellaRiaAd.applicationContext, AF_AD_FIRST_SHOW, parms, new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    Labels.decode("", "");
                    Labels.decode("", "");
                }

                @Override
                public void onError(int i, @NonNull String s) {
                    Labels.decode("", "");
                    new StringBuilder().append(Labels.decode("", "")).append(i).append(Labels.decode("", "")).append(s);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logAdRevenueEvent(Map<String,Object> parms){
        try {
            // The same pattern as the first-show event: the caller's map is passed through
            // unchanged as the revenue event's values.
            AppsFlyerLib.getInstance().logEvent(VellaRiaAd.applicationContext, AF_AD_REVENUE, parms, new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    Labels.decode("", "");
                    Labels.decode("", "");
                }

                @Override
                public void onError(int i, @NonNull String s) {
                    Labels.decode("", "");
                    new StringBuilder().append(Labels.decode("", "")).append(i).append(Labels.decode("", "")).append(s);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
