// Stand-in for InterstitialAd of Facebook Audience Network (com.facebook.android:audience-network-sdk).
// loadAd reports AdError.NO_FILL to the listener's onError on the main thread, as the real SDK does when
// no ad is available, so no ad is ever loaded or shown.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {

    private static final String TAG = "AudienceNetwork";

    private final String placementId;
    private InterstitialAdExtendedListener adListener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdExtendedListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        Log.i(TAG, "interstitial " + placementId + ": no fill");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onError(this, AdError.NO_FILL);
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean isAdInvalidated() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
