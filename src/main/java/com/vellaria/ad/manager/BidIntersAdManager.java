package com.vellaria.ad.manager;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.vellaria.ad.event.AdInitEvent;
import com.vellaria.ad.util.DebugLog;
import com.vellaria.ad.util.Helper;

import app.rxutils.SchedulerTransformers;
import app.rxutils.bus.RxBus;
import io.reactivex.disposables.Disposable;

/**
 * The bidding interstitial, the app's main interstitial (ad unit VellaRiaAd.sLowIntersId, which the
 * remote config's bidAdId replaces), and the show limit every full-screen ad counts against: after a
 * show, shouldShow() is false until the limiter's timeout has passed. Screens show through
 * showInterstitialAd, which keeps to the limit and falls back to the splash and guarantee ads
 * (BidIntersAdUtils); showIntersAdNoLimit shows this ad regardless of the limit.
 */
public final class BidIntersAdManager {

    private static final String TAG = "CCCBidInters";

    /** The limiter key of the full-screen ad shows. */
    private static final String SHOW_LIMIT_KEY = "BidIntersAd";

    private static volatile BidIntersAdManager sInstance;

    private InterstitialAdLoadCallback adLoadCallback;
    private FullScreenContentCallback adActionCallback;
    /**
     * The cached ad, set on load and cleared on load failure and dismissal.
     */
    private InterstitialAd bidIntersAd;
    private boolean isRequesting = false;
    private boolean hasAdToShow = false;
    /**
     * A request made before the SDK finished initialising, run when AdInitEvent arrives.
     */
    private boolean hasManualRequest = false;
    private String showEntrance = null;
    private long requestTime = 0;
    /**
     * Show attempts refused by the limit since the last show.
     */
    private int countTry = 0;
    private Disposable initDisposable;

    private BidIntersAdManager() {
        initAd();
    }

    public static BidIntersAdManager getInstance() {
        if (sInstance == null) {
            synchronized (BidIntersAdManager.class) {
                if (sInstance == null) {
                    sInstance = new BidIntersAdManager();
                }
            }
        }
        return sInstance;
    }

