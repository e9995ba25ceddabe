// Stand-in for AdListener of Google Mobile Ads (com.google.android.gms:play-services-ads): the banner,
// native and old-style interstitial listener, all methods no-ops to override. It carries both the
// onAdFailedToLoad(LoadAdError) of SDK 20+ and the onAdFailedToLoad(int) of older SDKs, as the code uses
// both.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    /** The pre-20 form; the old InterstitialAd of this stand-in reports through it. */
    @Deprecated
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
