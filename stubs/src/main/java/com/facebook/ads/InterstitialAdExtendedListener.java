// Stand-in for InterstitialAdExtendedListener of Facebook Audience Network
// (com.facebook.android:audience-network-sdk), with the methods of the 5.x listener the code implements
// (the served 5.8.0 adds rewarded-ad methods the code does not implement).
package com.facebook.ads;

public interface InterstitialAdExtendedListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onInterstitialActivityDestroyed();
}
