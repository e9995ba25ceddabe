/*
 * Keeps one cached app open ad from the Google Mobile Ads SDK, loads it on demand and shows it on
 * a given activity. fetchAppOpenAd starts a load only after SDK init, when ads are not blocked, an
 * ad unit id is set and no load is pending or ad cached. The load callback stores the ad, attaches
 * the full-screen and paid-event callbacks and notifies every registered InterstitialAdCallback.
 * After an ad is dismissed or fails to show, the cache is cleared and a new load is posted 200 ms
 * later. A fetch made before init is remembered and replayed once when an AdInitEvent arrives on
 * the RxBus.
 */
package com.vellaria.ad.manager;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.rxutils.SchedulerTransformers;
import app.rxutils.bus.RxBus;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.vellaria.ad.event.AdInitEvent;
import com.vellaria.ad.event.BigQueryLogger;
import com.vellaria.ad.util.DebugLog;

import io.reactivex.disposables.Disposable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads and shows app open ads.
 */
public final class AppOpenAdManager {
    private final static String TAG = "CCCBid";

    /**
     * True from a successful AppOpenAd.load call until either load callback runs; it keeps a
     * second load from starting while one is pending.
     */
    private boolean isRequesting = false;
    /**
     * Set on load and cleared on show, dismissal or failure; together with isRequesting it decides
     * whether a fetch may start a new load.
     */
    private boolean hasAdToShow = false;
    /**
     * Set when a fetch arrives before SDK init, and consumed once by the AdInitEvent handler.
     */
    private boolean hasManualRequest = false;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile AppOpenAdManager sInstance;
    /**
     * Copy-on-write, so each notification loop walks a snapshot and a listener may add or remove
     * itself during a callback without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<InterstitialAdCallback> callbacks;
    private AppOpenAd appOpenAd;
    private AppOpenAd.AppOpenAdLoadCallback adLoadCallback;
    /**
     * Built in initAd after adLoadCallback, but read only inside onAdLoaded, so it is always
     * assigned before any loaded ad gets it.
     */
    private FullScreenContentCallback adActionCallback;
    private Disposable initDisposable;
    /**
     * Label passed to showAppOpenAd and attached to each logged event of that display; reset on
     * dismissal or show failure.
     */
    private String showEntrance = null;

    private AppOpenAdManager() {
        initAd();
    }

