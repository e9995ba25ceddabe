/*
 * Loads, holds and shows one AdMob rewarded ad at a time, and reports its lifecycle to app
 * listeners, AdLogger and BigQuery. loadRewardAd starts RewardedAd.load, and its adLoadCallback
 * stores the ad, sets hasAdToShow and registers this object for paid events. showRewardAd attaches
 * fullScreenContentCallback and shows the ad with this object as the reward listener. The
 * rewardedAd field and the hasAdToShow and isRequestingAdmob flags are shared by all callbacks;
 * they decide whether a new load starts and whether BigQuery events are sent. Callers load or
 * preload first, then check canShow() before showing.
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
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.vellaria.ad.event.BigQueryLogger;

import io.reactivex.Observable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * <p> 激励视频管理类 </p>
 */
public class LowRewardAdManager implements OnUserEarnedRewardListener, OnPaidEventListener {
    private final static String TAG = "LowRewardAdManager";

    /**
     * True from onAdLoaded until the ad starts showing, fails to show or release() is called;
     * while it is true, loadRewardAd starts no new request.
     */
    private boolean hasAdToShow = false;
    /**
     * Entrance passed to the last showRewardAd; it tags every later reward, click, revenue and
     * close event until the next show.
     */
    private String adEntrance = null;

    private boolean isRequestingAdmob = false; // 是否正在请求admob广告

    /**
     * Unlike hasAdToShow, this is kept after the ad is shown, so reward, paid, click and dismiss
     * callbacks can still read its response info; it is cleared on dismiss, show failure, load
     * failure or release.
     */
    private RewardedAd rewardedAd;
    /**
     * Receives show and reward callbacks; each successful showRewardAd call replaces it.
     */
    private RewardedAdActionListener actionListener;
    /**
     * Receives the outcome of the current load; any loadRewardAd call with a unit id replaces it,
     * so a request already in flight reports to the latest listener.
     */
    private RewardedAdLoadListener adLoadListener;

    private static volatile LowRewardAdManager singleton;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the lock ensures this method creates only one.
     */
    public static LowRewardAdManager getInstance() {
        if (singleton == null) {
            synchronized (LowRewardAdManager.class) {
                if (singleton == null) {
                    singleton = new LowRewardAdManager();
                }
            }
        }
        return singleton;
    }

    public LowRewardAdManager() {
        initAd();
    }

    /**
     * 是否有广告可以展示
     */
    public boolean canShow() {
        return rewardedAd != null;
    }

