/*
 * Loads and shows one AdMob rewarded ad at a time through a shared instance, and reports each
 * stage to AdLogger and BigQueryLogger. loadRewardAd starts RewardedAd.load with adLoadCallback,
 * whose onAdLoaded stores the ad, registers this object for paid events and tells the current load
 * listener. showRewardAd then attaches fullScreenContentCallback and shows the stored ad, with
 * this object as the reward listener. The rewardedAd field and the flags hasAdToShow and
 * isRequestingAdmob are shared by all these callbacks and decide whether a new request is made.
 * Two overloads adapt callers that use the older RewardedAdLoadCallback and RewardedAdCallback
 * types.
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
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.vellaria.ad.event.BigQueryLogger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 控制激励视频广告的加载和显示
 *
 */
public class RewardAdManager implements OnUserEarnedRewardListener, OnPaidEventListener {
    private static final String TAG = "RewardAdManager";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile RewardAdManager singleton;
    /**
     * rewardedAd is set only by a successful load and cleared on load failure, show failure,
     * dismissal or release(). canShow() and both event loggers depend on it being non-null.
     */
    private RewardedAd rewardedAd;
    /**
     * hasAdToShow is true from a successful load until the ad opens, loading or showing fails,
     * or release() is called. While it is true, loadRewardAd() requests
     * nothing.
     */
    private boolean hasAdToShow = false;
    /**
     * Set only when showRewardAd actually shows an ad, then used as the entrance of every BigQuery
     * event for that show, including later revenue and reward events; it is null for the legacy
     * showRewardAd overload.
     */
    private String adEntrance = null;
    /**
     * Replaced on each successful showRewardAd call; it receives the opened, failed, closed and
     * reward callbacks for the current show.
     */
    private RewardedAdActionListener actionListener;
    /**
     * Overwritten by every loadRewardAd call that has an ad id, even one that then requests
     * nothing, so the latest caller hears the result of a load already in flight.
     */
    private RewardedAdLoadListener adLoadListener;
    /**
     * Set when a load starts and cleared by either load callback or a throwing load, so only one
     * request is in flight at a time.
     */
    private boolean isRequestingAdmob = false;

    /**
     * The constructor is public, so instances other than the shared one can be created, and each
     * keeps its own ad and flags.
     */
    public RewardAdManager() {
        initAd();
    }

    public static RewardAdManager getInstance() {
        if (singleton == null) {
            synchronized (RewardAdManager.class) {
                if (singleton == null) {
                    singleton = new RewardAdManager();
                }
            }
        }
        return singleton;
    }

    /**
     * 初始化
     */
    private void initAd() {
    }

