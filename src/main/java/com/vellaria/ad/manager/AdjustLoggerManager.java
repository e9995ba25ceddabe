/*
 * A lazily created singleton that holds TokenOptions supplying the tokens for first-show and
 * revenue events, stored on the instance through setTokens. getInstance uses double-checked
 * locking on a volatile field, so concurrent first calls share one instance.
 */
package com.vellaria.ad.manager;

import com.velritia.collagemaker.Labels;

import java.util.Map;

public class AdjustLoggerManager {
    private static final String TAG = Labels.decode("", "");
    private static final String AD_REVENUE =  Labels.decode("", "");
    private static final String AD_FIRST_SHOW =  Labels.decode("", "");
    /**
     * volatile makes the instance fully constructed before other threads see the non-null
     * reference in the unsynchronized check.
     */
    private static volatile AdjustLoggerManager sInstance = null;
    private TokenOptions tokenOptions;

    private AdjustLoggerManager(){

    }

    public static AdjustLoggerManager getInstance(){
        if(sInstance ==null){
            synchronized (AdjustLoggerManager.class){
                if(sInstance ==null){
                    sInstance = new AdjustLoggerManager();
                }
            }
        }
        return sInstance;
    }

    public void logAdFirstShowEvent(Map<String,String> parms){
    }

    public void logAdRevenueEvent(double revenue,String unit,Map<String,String> parms){
    }


    public void setTokens(TokenOptions tokens){
        this.tokenOptions = tokens;
    }

    /**
     * Supplies one token per event type.
     */
    public interface TokenOptions{
        String getAdFirstShowToken();
        String getAdRevenueToken();
    }
}
