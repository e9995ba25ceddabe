package com.vellaria.ad.manager;

/**
 * Listener of the interstitial-type managers (splash, bid, low, app open, rewarded interstitial):
 * told when their ad loads, fails to load, opens and closes.
 */
public interface InterstitialAdCallback {

    void onInterstitialAdLoaded();

    void onInterstitialAdFailed();

    void onInterstitialAdOpened();

    void onInterstitialAdClosed();
}
