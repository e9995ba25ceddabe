/*
 * Shows one Facebook and one AdMob interstitial, preferring Facebook when both are ready, and
 * gates display on the ad-block flag, network connectivity and a per-key rate limiter. getInstance
 * builds the single instance, whose constructor creates each network's ad object only when its
 * unit id in VellaRiaAd is non-empty. requestInterstitialAd then loads whichever ad is not ready,
 * and the show methods display a ready ad and record the action group in the limiter. Callers pass
 * an action-group string, and calls that use the same string share one rate window.
 */
package com.vellaria.ad.manager;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdExtendedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.vellaria.ad.util.Helper;
import com.vellaria.ad.util.RateLimiter;

import java.util.concurrent.TimeUnit;

/**
 * Admob和Facebook 的 InterstitialAd
 * 广告有频率控制
 */
public final class InterstitialAdManager {

    /**
     * Lazily created single instance. The constructor reads the ad unit ids from VellaRiaAd, so
     * they must be set before the first call.
     */
    private static volatile InterstitialAdManager sInstance;
    /**
     * Default action group used by the parameterless methods, so all of them share one rate
     * window.
     */
    private final static String INTERSTITIAL_KEY = "INTERSTITIAL_KEY";
    /**
     * setAdTimeLimit replaces this with a new instance, so records kept by the earlier limiter are
     * no longer consulted.
     */
    private RateLimiter<String> rateLimiter;
    private InterstitialAd fbInterstitialAd;
    private com.google.android.gms.ads.InterstitialAd mobInterstitialAd;
    /**
     * Set before a Facebook loadAd call and cleared by that ad's onAdLoaded or onError callback,
     * so a second Facebook load cannot start while one is in flight.
     */
    private boolean isFbNetworkWorkLoading = false;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building one.
     */
    public static InterstitialAdManager getInstance() {
        if (sInstance == null) {
            synchronized (InterstitialAdManager.class) {
                if (sInstance == null) {
                    sInstance = new InterstitialAdManager();
                }
            }
        }
        return sInstance;
    }

    private InterstitialAdManager() {
        // Default duration is 15 minutes per action group until setAdTimeLimit changes it.
        rateLimiter = new RateLimiter<>(15, TimeUnit.MINUTES);
        initAd();
    }

    /**
     * A null or empty id leaves that network's field null, and every later method checks for null,
     * so that network is skipped for the life of the instance.
     */
    private void initAd() {
        if (!TextUtils.isEmpty(VellaRiaAd.sFbInterstitialId)) {
            initFbInterstitialAd();
        }
        if (!TextUtils.isEmpty(VellaRiaAd.sMobInterstitialId)) {
            initAdmobInterstitialAd();
        }
    }

