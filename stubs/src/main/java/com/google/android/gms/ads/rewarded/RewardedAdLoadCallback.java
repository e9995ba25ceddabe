// Stand-in for RewardedAdLoadCallback of Google Mobile Ads (com.google.android.gms:play-services-ads). The
// code overrides both generations of it: onAdLoaded/onAdFailedToLoad(LoadAdError) of SDK 20+ and
// onRewardedAdLoaded/onRewardedAdFailedToLoad(int) of the older SDKs, so both are here as no-ops.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {

    @Deprecated
    public void onRewardedAdLoaded() {
    }

    @Deprecated
    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
