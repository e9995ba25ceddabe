/*
 * Keeps one AdMob interstitial ready and shows it on demand, sending load, open and close results
 * to every registered InterstitialAdCallback. requestInterstitialAd loads through adLoadCallback,
 * which stores the ad, attaches adActionCallback and a paid-event listener, and notifies the
 * listeners; showIntersAdNoLimit shows the stored ad. After a dismissal or a failed show the ad is
 * dropped and another load is requested, so the manager refills itself. A request made before the
 * SDK reports initialization is remembered and replayed once an AdInitEvent arrives on RxBus. The
 * flags isRequesting and hasAdToShow stop a new load while one is pending or an unshown ad is
 * held.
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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.vellaria.ad.event.AdInitEvent;
import com.vellaria.ad.event.BigQueryLogger;
import com.vellaria.ad.util.DebugLog;

import io.reactivex.disposables.Disposable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * page插屏广告控制
 *
 */
public final class SplashAdManager {

    private static  final String TAG = "CCCBidSplash";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile SplashAdManager sInstance = null;

    private InterstitialAdLoadCallback adLoadCallback;
    private InterstitialAd splashAd;
    /**
     * True from a started load until either load callback runs; while it is true no new request is
     * made.
     */
    private boolean isRequesting = false;
    /**
     * True from a successful load until the ad opens, fails to show or is dismissed.
     */
    private boolean hasAdToShow = false;
    /**
     * Set when requestInterstitialAd runs before SDK initialization; the init subscription
     * consumes it to make one deferred request.
     */
    private boolean hasManualRequest = false;
    private FullScreenContentCallback adActionCallback;
    /**
     * Set by showIntersAdNoLimit and used as the entrance of the BigQuery events for that show;
     * cleared when the ad closes or fails.
     */
    private String showEntrance = null;
    /**
     * Copy-on-write, so a listener may add or remove callbacks while a notification loop is
     * running.
     */
    private CopyOnWriteArrayList<InterstitialAdCallback> callbacks;
    /**
     * Subscription to AdInitEvent; it is disposed after the first event arrives.
     */
    private Disposable initDisposable;

    /**
     * Private, so initAd runs once, for the single instance.
     */
    private SplashAdManager() {
        initAd();
    }