    /**
     * Revenue is sent as a string with six decimals. For example, 1234567 micros becomes 1.234567,
     * and 500 micros becomes "0.000500". Nothing is logged while no ad is held.
     */
    private void logAdValueBigQueryEvent(String entrance, AdValue adValue) {
        try {
            if (rewardedAd == null) {
                return;
            }
            String nw_firm = AdLogger.getNetworkFromAd(rewardedAd.getResponseInfo());

            String value = "";
            String currencyCode = "";
            if (adValue != null) {
                double val = adValue.getValueMicros() / 1000000.0;
                // US symbols keep '.' as the decimal separator whatever the device locale is.
                DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance(Locale.US);
                DecimalFormat df = new DecimalFormat("0.000000", otherSymbols);
                value = df.format(val);
                // The numeric precision type, as text, goes in the currency-code argument of the
                // extension.
                currencyCode = adValue.getPrecisionType() + "";
            }
            BigQueryLogger.getInstance().logEvent("AdRevenue", "RewardedAd", value, "广告收益", AdBaseEvent.getAdExtension(entrance, nw_firm,
                    rewardedAd.getAdUnitId(), currencyCode));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses an empty fromScene, which is passed where the revenue value goes in the other logger.
     */
    private void logBigQueryEvent(String eventName, String entrance, String remark) {
        logBigQueryEvent(eventName, entrance, "", remark);
    }

    private void logBigQueryEvent(String eventName, String entrance, String fromScene, String remark) {
        try {
            if (rewardedAd == null) {
                return;
            }
            BigQueryLogger.getInstance().logEvent(eventName, "RewardedAd", fromScene, remark, AdBaseEvent.getRewardAdExtension(entrance, rewardedAd, ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stays true while an opened ad is on screen, because rewardedAd is cleared only on failure,
     * dismissal or release().
     */
    public boolean canShow() {
        return rewardedAd != null;
    }

    /***
     * 加载激励视频广告
     *
     */
    public void loadRewardAd(RewardedAdLoadListener adLoadListener) {
        // With no ad id configured, failure is reported after 500 ms on the main thread with code
        // -1, and the adLoadListener field is left as it was.
        if (TextUtils.isEmpty(VellaRiaAd.sHighRewardId)) {
            Observable.just("").delay(500L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
                if (adLoadListener != null) {
                    adLoadListener.onRewardedAdFailedToLoad(new LoadAdError(-1, "no reward ad id", "domain", new AdError(-1, "no reward ad id", "domain"), null));
                }
            });
            return;
        }
        this.adLoadListener = adLoadListener;
        // When an ad is already cached, the new listener gets no callback now; canShow() tells
        // whether an ad is ready.
        if (hasAdToShow) {
            return;
        }
        if (isRequestingAdmob) {
            return;
        }
        isRequestingAdmob = true;

        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            // The result arrives later in adLoadCallback, which clears isRequestingAdmob.
            RewardedAd.load(VellaRiaAd.applicationContext, VellaRiaAd.sHighRewardId, adRequest, adLoadCallback);
        } catch (Exception e) {
            e.printStackTrace();
            isRequestingAdmob = false;
            if (adLoadListener != null) {
                adLoadListener.onRewardedAdFailedToLoad(new LoadAdError(-1, "reward ad load failed", "domain", new AdError(-1, "reward ad load failed", "domain"), null));
            }
        }

    }

    @Override
    public void onPaidEvent(@NonNull AdValue adValue) {
        try {
            AdLogger.logRevenueEvent(rewardedAd.getResponseInfo(), "RewardedAd", VellaRiaAd.sHighRewardName, VellaRiaAd.sHighRewardId, adValue);
            AdLogger.logAdPaidEvent(adValue, rewardedAd.getResponseInfo().getMediationAdapterClassName());
            AdLogger.loadPurchaseAdPaidEvent(adValue, 0.0);

            logAdValueBigQueryEvent(adEntrance, adValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
        if (actionListener != null) {
            actionListener.onUserEarnedReward(rewardItem);
        }
        String fromScene = rewardItem.getType() + ":" + rewardItem.getAmount();
        logBigQueryEvent("AdReward", adEntrance, fromScene, "激励视频奖励");
        try {
            AdLogger.logRewardedEvent(rewardedAd.getResponseInfo(), "RewardedAd", VellaRiaAd.sHighRewardName, VellaRiaAd.sHighRewardId, rewardItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Because the listener field is overwritten with null, a listener set earlier no longer hears
     * load results.
     */
    public void preloadRewardAd() {
        loadRewardAd((RewardedAdLoadListener) null);
    }

    /**
     * The ad reference and hasAdToShow are dropped; other flags and listeners are kept.
     */
    public void release() {
        // isRequestingAdmob is left alone, so a load already in flight still stores its ad when it
        // completes.
        this.rewardedAd = null;
        hasAdToShow = false;
    }

    public void setActionListener(RewardedAdActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Only redirects the result of the current or next load; it starts no request.
     */
    public void setAdLoadListener(RewardedAdLoadListener adLoadListener) {
        this.adLoadListener = adLoadListener;
    }


    /**
     * 显示激励视频广告
     *
     * @param activity      所在的Activity
     * @param entrance      广告的显示位置
     * @param actionListener 广告展示过程的回调
     */
    public void showRewardAd(Activity activity, String entrance, RewardedAdActionListener actionListener) {
        // With no ad loaded, nothing happens and no listener callback is made.
        try {
            if (canShow()) {
                this.adEntrance = entrance;
                this.actionListener = actionListener;
                rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                // Passing this routes the reward to onUserEarnedReward, which forwards it to
                // actionListener.
                rewardedAd.show(activity, this);
                // The ad limit is recorded both here at show start and again on dismissal.
                BidIntersAdManager.getInstance().recordAdLimit();
                logBigQueryEvent("ShowAdBegin", entrance, "展示激励视频广告");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * loadRewardAd for callers written against the old rewarded API: the load callback hears
     * onRewardedAdLoaded, or onRewardedAdFailedToLoad with the error code.
     */
    public void loadRewardAd(RewardedAdLoadCallback loadCallback) {
        loadRewardAd(new RewardedAdLoadListener() {
            @Override
            public void onRewardedAdLoaded() {
                loadCallback.onRewardedAdLoaded();
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError loadError) {
                loadCallback.onRewardedAdFailedToLoad(loadError.getCode());
            }
        });
    }

    /**
     * showRewardAd for callers written against the old rewarded API, with no entrance.
     */
    public void showRewardAd(Activity activity, RewardedAdCallback adCallback) {
        // The entrance is null, so BigQuery events for this show carry no entrance.
        showRewardAd(activity, null, new RewardedAdActionListener() {
            @Override
            public void onRewardedAdOpened() {
                adCallback.onRewardedAdOpened();
            }

            @Override
            public void onRewardedAdFailedToShow(AdError adError) {
                adCallback.onRewardedAdFailedToShow(adError.getCode());
            }

            @Override
            public void onRewardedAdClosed() {
                adCallback.onRewardedAdClosed();
            }

            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                adCallback.onUserEarnedReward(rewardItem);
            }
        });
    }

    /**
     * The manager calls these from fullScreenContentCallback and onUserEarnedReward, always on the
     * listener passed to the latest showRewardAd.
     */
    public interface RewardedAdActionListener {

        /**
         * 激励视频广告成功显示
         */
        void onRewardedAdOpened();

        /**
         * 激励视频广告显示失败
         *
         * @param adError 错误
         */
        void onRewardedAdFailedToShow(AdError adError);

        /**
         * 激励视频广告关闭
         */
        void onRewardedAdClosed();

        /**
         * 看完激励视频广告，用户获取到奖励
         *
         */
        void onUserEarnedReward(@NonNull RewardItem rewardItem);
    }

    /**
     * onRewardedAdFailedToLoad also receives errors with code -1 made by loadRewardAd itself, for
     * a missing ad id or a load that throws.
     */
    public interface RewardedAdLoadListener {

        /**
         * 激励视频广告加载完成
         */
        void onRewardedAdLoaded();

        /**
         * 激励视频广告加载失败
         *
         * @param loadError 加载错误结果
         */
        void onRewardedAdFailedToLoad(LoadAdError loadError);

    }


    /**
     * Attached to the ad at each show, so it acts on whatever rewardedAd holds at that moment.
     */
    private FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback(){
        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            // Clearing the flag lets loadRewardAd fetch the next ad while this one is on screen.
            // rewardedAd stays set so that click and dismissal logging still work.
            hasAdToShow = false;
            if (actionListener != null) {
                actionListener.onRewardedAdOpened();
            }
            try {
                AdLogger.logShowEvent(rewardedAd.getResponseInfo(), "RewardedAd", VellaRiaAd.sHighRewardName, VellaRiaAd.sHighRewardId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            String errorMsg = "reward Ad was failed to show..." + adError.getMessage();
            hasAdToShow = false;
            // Dropping the ad makes canShow() false. No reload is started here.
            rewardedAd = null;
            if (actionListener != null) {
                actionListener.onRewardedAdFailedToShow(adError);
            }

        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            // Logged before rewardedAd is cleared, since logBigQueryEvent skips the event once no
            // ad is held. No new ad is loaded here, so callers must call loadRewardAd again.
            // An ad loaded while this one was on screen is kept.
            logBigQueryEvent("ShowAdEnd", adEntrance, "关闭激励视频广告");
            if (!hasAdToShow) {
                rewardedAd = null;
            }
            // Counted together with the interstitial limit kept by BidIntersAdManager.
            BidIntersAdManager.getInstance().recordAdLimit();
            if (actionListener != null) {
                actionListener.onRewardedAdClosed();
            }

        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            // Logged before the AdLogger call, and skipped if the ad reference has been cleared.
            logBigQueryEvent("ClickAd", adEntrance, "点击激励视频广告");
            try {
                AdLogger.logClickEvent(rewardedAd.getResponseInfo(), "RewardedAd", VellaRiaAd.sHighRewardName, VellaRiaAd.sHighRewardId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Exactly one of these two methods ends each request, and each clears isRequestingAdmob so the
     * next loadRewardAd can proceed.
     */
    private RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback(){
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            isRequestingAdmob = false;
            hasAdToShow = false;
            String errorMsg = "reward failed, " + loadAdError.getMessage();
            // The held ad is dropped too, so a failed reload also makes canShow() false.
            rewardedAd = null;
            if (adLoadListener != null) {
                adLoadListener.onRewardedAdFailedToLoad(loadAdError);
            }
            try {
                AdLogger.logLoadFailEvent("RewardedAd", VellaRiaAd.sHighRewardName, VellaRiaAd.sHighRewardId, loadAdError.getCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
            isRequestingAdmob = false;
            hasAdToShow = true;
            // The parameter hides the field, so the field is written through the outer instance.
            RewardAdManager.this.rewardedAd = rewardedAd;
            // Revenue reporting starts only once an ad is loaded, since the listener is set on
            // each new ad.
            RewardAdManager.this.rewardedAd.setOnPaidEventListener(RewardAdManager.this);
            if (adLoadListener != null) {
                adLoadListener.onRewardedAdLoaded();
            }
            try {
                AdLogger.logLoadSucEvent(rewardedAd.getResponseInfo(), "RewardedAd", VellaRiaAd.sHighRewardName, VellaRiaAd.sHighRewardId);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };



}
