/*
 * Loads, caches and shows one rewarded interstitial ad through the Google Mobile Ads SDK, from a
 * single lazily created instance shared by the app. requestRewardIntersAd starts a load only when
 * no unshown ad is cached and no load is in flight. adLoadCallback stores the loaded ad and marks
 * it ready to show. showRewardIntersAd attaches fullScreenContentCallback and shows the ad with
 * this object as the reward listener. The paid, reward, click, show and dismiss callbacks all read
 * the shared rewardedInterstitialAd and adEntrance for logging, so a load must come before a show.
 */
package com.vellaria.ad.manager;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.vellaria.ad.event.BigQueryLogger;
import com.vellaria.ad.util.DebugLog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 插页式激励视频广告
 */

public class IntersRewardAdManager implements OnUserEarnedRewardListener, OnPaidEventListener {
    private static final String TAG = "IntersRewardAdManager";
    /**
     * volatile is needed for the double-checked locking in getInstance, so that no thread can see
     * a partly constructed instance.
     */
    private static volatile IntersRewardAdManager singleton;
    /**
     * The ad that is cached or on screen. It is null before the first load, after a load or show
     * failure, after release, and after dismissal unless a newer ad has replaced it.
     */
    private RewardedInterstitialAd rewardedInterstitialAd;
    /**
     * True from a successful load until that ad starts showing, fails or is released. While it is
     * true, requestRewardIntersAd loads nothing.
     */
    private boolean hasAdToShow = false;
    /**
     * The entrance of the latest showRewardIntersAd call. Reward, click, dismiss and revenue logs
     * of that show are tagged with it.
     */
    private String adEntrance = null;
    /**
     * Each requestRewardIntersAd call overwrites this, and preloadRewardIntersAd passes null, so
     * preloading drops an earlier listener.
     */
    private InterstitialAdCallback adListener;
    private RewardAdCallback rewardAdListener;
    /**
     * Set when a load starts. It is cleared in both load callbacks and when load throws, so
     * overlapping loads are refused.
     */
    private boolean isRequestingAdmob = false;

    public IntersRewardAdManager() {
        initAd();
    }

    public static IntersRewardAdManager getInstance() {
        if (singleton == null) {
            synchronized (IntersRewardAdManager.class) {
                if (singleton == null) {
                    singleton = new IntersRewardAdManager();
                }
            }
        }
        return singleton;
    }

    private void initAd() {

    }