    public static SplashAdManager getInstance() {
        if (sInstance == null) {
            synchronized (SplashAdManager.class) {
                if (sInstance == null) {
                    sInstance = new SplashAdManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Both callbacks are built before any load can start, so adLoadCallback never attaches a null
     * adActionCallback.
     */
    private void initAd() {
        callbacks = new CopyOnWriteArrayList<>();
        this.adLoadCallback = new InterstitialAdLoadCallback(){
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                isRequesting = false;
                hasAdToShow = false;
                splashAd = null;
                DebugLog.logD(TAG, "Interstitial onAdFailedToLoad:" + loadAdError.getMessage());
                try {
                    // One try block wraps the failure log and the loop, so an exception in one
                    // listener skips the listeners after it.
                    AdLogger.logLoadFailEvent("InterstitialAd", VellaRiaAd.sHighIntersName, VellaRiaAd.sHighIntersId, loadAdError.getCode());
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
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                isRequesting = false;
                // The flags change before the ad is stored, so even if setup below throws, no
                // further load is made until the ad is shown or dropped.
                hasAdToShow = true;

                try {
                    splashAd = interstitialAd;
                    DebugLog.logV(TAG, "Interstitial onAdLoaded:" + splashAd.getAdUnitId());
                    AdLogger.logLoadSucEvent(splashAd.getResponseInfo(), "InterstitialAd", VellaRiaAd.sHighIntersName, VellaRiaAd.sHighIntersId);

                    splashAd.setFullScreenContentCallback(adActionCallback);
                    // Revenue events use showEntrance as it stands when the payment is reported.
                    splashAd.setOnPaidEventListener(adValue -> {
                        try {
                            AdLogger.logRevenueEvent(splashAd.getResponseInfo(), "InterstitialAd", VellaRiaAd.sHighIntersName, VellaRiaAd.sHighIntersId, adValue);
                            AdLogger.logAdPaidEvent(adValue, splashAd.getResponseInfo().getMediationAdapterClassName());
                            AdLogger.loadPurchaseAdPaidEvent(adValue, 0.0);

                            logBigQueryEvent("AdRevenue", showEntrance, adValue, "广告收益");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A separate try block, so listeners are told of the load even if the logging
                // setup above failed.
                try {
                    if (callbacks != null) {
                        for (InterstitialAdCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onInterstitialAdLoaded();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        adActionCallback = new FullScreenContentCallback(){

            @Override
            public void onAdClicked() {
                super.onAdClicked();

                try {
                    AdLogger.logClickEvent(splashAd.getResponseInfo(), "InterstitialAd", VellaRiaAd.sHighIntersName, VellaRiaAd.sHighIntersId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Skipped if splashAd has been cleared by then.
                logBigQueryEvent("ClickAd", showEntrance, "点击插页式广告");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                DebugLog.logD(TAG, "onInterstitial Ad Dismissed");
                // Logged before splashAd is cleared, because logBigQueryEvent returns early when
                // no ad is held.
                logBigQueryEvent("ShowAdEnd", showEntrance, "关闭插页式广告");
                hasAdToShow = false;
                splashAd = null;
                showEntrance = null;

                // 延迟200ms后重新请求广告
                new Handler().postDelayed(() -> {
                    requestInterstitialAd();
                }, 200);


                try {
                    if (callbacks != null) {
                        for (InterstitialAdCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onInterstitialAdClosed();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);

                // The spent ad is dropped, a new one is requested and listeners are told the ad closed.
                DebugLog.logD(TAG, "onInterstitial Ad failed to Show");
                hasAdToShow = false;
                splashAd = null;
                showEntrance = null;
                // Unlike dismissal, the reload here is requested at once, without a delay.
                requestInterstitialAd();
                try {
                    if (callbacks != null) {
                        for (InterstitialAdCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onInterstitialAdClosed();
                            }
                        }
                    }
                } catch (Exception e) {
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
                // splashAd is kept so that click and dismissal handling can still read its
                // response info.
                hasAdToShow = false;

                DebugLog.logD(TAG, "onInterstitial Ad Showed");
                try {
                    AdLogger.logShowEvent(splashAd.getResponseInfo(), "InterstitialAd", VellaRiaAd.sHighIntersName, VellaRiaAd.sHighIntersId);
                    if (callbacks != null) {
                        for (InterstitialAdCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onInterstitialAdOpened();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        // 接收admob sdk初始化完成的消息
        if (initDisposable == null || initDisposable.isDisposed()) {
            // computationToMain delivers the event on the main thread, where the flags are read
            // and written.
            initDisposable = RxBus.getInstance().toObservable(AdInitEvent.class)
                    .compose(SchedulerTransformers.computationToMain())
                    .subscribe(adInitEvent -> {
                        // Disposing on the first event means later AdInitEvents do not trigger
                        // more deferred requests.
                        if (initDisposable != null && !initDisposable.isDisposed()) {
                            initDisposable.dispose();
                        }
                        if (hasManualRequest) {
                            hasManualRequest = false;
                            autoRequestAfterInit();
                        }
                    });
        }
    }

    // 在sdk初始化完成后自动请求
    private void autoRequestAfterInit() {
        if (!VellaRiaAd.isHasInit()) {
            // admob sdk没有初始化完成
            return;
        }
        if (VellaRiaAd.isBlockAds) {
            return;
        }

        DebugLog.logD(TAG, "autoRequestAfterInit: " + isRequesting + ", hasAd = " + hasAdToShow + ", id = " + VellaRiaAd.sHighIntersId);

        if (!TextUtils.isEmpty(VellaRiaAd.sHighIntersId) && !isRequesting && !hasAdToShow) {
            try {
                AdRequest request = new AdRequest.Builder().build();
                InterstitialAd.load(VellaRiaAd.applicationContext, VellaRiaAd.sHighIntersId, request, adLoadCallback);
                // The flag is set only after load returns, so a throwing load leaves it false and
                // a later request can retry.
                isRequesting = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void logBigQueryEvent(String eventName, String entrance, String remark) {
        logBigQueryEvent(eventName, entrance, null, remark);
    }

    /**
     * Formats revenue in the same way as the rewarded manager; for example, 250000 micros becomes
     * "0.250000". When adValue is null, the value and currency code stay empty.
     */
    private void logBigQueryEvent(String eventName, String entrance, AdValue adValue, String remark) {
        try {
            if (splashAd == null) {
                return;
            }
            String nw_firm = AdLogger.getNetworkFromAd(splashAd.getResponseInfo());

            String value = "";
            String currencyCode = "";
            if (adValue != null) {
                double val = adValue.getValueMicros() / 1000000.0;
                DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance(Locale.US);
                DecimalFormat df = new DecimalFormat("0.000000", otherSymbols);
                value = df.format(val);
                currencyCode = adValue.getPrecisionType() + "";
            }
            BigQueryLogger.getInstance().logEvent(eventName, "InterstitialAd", value, remark, AdBaseEvent.getAdExtension(entrance, nw_firm,
                    splashAd.getAdUnitId(), currencyCode));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加插页广告的监听器
     *
     */
    public void addInterstitialCallback(InterstitialAdCallback cb) {
        if (cb == null) {
            return;
        }
        for (InterstitialAdCallback callback : callbacks) {
            if (callback == cb) {
                return;
            }
        }

        callbacks.add(cb);
    }


    /**
     * 插页式广告是否可以立即展示，不检查限制时间
     *
     * @return 返回true表示可以展示，false不可以
     */
    public boolean canShowNoLimit() {
        if (VellaRiaAd.isBlockAds) {
            return false;
        }

        try {
            if (splashAd != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除广告监听器
     *
     */
    public void removeInterstitialCallback(InterstitialAdCallback cb) {
        if (callbacks == null) {
            return;
        }

        callbacks.remove(cb);
    }

    /**
     * 请求插页式广告
     *
     */
    public void requestInterstitialAd() {

        if (!VellaRiaAd.isHasInit()) {
            // admob sdk没有初始化完成
            hasManualRequest = true;
            DebugLog.logD(TAG, "admob sdk没有初始化完成，不请求splash广告");
            return;
        }

        if(VellaRiaAd.isBlockAds){
            return;
        }

        DebugLog.logD(TAG, "requestInterstitialAd: " + isRequesting + ", hasAd = " + hasAdToShow + ", id = " + VellaRiaAd.sHighIntersId);
        if (!TextUtils.isEmpty(VellaRiaAd.sHighIntersId) && !isRequesting && !hasAdToShow) {
            try {
                AdRequest request = new AdRequest.Builder().build();
                InterstitialAd.load(VellaRiaAd.applicationContext, VellaRiaAd.sHighIntersId, request, adLoadCallback);
                isRequesting = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 是否应该显示插页广告，不检查限制时间和广告缓存
     *
     * @return true表示应该显示，false表示不应该显示。
     */
    public boolean shouldShowNoLimit() {

        if (VellaRiaAd.isBlockAds) {
            return false;
        }

        return true;
    }

    /**
     * Returns true once show has been called; the outcome (open, failure, close) reaches the
     * listeners through adActionCallback. showEntrance is set before show so every event of this
     * show carries the entrance.
     */
    public boolean showIntersAdNoLimit(Activity activity, String entrance) {
        if (activity == null) {
            return false;
        }
        if (!shouldShowNoLimit()) {
            return false;
        }
        AdLogger.logEvent("InterstitialAdShouldShow");
        DebugLog.logD(TAG, "BidIntersAd: " + entrance + "should_show");
        if (splashAd != null) {
            showEntrance = entrance;
            splashAd.show(activity);
            // Counted against the limit kept by BidIntersAdManager, the same as rewarded shows.
            BidIntersAdManager.getInstance().recordAdLimit();
            logBigQueryEvent("ShowAdBegin", showEntrance, "展示插页式广告");
            AdLogger.logEvent("InterstitialAdDidShow");
            DebugLog.logD(TAG, "BidIntersAd: " + entrance + "shown");

            return true;
        } else {
            AdLogger.logEvent("InterstitialAdNotShow");
        }
        return false;
    }

}