    public void loadRewardAd(RewardedAdLoadListener adLoadListener) {
        // With no unit id, the listener gets the failure after 500 ms on the main thread instead
        // of synchronously, and it is not stored in this path.
        if (TextUtils.isEmpty(VellaRiaAd.sLowRewardId)) {
            // 没有广告id时，延迟500毫秒后回调加载失败
            Observable.just("")
                    .delay(500L, TimeUnit.MILLISECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(s -> {
                        if (adLoadListener != null) {
                            adLoadListener.onRewardedAdFailedToLoad(new LoadAdError(-1, "no reward ad id", "domain", new AdError(-1, "no reward ad id", "domain"), null));
                        }
                    });
            return;
        }
        this.adLoadListener = adLoadListener;
        // Returns without calling the listener when an ad is already waiting, so callers must
        // check canShow() themselves.
        if (hasAdToShow) {
            return;
        }

        if (isRequestingAdmob) {
            return;
        }
        // Cleared by adLoadCallback or a throwing load, which keeps at most one request in flight at a time.
        isRequestingAdmob = true;
        try {
            AdRequest rewardRequest = new AdRequest.Builder().build();

            RewardedAd.load(VellaRiaAd.applicationContext, VellaRiaAd.sLowRewardId,
                    rewardRequest, adLoadCallback);
        } catch (Exception e) {
            e.printStackTrace();
            isRequestingAdmob = false;
            if (adLoadListener != null) {
                adLoadListener.onRewardedAdFailedToLoad(new LoadAdError(-1, "reward ad load failed", "domain", new AdError(-1, "reward ad load failed", "domain"), null));
            }
        }

    }

    public void release() {
        // Drops the held ad and clears hasAdToShow; isRequestingAdmob is left as it is.
        rewardedAd = null;
        hasAdToShow = false;
    }

    public void setActionListener(RewardedAdActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setAdLoadListener(RewardedAdLoadListener adLoadListener) {
        this.adLoadListener = adLoadListener;
    }

    /**
     * 展示广告
     *
     * @param activity 所在activity，此处并不持有该对象
     */
    public void showRewardAd(Activity activity, String entrance, RewardedAdActionListener listener) {
        try {
            // When no ad is held the call does nothing: the entrance and listener are not stored
            // and no callback fires.
            if (canShow()) {
                adEntrance = entrance;
                this.actionListener = listener;
                rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                // Passing this makes onUserEarnedReward below run when the user earns the reward.
                rewardedAd.show(activity, this);
                BidIntersAdManager.getInstance().recordAdLimit();
                // logBigQueryEvent sends nothing if rewardedAd is null at this moment.
                logBigQueryEvent("ShowAdBegin", entrance, BIGQUERY_REMARK_SHOW_AD_BEGIN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 激励结果回调
     */
    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
        if (actionListener != null) {
            actionListener.onUserEarnedReward(rewardItem);
        }

        // 奖励类型和数量都在rewardItem中
        String remark = rewardItem.getType() + ":" + rewardItem.getAmount();
        logBigQueryEvent("AdReward", adEntrance, remark, BIGQUERY_REMARK_REWARD_AD);
        try {
            // rewardedAd may already be null here; the NullPointerException is caught, so only
            // this log entry is lost.
            AdLogger.logRewardedEvent(rewardedAd.getResponseInfo(), "RewardedAd", VellaRiaAd.sLowRewardName,
                    VellaRiaAd.sLowRewardId, rewardItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 预加载激励广告
     */
    public void preloadRewardAd() {
        // When a unit id is set, passing null also replaces any stored load listener, so an
        // earlier request started with a listener reports to nobody.
        loadRewardAd(null);
    }


    /**
     * 记录收入
     */
    @Override
    public void onPaidEvent(@NonNull AdValue adValue) {
        try {
            // If rewardedAd is null, this first getResponseInfo call throws and the catch skips
            // all four revenue logs, not just this one.
            AdLogger.logRevenueEvent(rewardedAd.getResponseInfo(), "RewardedAd", VellaRiaAd.sLowRewardName,
                    VellaRiaAd.sLowRewardId, adValue);

            AdLogger.logAdPaidEvent(adValue, rewardedAd.getResponseInfo().getMediationAdapterClassName());
            AdLogger.loadPurchaseAdPaidEvent(adValue, 0d);
            logAdValueBigQueryEvent(adEntrance, adValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initAd() {
    }

    private FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            String error = "reward Ad was failed to show..." + adError.getMessage();
            // Clears both the flag and the ad, so canShow() is false and the next loadRewardAd
            // starts a fresh request.
            hasAdToShow = false;
            rewardedAd = null;
            if (actionListener != null) {
                actionListener.onRewardedAdFailedToShow(adError);
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            // Only the flag is cleared, not rewardedAd: later callbacks still need the ad, and
            // loadRewardAd may now fetch the next ad while this one is on screen.
            hasAdToShow = false;
            if (actionListener != null) {
                actionListener.onRewardedAdOpened();
            }
            try {
                AdLogger.logShowEvent(rewardedAd.getResponseInfo(), "RewardedAd",
                        VellaRiaAd.sLowRewardName, VellaRiaAd.sLowRewardId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            // 需在清空rewardedAd之前上报，否则日志会被跳过
            logBigQueryEvent("ShowAdEnd", adEntrance, BIGQUERY_REMARK_SHOW_AD_END);
            // hasAdToShow is true here only if a newer ad loaded while this one was on screen.
            // Otherwise canShow() returns false from here, and BigQuery events for this ad are skipped.
            if (!hasAdToShow) {
                rewardedAd = null;
            }

            // recordAdLimit runs both when showing starts and again here on close.
            BidIntersAdManager.getInstance().recordAdLimit();
            if (actionListener != null) {
                actionListener.onRewardedAdClosed();
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            // Skipped like the other BigQuery events if rewardedAd is already null.
            logBigQueryEvent("ClickAd", adEntrance, BIGQUERY_REMARK_CLICK_AD);
            try {
                AdLogger.logClickEvent(rewardedAd.getResponseInfo(), "RewardedAd",
                        VellaRiaAd.sLowRewardName, VellaRiaAd.sLowRewardId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {

        @Override
        public void onAdLoaded(@NonNull RewardedAd reward) {
            // Clearing isRequestingAdmob lets another load start. Replacing rewardedAd means a
            // load that finishes during a show swaps in the new ad, which the dismiss handler then
            // keeps.
            isRequestingAdmob = false;
            hasAdToShow = true;
            rewardedAd = reward;
            // Routes this ad's revenue reports to onPaidEvent.
            reward.setOnPaidEventListener(LowRewardAdManager.this);
            if (adLoadListener != null) {
                adLoadListener.onRewardedAdLoaded();
            }
            try {
                AdLogger.logLoadSucEvent(reward.getResponseInfo(), "RewardedAd",
                        VellaRiaAd.sLowRewardName, VellaRiaAd.sLowRewardId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            isRequestingAdmob = false;
            hasAdToShow = false;
            String content = "reward failed, " + loadAdError.getMessage();
            // Drops any held ad, including one still on screen, so that ad's later callbacks find
            // rewardedAd null.
            rewardedAd = null;
            if (adLoadListener != null) {
                adLoadListener.onRewardedAdFailedToLoad(loadAdError);
            }
            try {
                AdLogger.logLoadFailEvent("RewardedAd", VellaRiaAd.sLowRewardName,
                        VellaRiaAd.sLowRewardId, loadAdError.getCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 增加日志：广告收益通过BigQuery上报的日志
     */
    private void logAdValueBigQueryEvent(String entrance, AdValue adValue) {
        try {
            // Revenue is logged only while an ad is held, because the network name and unit id are
            // read from it.
            if (rewardedAd == null) {
                return;
            }
            String network = AdLogger.getNetworkFromAd(rewardedAd.getResponseInfo());

            String revenue = "";
            String precision = "";
            if (adValue != null) {
                // Example: 1234567 micros gives 1.234567, formatted as "1.234567"; 500 micros
                // gives "0.000500". Locale.US keeps '.' as the separator whatever the device
                // locale is.
                double valueInMicros = adValue.getValueMicros() / 1000000.0d;
                DecimalFormatSymbols unitedState = DecimalFormatSymbols.getInstance(Locale.US);
                DecimalFormat format = new DecimalFormat("0.000000", unitedState);
                revenue = format.format(valueInMicros);
                // The precision type is sent as its integer text; a null adValue leaves both
                // revenue and precision empty.
                precision = String.valueOf(adValue.getPrecisionType());
            }
            BigQueryLogger.getInstance().logEvent("AdRevenue", "RewardedAd", revenue,
                    BIGQUERY_REMARK_AD_REVENUE, AdBaseEvent.getAdExtension(entrance, network, rewardedAd.getAdUnitId(), precision));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fed by this class: opened from onAdShowedFullScreenContent, failed-to-show from its failure
     * callback, closed from dismiss, and reward from onUserEarnedReward.
     */
    public interface RewardedAdActionListener {

        void onRewardedAdOpened();

        void onRewardedAdFailedToShow(AdError adError);

        void onRewardedAdClosed();

        void onUserEarnedReward(@NonNull RewardItem item);
    }

    /**
     * Failure comes from the SDK callback and also from the missing-id and exception paths in
     * loadRewardAd.
     */
    public interface RewardedAdLoadListener {

        void onRewardedAdLoaded();

        void onRewardedAdFailedToLoad(LoadAdError loadAdError);
    }

    /**
     * 增加日志：通过BigQuery组件上报的日志
     */
    private void logBigQueryEvent(String eventName, String entrance, String remark) {
        // Delegates to the four-argument form with an empty content field.
        logBigQueryEvent(eventName, entrance, "", remark);
    }

    /**
     * 增加日志：通过BigQuery组件上报的日志
     */
    private void logBigQueryEvent(String eventName, String entrance, String content, String remark) {
        try {
            // Every BigQuery event is dropped when no ad is held, because the extension data is
            // built from rewardedAd.
            if (rewardedAd == null) {
                return;
            }
            BigQueryLogger.getInstance().logEvent(eventName, "RewardedAd", content,
                    remark, AdBaseEvent.getRewardAdExtension(entrance, rewardedAd, ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed remark labels, one for each BigQuery event type sent by this class.
     */
    private static final String BIGQUERY_REMARK_CLICK_AD = "点击激励视频广告";
    private static final String BIGQUERY_REMARK_SHOW_AD_BEGIN = "展示激励视频广告";
    private static final String BIGQUERY_REMARK_SHOW_AD_END = "关闭激励视频广告";
    private static final String BIGQUERY_REMARK_AD_REVENUE = "广告收益";
    private static final String BIGQUERY_REMARK_REWARD_AD = "激励视频奖励";
}