    /**
     * log ad revenue event
     */
    private void logAdValueBigQueryEvent(String adPaidEntrance, AdValue adValue) {
        try {
            // The ad network and ad unit id are read from the ad, so without an ad the revenue
            // event is dropped.
            if (rewardedInterstitialAd == null) return;

            String adNetwork = AdLogger.getNetworkFromAd(rewardedInterstitialAd.getResponseInfo());
            String valueStr = "";
            String type = "";
            if (adValue != null) {
                // Converts micros to currency units. For example, 1234567 micros becomes 1.234567,
                // which the pattern formats as "1.234567" with a dot, because it uses the US
                // symbols whatever the device locale.
                double valueLong = adValue.getValueMicros() / 1000000d;
                DecimalFormatSymbols usSymbols = DecimalFormatSymbols.getInstance(Locale.US);
                DecimalFormat df = new DecimalFormat("0.000000", usSymbols);
                valueStr = df.format(valueLong);
                type = String.valueOf(adValue.getPrecisionType());
            }
            // If adValue is null, the value and precision type are sent as empty strings. The ad
            // unit id comes from the loaded ad here, while the other event logger uses the
            // configured id.
            BigQueryLogger.getInstance().logEvent(
                    "AdRevenue",
                    "RewardedInterstitialAd",
                    valueStr,
                    "广告收益",
                    AdBaseEvent.getAdExtension(
                            adPaidEntrance,
                            adNetwork,
                            rewardedInterstitialAd.getAdUnitId(),
                            type
                    )
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * log event
     */
    private void logBigQueryEvent(String eventName, String entrance, String remark) {
        // Events without a detail field send an empty string in its place.
        logBigQueryEvent(eventName, entrance, "", remark);
    }

    private void logBigQueryEvent(String eventName, String entrance, String third, String remark) {
        try {
            // With no ad, the event is dropped silently. Dismissal therefore logs before it clears
            // the ad.
            if (rewardedInterstitialAd == null) return;

            String adNetwork = AdLogger.getNetworkFromAd(rewardedInterstitialAd.getResponseInfo());

            BigQueryLogger.getInstance().logEvent(
                    eventName,
                    "RewardedInterstitialAd",
                    third,
                    remark,
                    AdBaseEvent.getAdExtension(
                            entrance,
                            adNetwork,
                            VellaRiaAd.sRewardIntersId,
                            ""
                    )
            );

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 判断广告能否展示
     */
    public boolean canShow() {
        // Blocking ads wins over a cached ad, so the ad stays cached and can be shown once
        // blocking is turned off again.
        if (VellaRiaAd.isBlockAds) return false;
        return rewardedInterstitialAd != null;
    }

    @Override
    public void onPaidEvent(@NonNull AdValue adValue) {
        // Every step is inside the try, so if the ad is null, or one logger throws, the loggers
        // after it are skipped.
        try {
            //内部日志统计
            AdLogger.logRevenueEvent(rewardedInterstitialAd.getResponseInfo(),
                    "RewardedInterstitialAd",
                    VellaRiaAd.sRewardIntersName,
                    VellaRiaAd.sRewardIntersId,
                    adValue);
            AdLogger.logAdPaidEvent(adValue, rewardedInterstitialAd.getResponseInfo().getMediationAdapterClassName());


            //购买广告
            AdLogger.loadPurchaseAdPaidEvent(adValue, 0);


            //上报BigQuery收益事件
            String paidEntrance = adEntrance;
            // The revenue is tagged with the entrance of the most recent show.
            logAdValueBigQueryEvent(paidEntrance, adValue);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 回调是否获得了广告奖励
     */
    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
        // The reward listener is called before any logging, so a failure in logging cannot block
        // the reward.
        if (rewardAdListener != null)
            rewardAdListener.onUserEarnedReward();

        // The detail field joins the reward type and amount; for example, type "coins" with amount
        // 10 gives "coins:10".
        String third = rewardItem.getType() + ":" + rewardItem.getAmount();
        logBigQueryEvent(
                "AdReward",
                adEntrance,
                third,
                "插页式激励视频奖励"
        );
        try {
            // Kept in a try because the ad may already have been cleared.
            AdLogger.logRewardedEvent(rewardedInterstitialAd.getResponseInfo(),
                    "RewardedInterstitialAd",
                    VellaRiaAd.sRewardIntersName,
                    VellaRiaAd.sRewardIntersId,
                    rewardItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Attached to each ad just before it is shown, not at load time.
     */
    private FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();
            logBigQueryEvent(
                    "ClickAd",
                    adEntrance,
                    "点击插页式激励视频广告"
            );
            try {
                AdLogger.logClickEvent(rewardedInterstitialAd.getResponseInfo(),
                        "RewardedInterstitialAd",
                        VellaRiaAd.sRewardIntersName,
                        VellaRiaAd.sRewardIntersId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            // Dropping the shown ad makes canShow false, so it is never shown twice; a
            // replacement loaded while it was on screen is kept.

            //记录广告展示情况
            BidIntersAdManager.getInstance().recordAdLimit();

            // Logs before the ad can be cleared below, because logBigQueryEvent needs the ad to
            // log anything.
            logBigQueryEvent(
                    "ShowAdEnd",
                    adEntrance,
                    "关闭插页式激励视频广告"
            );
            if (!hasAdToShow) {
                rewardedInterstitialAd = null;
            }

            if (adListener != null) adListener.onInterstitialAdClosed();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            String errorMessage = "reward Ad was failed to show..." + adError.getMessage();
            // Clearing both fields means the next request loads a fresh ad.
            hasAdToShow = false;
            rewardedInterstitialAd = null;
            if (adListener != null) adListener.onInterstitialAdFailed();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            // Clearing the flag here lets a new request load while this ad is on screen. It also
            // lets dismissal drop this ad if nothing newer arrived.
            hasAdToShow = false;
            if (adListener != null) adListener.onInterstitialAdOpened();
            try {
                AdLogger.logShowEvent(rewardedInterstitialAd.getResponseInfo(),
                        "RewardedInterstitialAd",
                        VellaRiaAd.sRewardIntersName,
                        VellaRiaAd.sRewardIntersId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 预加载
     */
    public void preloadRewardIntersAd() {
        // Passing null also clears any listener set earlier.
        requestRewardIntersAd(null);
    }

    private RewardedInterstitialAdLoadCallback adLoadCallback = new RewardedInterstitialAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            // Both flags are reset so that a later request can try again.
            isRequestingAdmob = false;
            hasAdToShow = false;
            String errorMessage = "reward failed, " + loadAdError.getMessage();
            rewardedInterstitialAd = null;
            if (adListener != null) {
                adListener.onInterstitialAdFailed();
            }
            try {
                AdLogger.logLoadFailEvent(
                        "RewardedInterstitialAd",
                        VellaRiaAd.sRewardIntersName,
                        VellaRiaAd.sRewardIntersId,
                        loadAdError.getCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdLoaded(@NonNull RewardedInterstitialAd rewardedAd) {
            isRequestingAdmob = false;
            // A newer load replaces any ad held so far.
            hasAdToShow = true;
            rewardedInterstitialAd = rewardedAd;
            //设置adMob收益事件回调
            rewardedInterstitialAd.setOnPaidEventListener(IntersRewardAdManager.this);

            if (adListener != null)
                adListener.onInterstitialAdLoaded();
            try {
                AdLogger.logLoadSucEvent(
                        rewardedInterstitialAd.getResponseInfo(),
                        "RewardedInterstitialAd",
                        VellaRiaAd.sRewardIntersName,
                        VellaRiaAd.sRewardIntersId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 释放资源
     */
    public void release() {
        // The ad reference and hasAdToShow are cleared; the listeners keep their values.
        rewardedInterstitialAd = null;
        // With hasAdToShow false, the next request starts a new load.
        hasAdToShow = false;
    }

    /**
     * 设置广告回调
     */
    public void setAdListener(InterstitialAdCallback adListener) {
        this.adListener = adListener;
    }

    /**
     * 设置广告回调
     */
    public void setRewardAdListener(RewardAdCallback rewardAdListener) {
        this.rewardAdListener = rewardAdListener;
    }

    /**
     * 请求插页式激励视频广告
     */
    public void requestRewardIntersAd(InterstitialAdCallback listener) {
        DebugLog.logD(TAG, "requestRewardIntersAd");
        adListener = listener;
        // With no configured ad unit, failure is reported on the main thread 300 ms later. The
        // listener is read when the delay ends, so one set in the meantime is the one notified.
        if (TextUtils.isEmpty(VellaRiaAd.sRewardIntersId)) {
            Observable.just("").delay(300, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> {
                        if (adListener != null) {
                            adListener.onInterstitialAdFailed();
                        }
                    });
            return;
        }
        //检查是否已有缓存
        if (hasAdToShow) return;
        // Both early returns give no callback. The listener has already been replaced, so a
        // pending load reports to the new listener.
        if (isRequestingAdmob) return;


        //admob广告
        isRequestingAdmob = true;
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            // Uses the application context saved by VellaRiaAd.init, so init has to run first.
            RewardedInterstitialAd.load(VellaRiaAd.applicationContext,
                    VellaRiaAd.sRewardIntersId,
                    adRequest,
                    adLoadCallback);

        } catch (Exception e) {
            e.printStackTrace();
            // A synchronous failure resets the in-flight flag and reports failure at once.
            isRequestingAdmob = false;
            if (adListener != null) adListener.onInterstitialAdFailed();
        }

    }

    /**
     * 展示广告
     */
    public void showRewardIntersAd(Activity activity, String entrance) {
        try {
            // When canShow is false, nothing happens and no listener is called.
            if (canShow()) {
                adEntrance = entrance;
                // The callback must be attached before show so that the show, click and dismiss
                // events are received.
                rewardedInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                rewardedInterstitialAd.show(activity, this);

                //记录广告展示情况
                BidIntersAdManager.getInstance().recordAdLimit();

                // ShowAdBegin is logged only after show returns without throwing.
                logBigQueryEvent(
                        "ShowAdBegin",
                        entrance,
                        "展示插页式激励视频广告"
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
