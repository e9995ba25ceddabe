package com.vellaria.ad.manager;

/**
 * Implemented next to InterstitialAdCallback by a listener that also wants the paid value of each
 * impression, in micros.
 */
public interface AdrCallback {

    void onAdValue(long valueMicros);
}
