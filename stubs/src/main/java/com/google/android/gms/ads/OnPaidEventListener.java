// Stand-in for OnPaidEventListener of Google Mobile Ads (com.google.android.gms:play-services-ads).
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
