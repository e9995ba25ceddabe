// Stand-in for RewardedInterstitialAdLoadCallback of Google Mobile Ads 20+ (com.google.android.gms:play-services-ads).
package com.google.android.gms.ads.rewardedinterstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedInterstitialAdLoadCallback extends AdLoadCallback<RewardedInterstitialAd> {
}