    /**
     * Double-checked locking: the unsynchronized check avoids locking once the instance exists,
     * the inner check stops two threads from both constructing it.
     */
    public static AppOpenAdManager getInstance() {
        if (sInstance == null) {
            synchronized (AppOpenAdManager.class) {
                if (sInstance == null) {
                    sInstance = new AppOpenAdManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Builds both SDK callbacks and subscribes to the init event; runs once, from the constructor.
     */
    private void initAd() {
        callbacks = new CopyOnWriteArrayList<>();
        adLoadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // Clearing all three fields lets the next fetchAppOpenAd pass its gate and retry.
                isRequesting = false;
                hasAdToShow = false;
                appOpenAd = null;
                DebugLog.logD(TAG, "AppOpenAd onAdFailedToLoad:" + loadAdError.getMessage());
                try {
                    AdLogger.logLoadFailEvent("AppOpen", VellaRiaAd.sAppOpenAdName
                            , VellaRiaAd.sAppOpenAdId, loadAdError.getCode());
                    if (callbacks != null) {
                        for (InterstitialAdCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onInterstitialAdFailed();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdLoaded(@NonNull AppOpenAd ad) {
                super.onAdLoaded(ad);
                isRequesting = false;
                hasAdToShow = true;
                try {
                    appOpenAd = ad;
                    DebugLog.logV(TAG, "AppOpenAd onAdLoaded:" + ad.getAdUnitId());
                    AdLogger.logLoadSucEvent(ad.getResponseInfo(), "AppOpen"
                            , VellaRiaAd.sAppOpenAdName, VellaRiaAd.sAppOpenAdId);
                    // Attached right after load so show, click and dismiss events of this ad reach
                    // adActionCallback.
                    ad.setFullScreenContentCallback(adActionCallback);
                    ad.setOnPaidEventListener(new OnPaidEventListener() {
                        @Override
                        public void onPaidEvent(@NonNull AdValue adValue) {
                            try {
                                AdLogger.logRevenueEvent(ad.getResponseInfo(), "AppOpen"
                                        , VellaRiaAd.sAppOpenAdName, VellaRiaAd.sAppOpenAdId, adValue);
                                AdLogger.logAdPaidEvent(adValue, ad.getResponseInfo().getMediationAdapterClassName());
                                AdLogger.loadPurchaseAdPaidEvent(adValue, 0.00);
                                // The row is written only while appOpenAd is still set, because
                                // logBigQueryEvent returns early when it is null.
                                logBigQueryEvent("AdRevenue", showEntrance, adValue, "广告收益");
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Separate try block so listeners are still told of the load even when logging or
                // listener setup above throws.
                try {
                    if (callbacks != null) {
                        for (InterstitialAdCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onInterstitialAdLoaded();
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        adActionCallback = new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                try {
                    AdLogger.logClickEvent(appOpenAd.getResponseInfo(), "AppOpen"
                            , VellaRiaAd.sAppOpenAdName, VellaRiaAd.sAppOpenAdId);
                }catch (Exception e){
                    e.printStackTrace();
                }
                logBigQueryEvent("ClickAd", showEntrance, "点击开屏广告");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                DebugLog.logD(TAG, "onAppOpen Ad Dismissed");
                // Logged before appOpenAd is cleared, since logBigQueryEvent needs the ad for
                // network and ad unit id.
                logBigQueryEvent("ShowAdEnd", showEntrance, "关闭开屏广告");
                hasAdToShow = false;
                appOpenAd = null;
                showEntrance = null;
                // Handler() binds to the looper of the thread running this callback; the reload
                // passes the fetch gate because hasAdToShow and appOpenAd were just cleared and
                // isRequesting is already false.
                new Handler().postDelayed(() -> fetchAppOpenAd(),200);
                try {
                    if (callbacks != null) {
                        for (InterstitialAdCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onInterstitialAdClosed();
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                DebugLog.logD(TAG, "onAppOpen Ad failed to Show");
                hasAdToShow = false;
                appOpenAd = null;
                showEntrance = null;
                // Same delayed reload as on dismissal, so a failed display does not leave the
                // manager without an ad.
                new Handler().postDelayed(() -> fetchAppOpenAd(),200);
                try {
                    if (callbacks != null) {
                        for (InterstitialAdCallback callback : callbacks) {
                            if (callback != null) {
                                // A show failure reaches listeners as onInterstitialAdFailed, the
                                // same signal as a load failure.
                                callback.onInterstitialAdFailed();
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                // Only the flag is cleared here; appOpenAd stays set until dismissal so click,
                // show and close logging can still read its response info.
                hasAdToShow = false;
                DebugLog.logD(TAG, "onAppOpen Ad Showed");
                try {
                    AdLogger.logShowEvent(appOpenAd.getResponseInfo(), "AppOpen"
                            , VellaRiaAd.sAppOpenAdName, VellaRiaAd.sAppOpenAdId);
                    if (callbacks != null) {
                        for (InterstitialAdCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onInterstitialAdOpened();
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        // Subscribes only if no live subscription exists.
        if (initDisposable == null || initDisposable.isDisposed()) {
            initDisposable = RxBus.getInstance().toObservable(AdInitEvent.class)
                    .compose(SchedulerTransformers.computationToMain())
                    .subscribe(
                            event -> {
                                // Disposing on the first event means the init replay happens at
                                // most once per subscription.
                                if (initDisposable != null && !initDisposable.isDisposed()) {
                                    initDisposable.dispose();
                                }
                                if(hasManualRequest) {
                                    hasManualRequest = false;
                                    autoRequestAfterInit();
                                }
                            });
        }
    }

    /**
     * Variant for events without a revenue value; the value and precision columns are logged
     * empty.
     */
    private void logBigQueryEvent(String action, String entrance, String remark){
        logBigQueryEvent(action, entrance, null, remark);
    }

    /**
     * Rejects null and uses reference identity, so the same listener object is never registered
     * twice.
     */
    public void addInterstitialCallback(InterstitialAdCallback callback) {
        if(callback == null){
            return;
        }
        for(InterstitialAdCallback call : callbacks){
            if(call == callback){
                return;
            }
        }
        callbacks.add(callback);
    }

    /**
     * True only when ads are not blocked and an ad object is held; this stays true while an ad is
     * on screen until it is dismissed.
     */
    public boolean canShow(){
        if(VellaRiaAd.isBlockAds){
            return false;
        }
        try {
            if(appOpenAd != null){
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Entry point for loading; a call before SDK init is not dropped but deferred through
     * hasManualRequest.
     */
    public void fetchAppOpenAd() {
        if (!VellaRiaAd.isHasInit()) {
            hasManualRequest = true;
            DebugLog.logD(TAG, "admob sdk没有初始化完成，不请求splash广告");
            return;
        }
        if (VellaRiaAd.isBlockAds) {
            return;
        }
        DebugLog.logD(TAG, "requestAppOpenAd: " + isRequesting + ", hasAd = " + hasAdToShow + ", id = " + VellaRiaAd.sAppOpenAdId);

        // For example, with an id set, isRequesting false and hasAdToShow true, no load starts
        // because an ad is already cached.
        if (!TextUtils.isEmpty(VellaRiaAd.sAppOpenAdId) && !isRequesting && !hasAdToShow) {
            try {
                AdRequest request = new AdRequest.Builder().build();
                AppOpenAd.load(VellaRiaAd.applicationContext, VellaRiaAd.sAppOpenAdId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, adLoadCallback);
                // Set after the call, so if load throws the flag stays false and a later fetch can
                // retry.
                isRequesting = true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Removal uses equals, unlike the identity check in addInterstitialCallback.
     */
    public void removeInterstitialCallback(InterstitialAdCallback callback) {
        if(callbacks == null){
            return;
        }
        callbacks.remove(callback);
    }

    /**
     * Checks only the block flag, not whether an ad is loaded.
     */
    public boolean shouldShow(){
        return !VellaRiaAd.isBlockAds;
    }

    /**
     * Returns true once show is called, not when the ad actually appears; display success or
     * failure arrives later through adActionCallback.
     */
    public boolean showAppOpenAd(Activity activity, String entrance){
        if(activity == null){
            return false;
        }
        if(!shouldShow()){
            return false;
        }
        // Read once into a local so the null check and the show call use the same ad even if a
        // callback clears the field in between.
        AppOpenAd ad = appOpenAd;
        if (ad != null) {
            // Set before show so every event logged for this display carries the entrance.
            showEntrance = entrance;
            ad.show(activity);
            BidIntersAdManager.getInstance().recordAdLimit();
            logBigQueryEvent("ShowAdBegin", showEntrance, "展示开屏广告");
            return true;
        }
        return false;
    }

    /**
     * Same gates and load as fetchAppOpenAd, but when the SDK is not initialised it returns
     * without marking a deferred request, so the replay cannot queue itself again.
     */
    private void autoRequestAfterInit() {
        if (!VellaRiaAd.isHasInit()) {
            return;
        }
        if (VellaRiaAd.isBlockAds) {
            return;
        }
        DebugLog.logD(TAG, "autoRequestAfterInit: " + isRequesting + ", hasAd = " + hasAdToShow + ", id = " + VellaRiaAd.sAppOpenAdId);

        if (!TextUtils.isEmpty(VellaRiaAd.sAppOpenAdId) && !isRequesting && !hasAdToShow) {
            try {
                AdRequest request = new AdRequest.Builder().build();
                AppOpenAd.load(VellaRiaAd.applicationContext, VellaRiaAd.sAppOpenAdId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, adLoadCallback);
                isRequesting = true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns without logging when no ad is cached, so no row is written between dismissal and the
     * next successful load.
     */
    private void logBigQueryEvent(String action, String entrance, AdValue adValue, String wmName){
        try {
            if(appOpenAd == null){
                return;
            }
            String sdkName = AdLogger.getNetworkFromAd(appOpenAd.getResponseInfo());
            String value, precisionType = "";
            if (adValue != null) {
                // Micros become currency units, e.g. 1234567 micros gives 1.234567 and 500 micros
                // gives 0.0005.
                double micUnit = adValue.getValueMicros() / 1E06;
                // Locale.US fixes the decimal separator as a dot whatever the device locale; the
                // pattern pads to six decimals, so 0.0005 becomes "0.000500".
                DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.US);
                // DecimalFormat用于生成十进制数字格式化为字符串的具体类。
                DecimalFormat df = new DecimalFormat("0.000000", dfs);
                value = df.format(micUnit);
                // Precision type stays an empty string when no value was supplied.
                precisionType = String.valueOf(adValue.getPrecisionType());
            } else {
                value = "";
            }
            BigQueryLogger.getInstance().logEvent(action, "AppOpen", value, wmName,
                    AdBaseEvent.getAdExtension(entrance,sdkName, appOpenAd.getAdUnitId(), precisionType));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
