package com.vellaria.ad.manager;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import app.rxutils.bus.RxBus;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.vellaria.ad.event.AdInitEvent;
import com.vellaria.ad.model.AdConfigModel;
import com.vellaria.ad.model.AdSlotModel;
import com.vellaria.ad.model.InterstitialAdModel;
import com.vellaria.ad.util.RateLimiter;
import com.vellaria.ad.util.RateLimiterMultiMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 广告配置
 */

public final class VellaRiaAd {
    /**
     * This is null until init runs, and ad loads use it.
     */
    public static Context applicationContext;

    /**
     * 广告标识
     */
    static String debugSlotAd;

    static String sAppOpenAdName;
    static String sLowIntersName;
    static String sHighIntersName;
    static String sLowRewardName;
    static String sHighRewardName;
    static String sRewardIntersName;
    static String sAppOpenAdId;
    static String sLowIntersId;
    static String sHighIntersId;
    static String sLowRewardId;
    static String sHighRewardId;
    static String sRewardIntersId;

    // The ad units below are not part of the Configuration: nothing sets them, so these kinds (the
    // static and collapsible banners, the extra low interstitial, the rewarded high interstitial, the
    // old AdMob / Facebook interstitial and the multi-mode native ads) request nothing.
    static String sBannerAdId;
    static String sBannerAdName;
    static String sCollapsibleBannerAdId;
    static String sCollapsibleBannerAdName;
    static String sExtraLowIntersId;
    static String sExtraLowIntersName;
    static String sHighRewardIntersId;
    static String sHighRewardIntersName;
    static String sFbInterstitialId;
    static String sMobInterstitialId;
    /**
     * Empty rather than null: a native view reads them while it is built.
     */
    static String sHighNativeId = "";
    static String sHighNativeName = "";
    static String sLowNativeId = "";
    static String sLowNativeName = "";

    /**
     * The collapsible banner is reloaded only when this allows; without one it is kept.
     */
    static RateLimiter<String> sCollapsibleBannerRateLimiter;

    /**
     * The template of the multi-mode native ads' limiters: a loaded native ad stays valid for a
     * minute, and is refreshed only after 10 seconds on screen.
     */
    public static RateLimiterMultiMode<String> sNativeRateLimiterMulti = new RateLimiterMultiMode<>(10, 60, TimeUnit.SECONDS);

    /**
     * Whether ad revenue is also logged to Facebook as a purchase; it is not.
     */
    static boolean needLogFbPurchaseAd = false;

    public static String sAdmobTestId;
    /**
     * This is the default limiter until init replaces it with the configured one.
     */
    static RateLimiter<String> sRateLimiter = Configuration.DEFAULT_RATE_LIMITER;

    static boolean isBlockAds = false;

    static Map<String, AdSlotModel> slotConfig = new HashMap<>();

    /**
     * admob sdk是否初始化完成
     */
    static boolean hasInit = false;

    private VellaRiaAd() {
    }


    public static boolean hasRemoteConfig() {
        // This is true only after setSlotConfig has stored at least one slot.
        return slotConfig != null && !slotConfig.isEmpty();
    }

    /**
     * Initializes the ad SDK from the given configuration.
     */
    public static void init(Configuration configuration) {
        try {
            // The application context is kept rather than the caller's, so no Activity is held by
            // this static field.
            applicationContext = configuration.getContext().getApplicationContext();

            sAppOpenAdId = configuration.getAppOpenAdId();
            sLowIntersId = configuration.getLowIntersId();
            sHighIntersId = configuration.getHighIntersId();
            sLowRewardId = configuration.getLowRewardId();
            sHighRewardId = configuration.getHighRewardId();
            sRewardIntersId = configuration.getRewardIntersId();


            sAppOpenAdName = configuration.getAppOpenAdName();
            sLowIntersName = configuration.getLowIntersName();
            sHighIntersName = configuration.getHighIntersName();
            sLowRewardName = configuration.getLowRewardName();
            sHighRewardName = configuration.getHighRewardName();
            sRewardIntersName = configuration.getRewardIntersName();

            isBlockAds = configuration.isNoAd();
            sRateLimiter = configuration.getRateLimiter();

            //init remote config when   init ad
            AdConfigModel adConfigModel = configuration.getAdRemoteConfig();
            // The remote config is optional. When present, its interstitial ids override those
            // just read from the configuration.
            if (adConfigModel != null) {
                setSlotConfig(adConfigModel.adSlots);
                //设置预加载广告位
                setInterstitialId(adConfigModel.interstitialAdModel);
            }

            //init admob
            initAdmob();

            //init firebase
            FirebaseAdManager.getInstance().fetchConfig();

            //delay logging install time
            new Handler().postDelayed(() -> {
                if (applicationContext != null) AdLogger.recordInstallTime(applicationContext);
            }, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void initAdmob() {
        MobileAds.initialize(applicationContext, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // This is set only from the completion callback, then AdmobInit is posted on
                // RxBus.
                hasInit = true;
                RxBus.getInstance().post(AdInitEvent.getEvent("AdmobInit"));
            }
        });
    }

    public static boolean isBlockAds() {
        return isBlockAds;
    }

    public static boolean isHasInit() {
        return hasInit;
    }

    /**
     * The context the shared banner views are built with, so that one banner can outlive the screen
     * that first showed it: the application context (null before init).
     */
    public static Context getCacheContext() {
        return applicationContext;
    }

    public static String getNativeHighId() {
        return sHighNativeId;
    }

    public static String getNativeLowId() {
        return sLowNativeId;
    }

    /**
     * The extra low (guarantee) interstitial is on when it has an ad unit.
     */
    public static boolean isEnableExtraLowInters() {
        return !TextUtils.isEmpty(sExtraLowIntersId);
    }

    public static boolean isNeedLogFbPurchaseAd() {
        return needLogFbPurchaseAd;
    }

    public static void setBlockAds(boolean blockAds) {
        isBlockAds = blockAds;
    }

    public static void setDebugSlotAd(String slotAd) {
        debugSlotAd = slotAd;
    }

    /**
     * 设置插页式广告ID，用于预加载
     */
    public static void setInterstitialId(InterstitialAdModel interstitialAdModel) {
        if (interstitialAdModel == null) return;

        // The bid id replaces sLowIntersId and the low id replaces sHighIntersId, each only when
        // non-empty.
        if (!TextUtils.isEmpty(interstitialAdModel.bidAdId)) {
            sLowIntersId = interstitialAdModel.bidAdId;
        }
        if (!TextUtils.isEmpty(interstitialAdModel.lowAdId)) {
            sHighIntersId = interstitialAdModel.lowAdId;
        }
    }

    /**
     * 远程配置 广告 id
     */
    public static void setSlotConfig(List<AdSlotModel> slotAds) {
        // A null list keeps the previous slots.
        if (slotAds == null) return;
        // Old slots are cleared first so slots missing from the new list disappear. With a
        // duplicate id, the last entry stays in the map, but updateAd runs for each entry.
        slotConfig.clear();
        for (AdSlotModel ad : slotAds) {
            slotConfig.put(ad.id, ad);
            NativeAdManager.getInstance(ad.id, ad.adIds.admobId, ad.adIds.fbId).updateAd(ad);
        }
    }

    /**
     * 同步远程配置
     */
    public static void updateAdConfig(AdConfigModel configModel) {
        if (configModel == null) return;

        //设置预加载广告位
        setInterstitialId(configModel.interstitialAdModel);
        //保存广告的远程配置
        setSlotConfig(configModel.adSlots);
    }
}
