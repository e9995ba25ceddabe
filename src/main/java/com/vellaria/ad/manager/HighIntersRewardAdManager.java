/*
 * Loads and shows one AdMob rewarded interstitial at a time through a shared, lazily created
 * instance. A load starts in requestRewardIntersAd unless no ad unit id is set, an ad is already
 * waiting, or a load is in flight; adLoadCallback then stores the ad or clears it and tells the
 * current InterstitialAdCallback. showRewardIntersAd shows the held ad when canShow allows it, and
 * fullScreenContentCallback updates the flags, notifies the listener and logs through AdLogger.
 * After a dismissal, the next load is queued. The flags hasAdToShow and isRequestingAdmob are
 * shared by the request path and every callback.
 */
package com.vellaria.ad.manager;

import android.app.Activity;
import android.os.Handler;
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
import com.velritia.collagemaker.Labels;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import app.rxutils.SchedulerTransformers;

/**
 * Implements both SDK listeners so the loaded ad can report revenue to this object and show() can
 * pass this object as the reward listener.
 */
public class HighIntersRewardAdManager implements OnUserEarnedRewardListener, OnPaidEventListener {

    private static final String TAG = Labels.text("", "");

    /**
     * Volatile so the unlocked first check in getInstance never sees a partly built instance.
     */
    private static volatile HighIntersRewardAdManager singleton = null;

    private RewardedInterstitialAd rewardedInterstitialAd;
    private RewardAdCallback rewardAdListener;
    private InterstitialAdCallback adListener;
    /**
     * True from a successful load until the ad is shown or fails to show, while
     * rewardedInterstitialAd may stay set while the ad is on screen.
     */
    private boolean hasAdToShow = false;
    /**
     * Set on each show and reused by every later click, close, reward and revenue log for that
     * showing.
     */
    private String adEntrance = null;
    /**
     * Start of the latest load, in milliseconds, used to compute the load duration reported by
     * both load callbacks.
     */
    private long requestTime = 0;
    /**
     * Blocks overlapping loads; both load callbacks clear it, and so does a throw from the load
     * call.
     */
    private boolean isRequestingAdmob = false;


    public static HighIntersRewardAdManager getInstance() {
        if (singleton == null) {
            synchronized (HighIntersRewardAdManager.class) {
                if (singleton == null) {
                    singleton = new HighIntersRewardAdManager();
                }
            }
        }
        return singleton;
    }

    public HighIntersRewardAdManager() {
        initAd();
    }

    private void initAd() {
    }

    /**
     * Checks the held ad object rather than hasAdToShow, so it stays true while a shown ad is
     * still on screen.
     */
    public boolean canShow() {
        if (VellaRiaAd.isBlockAds) {
            return false;
        }

        if (rewardedInterstitialAd != null) {
            return true;
        }

        return false;
    }

