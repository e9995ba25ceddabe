package com.velritia.collage;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.vellaria.ad.manager.Configuration;
import com.vellaria.ad.manager.VellaRiaAd;
import com.vellaria.ad.util.RetentionHelper;
import com.library.localpush.PushConfig;
import com.velritia.collage.config.AdConfigHelper;
import com.velritia.collage.receiver.ScreenBroadcastReceiver;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.main.MainActivity;
import com.velritia.collage.work.LocalPushWorker;
import com.velritia.collagemaker.R;

/**
 * The application: keeps the app-wide instance that the rest of the code uses as its Context and runs
 * the start-up pieces.
 */
public class App extends Application implements androidx.work.Configuration.Provider {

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

    /** WorkManager starts from this on its first use: no start-up provider is merged into the manifest. */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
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
        // Local push: the notification opens the home screen; the reminder worker, and the push job
        // at each screen-on.
        PushConfig.init(this, MainActivity.class, getString(R.string.app_name), R.mipmap.ic_launcher, R.mipmap.ic_launcher);
        LocalPushWorker.schedule(this);
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(new ScreenBroadcastReceiver(), screenFilter);
    }
}
