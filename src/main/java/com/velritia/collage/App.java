package com.velritia.collage;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.vellaria.ad.manager.Configuration;
import com.vellaria.ad.manager.VellaRiaAd;
import com.vellaria.ad.util.RetentionHelper;
import com.velritia.collage.config.AdConfigHelper;
import com.velritia.collage.settings.PreferenceHelper;

/**
 * The application: keeps the app-wide instance that the rest of the code uses as its Context and runs
 * the start-up pieces.
 */
public class App extends Application {

    private static App instance;

    /** Shows the purchase and Pro parts of the screens. */
    public static boolean isEnabled = true;

    private static int memoryClass;
    private static boolean tablet;

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    public static boolean isLowMemory() {
        return memoryClass <= 64;
    }

    public static boolean isHighMemory() {
        return memoryClass >= 256;
    }

    public static boolean isTablet() {
        return tablet;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        memoryClass = activityManager.isLowRamDevice() ? 0 : activityManager.getMemoryClass();
        tablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        PreferenceHelper.initialize(this);
        AdConfigHelper adConfig = AdConfigHelper.getInstance();
        adConfig.requestConfig();
        VellaRiaAd.init(new Configuration.Builder(this)
                .setHighInters(adConfig.interstitialAdId, adConfig.splashInterstitialPlacement)
                .setLowInters(adConfig.bidInterstitialId, adConfig.interstitialPlacement)
                .setNoAd(PreferenceHelper.isVip(this))
                .build());
        RetentionHelper.logDayOneEvent(this);
    }
}
