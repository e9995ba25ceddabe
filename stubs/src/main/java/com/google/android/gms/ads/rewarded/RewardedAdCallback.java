// Stand-in for the pre-20 RewardedAdCallback of Google Mobile Ads (com.google.android.gms:play-services-ads):
// the show-time callback of the old rewarded API, all methods no-ops to override.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {

    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public void onUserEarnedReward(RewardItem rewardItem) {
    }

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
