// Stand-in for RewardItem of Google Mobile Ads (com.google.android.gms:play-services-ads).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
