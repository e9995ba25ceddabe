package com.vellaria.ad.manager;

/**
 * Told by the rewarded interstitial managers when the user has earned the ad's reward.
 */
public interface RewardAdCallback {

    void onUserEarnedReward();
}