    @Override
    public void onPaidEvent(@NonNull AdValue adValue) {
        // Each logging call can throw, for example if the ad was released before the event
        // arrived, so all of them are wrapped to keep exceptions out of the SDK callback.
        try {
            Labels.text("", "");
            AdLogger.logRevenueEvent(rewardedInterstitialAd.getResponseInfo(), Labels.text("", ""), VellaRiaAd.sHighRewardIntersName, VellaRiaAd.sHighRewardIntersId, adEntrance, adValue);

            AdLogger.logAdPaidEvent(adValue, rewardedInterstitialAd.getResponseInfo().getMediationAdapterClassName());

            AdLogger.loadPurchaseAdPaidEvent(adValue, 0.0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
        Labels.text("", "");

        // The caller is told about the reward before logging, so a logging failure cannot stop the
        // notice.
        if (rewardAdListener != null) {
            rewardAdListener.onUserEarnedReward();
        }

        try {
            AdLogger.logRewardedEvent(rewardedInterstitialAd.getResponseInfo(), Labels.text("", ""), VellaRiaAd.sHighRewardIntersName, VellaRiaAd.sHighRewardIntersId, adEntrance, rewardItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void preloadRewardIntersAd() {
        // Passing null also replaces whatever listener was stored earlier.
        requestRewardIntersAd(null);
    }

    public void release() {
        rewardedInterstitialAd = null;
        hasAdToShow = false;
    }

    public void requestRewardIntersAd(InterstitialAdCallback l) {
        Labels.text("", "");
        // Stored before any early return, so even a call that starts no load replaces the
        // listener, and that listener gets no callback from this call.
        this.adListener = l;
        if (TextUtils.isEmpty(VellaRiaAd.sHighRewardIntersId)) {
            // No ad unit configured: report the failure to the listener after a short delay
            Observable.just("")
                    .delay(300, TimeUnit.MILLISECONDS)
                    .compose(SchedulerTransformers.computationToMain())
                    .subscribe(integer -> {
                        // Read when the 300 ms delay ends, so a listener set in the meantime is
                        // the one that gets the failure.
                        if (adListener != null) {
                            adListener.onInterstitialAdFailed();
                        }
                    });

            return;
        }

        if (hasAdToShow) {
            return;
        }

        if (isRequestingAdmob) {
            return;
        }

        // Set before the load call so a second request made before a callback arrives returns
        // early.
        isRequestingAdmob = true;
        try {
            requestTime = System.currentTimeMillis();
            AdRequest adRequest = new AdRequest.Builder().build();
            // Loads with the application context, so no activity is needed until show time.
            RewardedInterstitialAd.load(VellaRiaAd.applicationContext, VellaRiaAd.sHighRewardIntersId, adRequest,
                    adLoadCallback);
            AdLogger.logAdRequestEvent(Labels.text("", ""), VellaRiaAd.sHighRewardIntersName, VellaRiaAd.sHighRewardIntersId);
        } catch (Exception e) {
            e.printStackTrace();
            isRequestingAdmob = false;
            if (adListener != null) {
                adListener.onInterstitialAdFailed();
            }
        }
    }

    private RewardedInterstitialAdLoadCallback adLoadCallback = new RewardedInterstitialAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            isRequestingAdmob = false;

            //禁用掉
            hasAdToShow = false;

            Labels.text("", "");
            Labels.text("", "");
            // Clearing the ad makes canShow return false until a later load succeeds.
            rewardedInterstitialAd = null;
            if (adListener != null) {
                adListener.onInterstitialAdFailed();
            }


            try {
                // For example, requestTime 1000 and now 2500 give a loadTime of 1500 ms.
                long loadTime = System.currentTimeMillis() - requestTime;
                AdLogger.logLoadFailEvent(Labels.text("", ""), VellaRiaAd.sHighRewardIntersName, VellaRiaAd.sHighRewardIntersId, loadAdError.getCode(), loadTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
            isRequestingAdmob = false;
            hasAdToShow = true;
            rewardedInterstitialAd = ad;

            // Attached at load time so revenue events from the later showing reach onPaidEvent.
            rewardedInterstitialAd.setOnPaidEventListener(HighIntersRewardAdManager.this);

            Labels.text("", "");
            Labels.text("", "");

            if (adListener != null) {
                adListener.onInterstitialAdLoaded();
            }

            try {
                long loadTime = System.currentTimeMillis() - requestTime;
                AdLogger.logLoadSucEvent(rewardedInterstitialAd.getResponseInfo(), Labels.text("", ""), VellaRiaAd.sHighRewardIntersName, VellaRiaAd.sHighRewardIntersId, loadTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void setAdListener(InterstitialAdCallback adListener) {
        this.adListener = adListener;
    }

    public void setRewardAdListener(RewardAdCallback rewardAdListener) {
        this.rewardAdListener = rewardAdListener;
    }

    public void showRewardIntersAd(Activity act, String adEntrance) {
        try {
            if (canShow()) {
                this.adEntrance = adEntrance;
                // The content callback is attached right before each show, so the callbacks below
                // apply to this showing.
                rewardedInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                rewardedInterstitialAd.show(act, this);
                // The same recordAdLimit call is also made on dismissal, so it runs twice for each
                // ad that is shown and closed.
                BidIntersAdManager.getInstance().recordAdLimit();

                AdLogger.logToShowEvent(Labels.text("", ""), VellaRiaAd.sHighRewardIntersName, VellaRiaAd.sHighRewardIntersId, adEntrance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();
            Labels.text("", "");
            Labels.text("", "");
            try {
                AdLogger.logClickEvent(rewardedInterstitialAd.getResponseInfo(), Labels.text("", ""), VellaRiaAd.sHighRewardIntersName, VellaRiaAd.sHighRewardIntersId, adEntrance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            Labels.text("", "");
            Labels.text("", "");
            AdLogger.logCloseEvent(rewardedInterstitialAd.getResponseInfo(),
                    Labels.text("", ""),
                    VellaRiaAd.sHighRewardIntersName, VellaRiaAd.sHighRewardIntersId, adEntrance);

            // A replacement loaded while this ad was on screen is kept.
            if (!hasAdToShow) {
                rewardedInterstitialAd = null;
            }


            BidIntersAdManager.getInstance().recordAdLimit();

            //200ms后再请求下一个广告
            new Handler().postDelayed(() -> {
                // The Handler is bound to the calling thread's looper, and the request passes
                // null, so it also clears the stored listener.
                requestRewardIntersAd(null);
            }, 200);

            // This runs before the delayed request fires, so the listener that was set before the
            // show still receives the close.
            if (adListener != null) {
                adListener.onInterstitialAdClosed();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);

            Labels.text("", "");
            Labels.text("", "");

            // Both are cleared so the next request is not blocked; unlike dismissal, no new load
            // is queued here.
            hasAdToShow = false;

            rewardedInterstitialAd = null;

            AdLogger.logAdFailFeedbackEvent(Labels.text("", "") + adEntrance, Labels.text("", ""));
            if (adListener != null) {
                adListener.onInterstitialAdFailed();
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            Labels.text("", "");

            Labels.text("", "");

            // Cleared once the ad is on screen so a request during display can load a replacement,
            // while the ad object is kept for the click and close logs.
            hasAdToShow = false;

            if (adListener != null) {
                adListener.onInterstitialAdOpened();
            }

            try {
                // Uses the entrance saved by showRewardIntersAd for this showing.
                AdLogger.logShowEvent(rewardedInterstitialAd.getResponseInfo(), Labels.text("", ""), VellaRiaAd.sHighRewardIntersName, VellaRiaAd.sHighRewardIntersId, adEntrance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