    private void initAd() {
        adLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                isRequesting = false;
                hasAdToShow = false;
                bidIntersAd = null;
                DebugLog.logD(TAG, "onAdFailedToLoad: " + loadAdError.getMessage());
                long loadTime = System.currentTimeMillis() - requestTime;
                AdLogger.logLoadFailEvent(AdBaseEvent.AD_TYPE_INTERS, VellaRiaAd.sLowIntersName, VellaRiaAd.sLowIntersId, loadAdError.getCode(), loadTime);
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                isRequesting = false;
                hasAdToShow = true;
                bidIntersAd = interstitialAd;
                try {
                    long loadTime = System.currentTimeMillis() - requestTime;
                    AdLogger.logLoadSucEvent(interstitialAd.getResponseInfo(), AdBaseEvent.AD_TYPE_INTERS, VellaRiaAd.sLowIntersName, VellaRiaAd.sLowIntersId, loadTime);
                    interstitialAd.setFullScreenContentCallback(adActionCallback);
                    interstitialAd.setOnPaidEventListener(adValue -> {
                        try {
                            AdLogger.logRevenueEvent(interstitialAd.getResponseInfo(), AdBaseEvent.AD_TYPE_INTERS, VellaRiaAd.sLowIntersName, VellaRiaAd.sLowIntersId, showEntrance, adValue);
                            AdLogger.logAdPaidEvent(adValue, interstitialAd.getResponseInfo().getMediationAdapterClassName());
                            AdLogger.loadPurchaseAdPaidEvent(adValue, 0.0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        adActionCallback = new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                try {
                    AdLogger.logClickEvent(bidIntersAd.getResponseInfo(), AdBaseEvent.AD_TYPE_INTERS, VellaRiaAd.sLowIntersName, VellaRiaAd.sLowIntersId, showEntrance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                DebugLog.logD(TAG, "onAdDismissed");
                AdLogger.logCloseEvent(bidIntersAd.getResponseInfo(), AdBaseEvent.AD_TYPE_INTERS, VellaRiaAd.sLowIntersName, VellaRiaAd.sLowIntersId, showEntrance);
                hasAdToShow = false;
                bidIntersAd = null;
                showEntrance = null;
                // The next ad is requested 200 ms after this one closed.
                new Handler().postDelayed(() -> requestInterstitialAd(), 200);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                DebugLog.logD(TAG, "onAdFailedToShow: " + adError.getMessage());
                hasAdToShow = false;
                bidIntersAd = null;
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                hasAdToShow = false;
                try {
                    AdLogger.logShowEvent(bidIntersAd.getResponseInfo(), AdBaseEvent.AD_TYPE_INTERS, VellaRiaAd.sLowIntersName, VellaRiaAd.sLowIntersId, showEntrance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // 接收admob sdk初始化完成的消息
        if (initDisposable == null || initDisposable.isDisposed()) {
            initDisposable = RxBus.getInstance().toObservable(AdInitEvent.class)
                    .compose(SchedulerTransformers.computationToMain())
                    .subscribe(adInitEvent -> {
                        if (initDisposable != null && !initDisposable.isDisposed()) {
                            initDisposable.dispose();
                        }
                        if (hasManualRequest) {
                            hasManualRequest = false;
                            requestInterstitialAd();
                        }
                    });
        }
    }

    /**
     * The limit check of a screen's show: ads on, a network, and the limit passed. Whether an ad is
     * loaded is not checked here (canShowNoLimit).
     */
    public boolean canShow() {
        if (!Helper.isNetWorkConnected(VellaRiaAd.applicationContext)) {
            return false;
        }
        return shouldShow();
    }

    /**
     * Whether a bid ad is held to show now, whatever the limit.
     */
    public boolean canShowNoLimit() {
        if (VellaRiaAd.isBlockAds) {
            return false;
        }
        return bidIntersAd != null;
    }

    /**
     * False while ads are off or the last full-screen show is within the limiter's timeout.
     */
    public boolean shouldShow() {
        if (VellaRiaAd.isBlockAds) {
            return false;
        }
        return VellaRiaAd.sRateLimiter.shouldFetch(SHOW_LIMIT_KEY);
    }

    /**
     * True when this show comes after attempts the limit refused.
     */
    public boolean getShowByCnt() {
        return countTry > 0;
    }

    /**
     * Records a full-screen show: the limit starts again from now.
     */
    public void recordAdLimit() {
        VellaRiaAd.sRateLimiter.record(SHOW_LIMIT_KEY);
        countTry = 0;
    }

    /**
     * Records a show attempt the limit refused.
     */
    public void recordCountTry() {
        countTry++;
    }

    public void requestInterstitialAd() {
        if (!VellaRiaAd.isHasInit()) {
            // admob sdk没有初始化完成，初始化后再请求
            hasManualRequest = true;
            return;
        }
        if (VellaRiaAd.isBlockAds) {
            return;
        }
        DebugLog.logD(TAG, "requestInterstitialAd: " + isRequesting + ", hasAd = " + hasAdToShow + ", id = " + VellaRiaAd.sLowIntersId);
        if (TextUtils.isEmpty(VellaRiaAd.sLowIntersId) || isRequesting || hasAdToShow) {
            return;
        }
        try {
            requestTime = System.currentTimeMillis();
            AdRequest request = new AdRequest.Builder().build();
            InterstitialAd.load(VellaRiaAd.applicationContext, VellaRiaAd.sLowIntersId, request, adLoadCallback);
            isRequesting = true;
            AdLogger.logAdRequestEvent(AdBaseEvent.AD_TYPE_INTERS, VellaRiaAd.sLowIntersName, VellaRiaAd.sLowIntersId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A screen's show, within the limit: see BidIntersAdUtils.showInterstitialAd.
     *
     * @return true when an ad was shown
     */
    public boolean showInterstitialAd(Activity activity, String entrance) {
        return BidIntersAdUtils.showInterstitialAd(activity, entrance);
    }

    /**
     * Shows the held bid ad whatever the limit, and records the show.
     *
     * @return true when an ad was shown
     */
    public boolean showIntersAdNoLimit(Activity activity, String entrance) {
        if (activity == null || VellaRiaAd.isBlockAds) {
            return false;
        }
        InterstitialAd ad = bidIntersAd;
        if (ad == null) {
            return false;
        }
        showEntrance = entrance;
        ad.show(activity);
        recordAdLimit();
        AdLogger.logToShowEvent(AdBaseEvent.AD_TYPE_INTERS, VellaRiaAd.sLowIntersName, VellaRiaAd.sLowIntersId, entrance);
        return true;
    }
}
