// Stand-in for FullScreenContentCallback of Google Mobile Ads (com.google.android.gms:play-services-ads):
// the show-time callback of full-screen ads, all methods no-ops to override.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