    private void initFbInterstitialAd() {
        try {
            Log.e("InterstitialAd", "initFbInterstitialAd");
            fbInterstitialAd = new InterstitialAd(VellaRiaAd.applicationContext, VellaRiaAd.sFbInterstitialId);
            fbInterstitialAd.setAdListener(new InterstitialAdExtendedListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    Log.e("InterstitialAd", "FBInterstitialAd failed : " + adError.getErrorMessage());
                    // Clearing the flag on error lets the next requestInterstitialAd try the
                    // Facebook load again.
                    isFbNetworkWorkLoading = false;
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    Log.e("InterstitialAd", "FBinterstitial onAdLoaded");
                    isFbNetworkWorkLoading = false;
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    Log.e("InterstitialAd", "FBinterstitial Opened");
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {

                }

                @Override
                public void onInterstitialActivityDestroyed() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initAdmobInterstitialAd() {
        try {
            mobInterstitialAd = new com.google.android.gms.ads.InterstitialAd(VellaRiaAd.applicationContext);
            mobInterstitialAd.setAdUnitId(VellaRiaAd.sMobInterstitialId);
            mobInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.e("CCC", "initAdmobInterstitialAd onAdLoaded");
                }

                @Override
                public void onAdOpened() {
                    Log.e("CCC", "admob InterstitialAd Opened");
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    Log.e("CCC", "interstitial onAdFailedToLoad" + " errorCode " + i);
                }


                @Override
                public void onAdClosed() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否可以展示
     */
    public boolean canShow() {
        return canShow(INTERSTITIAL_KEY);
    }

    /**
     * Checks only the block flag, connectivity and the limiter, not whether any ad is loaded, so
     * true does not mean a show call will display anything.
     */
    public boolean canShow(String actionGroup) {
        if (VellaRiaAd.isBlockAds) {
            return false;
        }
        if (!Helper.isNetWorkConnected(VellaRiaAd.applicationContext)) {
            return false;
        }
        return rateLimiter == null || rateLimiter.shouldFetch(actionGroup);
    }

    /**
     * Checks readiness but never consults or records in the limiter, so calling it has no effect
     * on rate windows.
     */
    public boolean canShowWithoutLimiter() {
        if (VellaRiaAd.isBlockAds) {
            return false;
        }
        if (!Helper.isNetWorkConnected(VellaRiaAd.applicationContext)) {
            return false;
        }
        try {
            if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded() && !fbInterstitialAd.isAdInvalidated()) {
                return true;
            }
            if (mobInterstitialAd != null && mobInterstitialAd.isLoaded()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adaptive Loading request
     */
    public void requestInterstitialAd() {
        Log.e("InterstitialAd", "requestInterstitialAd");
        // Facebook loads only when no usable ad is held and no load is in flight; a loaded but
        // invalidated ad counts as needing a reload.
        if (fbInterstitialAd != null && (!fbInterstitialAd.isAdLoaded() || fbInterstitialAd.isAdInvalidated()) && !isFbNetworkWorkLoading) {
            try {
                Log.e("InterstitialAd", "requestInterstitialAd ------- fb");
                isFbNetworkWorkLoading = true;
                fbInterstitialAd.loadAd();
            } catch (Exception e) {
                e.printStackTrace();
                // Reset here because a throwing loadAd never reaches the listener, and the flag
                // would otherwise block every later Facebook load.
                isFbNetworkWorkLoading = false;
            }
        }

        // AdMob keeps no in-flight flag, so it is reloaded whenever isLoaded is false, including
        // while an earlier load is still pending.
        if (mobInterstitialAd != null && !mobInterstitialAd.isLoaded()) {
            try {
                Log.e("InterstitialAd", "requestInterstitialAd ------- admob");
                AdRequest.Builder builder = new AdRequest.Builder();
                mobInterstitialAd.loadAd(builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showInterstitialAd() {
        showInterstitialAd(INTERSTITIAL_KEY);
    }

    /**
     * At most one ad is shown per call: Facebook if it holds a valid loaded ad, otherwise AdMob if
     * loaded. The limiter records only after show returns normally, so an exception from show
     * leaves the window unrecorded.
     */
    public void showInterstitialAd(String actionGroup) {
        if (!canShow(actionGroup)) {
            return;
        }

        try {
            if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded() && !fbInterstitialAd.isAdInvalidated()) {
                fbInterstitialAd.show();
                if (rateLimiter != null) {
                    rateLimiter.record(actionGroup);
                }
            } else if (mobInterstitialAd != null && mobInterstitialAd.isLoaded()) {
                mobInterstitialAd.show();
                if (rateLimiter != null) {
                    rateLimiter.record(actionGroup);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showOnlyAdmobInterstitialAd() {
        showOnlyAdmobInterstitialAd(INTERSTITIAL_KEY);
    }

    /**
     * Ignores a ready Facebook ad, but records under the same action group, so it uses the same
     * quota as showInterstitialAd with that key.
     */
    public void showOnlyAdmobInterstitialAd(String actionGroup) {
        if (!canShow(actionGroup)) {
            return;
        }
        try {
            if (mobInterstitialAd != null && mobInterstitialAd.isLoaded()) {
                mobInterstitialAd.show();
                if (rateLimiter != null) {
                    rateLimiter.record(actionGroup);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Skips the limiter check yet records under INTERSTITIAL_KEY, so a show here also limits the
     * parameterless canShow and showInterstitialAd.
     */
    public void showInterstitialAdWithoutLimiter() {
        if (VellaRiaAd.isBlockAds) {
            return;
        }
        if (!Helper.isNetWorkConnected(VellaRiaAd.applicationContext)) {
            return;
        }
        try {
            if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded() && !fbInterstitialAd.isAdInvalidated()) {
                fbInterstitialAd.show();
                if (rateLimiter != null) {
                    rateLimiter.record(INTERSTITIAL_KEY);
                }
            } else if (mobInterstitialAd != null && mobInterstitialAd.isLoaded()) {
                mobInterstitialAd.show();
                if (rateLimiter != null) {
                    rateLimiter.record(INTERSTITIAL_KEY);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument is read as milliseconds, so 60000 sets a one-minute duration where the default
     * is 15 minutes.
     */
    public void setAdTimeLimit(long timeoutMills) {
        rateLimiter = new RateLimiter<>(timeoutMills, TimeUnit.MILLISECONDS);
    }

}
