/*
 * Persists ad-related flags, a running ad revenue total and two group strings in a private
 * SharedPreferences file obtained from VellaRiaAd.applicationContext, so that context must be set
 * before any call. The first-show flag, revenue total and has-logged flag are read once and then
 * kept in static fields. The group strings are read from storage on every call.
 */
package com.vellaria.ad.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.velritia.collagemaker.Labels;

public class AdStatusHelper {

    private static final String SP_NAME = Labels.decode("", "");

    private static final String KEY_FIRST_SHOW_AD = Labels.decode("", "");

    private static final String KEY_AD_LTV = Labels.decode("", "");

    private static final String KEY_HAS_LOG_AD_LTV = Labels.decode("", "");

    private static final String KEY_LTV_THRESHOLD_GROUP = Labels.decode("", "");

    private static final String KEY_APP_OPEN_BASE_GROUP = Labels.decode("", "");

    /**
     * A null value means the flag has not yet been loaded. After the first read or write, the
     * cached value is used.
     */
    private static Boolean isFirstShowAd = null;

    private static Float adLtv = null;

    private static Boolean hasLogAdLtv = null;

    private static SharedPreferences getSharedPreferences(){
        return VellaRiaAd.applicationContext.getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(){
        return getSharedPreferences().edit();
    }

    public static boolean isFirstShowAd(){
        if(isFirstShowAd==null){
            isFirstShowAd = getSharedPreferences().getBoolean(KEY_FIRST_SHOW_AD,true);
        }
        return isFirstShowAd;
    }

    /**
     * Writes only while the stored flag is still true and then caches false, so repeat calls do no
     * disk work.
     */
    public static void recordFirstShowAd(){
        if(isFirstShowAd()){
            getEditor().putBoolean(KEY_FIRST_SHOW_AD,false).apply();
        }
        isFirstShowAd = false;
    }

    public static float getAdLtv(){
        if(adLtv==null){
            adLtv = getSharedPreferences().getFloat(KEY_AD_LTV,0f);
        }
        return adLtv;
    }

    /**
     * Adds the revenue to the running total: 0.5 stored plus 0.25 gives 0.75. apply writes
     * asynchronously, while the cache updates at once.
     */
    public static void recordAdLtv(float revenue){
        float newAdLtv = getAdLtv() + revenue;
        getEditor().putFloat(KEY_AD_LTV,newAdLtv).apply();
        adLtv = newAdLtv;
    }

    public static boolean hasLogAdLtvEvent(){
        if(hasLogAdLtv==null){
            hasLogAdLtv = getSharedPreferences().getBoolean(KEY_HAS_LOG_AD_LTV,false);
        }
        return hasLogAdLtv;
    }

    public static void recordHasLogAdLtv(){
        if(!hasLogAdLtvEvent()){
            getEditor().putBoolean(KEY_HAS_LOG_AD_LTV,true).apply();
        }
        hasLogAdLtv = true;
    }

    /**
     * Returns an empty string when no group has been recorded.
     */
    public static String getLtvThresholdGroup(){
        return getSharedPreferences().getString(KEY_LTV_THRESHOLD_GROUP,"");
    }

    public static void recordLtvThresholdGroup(String group){
        getEditor().putString(KEY_LTV_THRESHOLD_GROUP,group).apply();
    }

    public static String getAppOpenBaseGroup(){
        return getSharedPreferences().getString(KEY_APP_OPEN_BASE_GROUP,"");
    }

    public static void recordAppOpenBaseGroup(String group){
        getEditor().putString(KEY_APP_OPEN_BASE_GROUP,group).apply();
    }

}
