/*
 * Holds the string constants for ad types, event names and readable ad names used when ad events
 * are logged, plus two builders for the comma-separated extension field sent with each event. Both
 * builders write platform, entrance and ad unit id in that order, and add the currency and
 * precision only when a precision type is given; for example ("home", "net", "id1", "2") gives
 * "AdPlatform:net,Entrance:home,AdUnitId:id1,Currency:USD,PrecisionType:2".
 */
package com.vellaria.ad.manager;

import android.text.TextUtils;

import com.google.android.gms.ads.rewarded.RewardedAd;

public class AdBaseEvent {

    /**
     * Ad type values passed as the type argument to the logging calls.
     */
    public static final String AD_TYPE_NATIVE = "Native";
    public static final String AD_TYPE_BANNER = "BannerAd";
    public static final String AD_TYPE_INTERS = "InterstitialAd";
    public static final String AD_TYPE_OPEN_AD = "AppOpen";
    public static final String AD_TYPE_REWARD = "RewardedAd";
    public static final String AD_TYPE_INTERS_REWARD = "RewardedInterstitialAd";
    //事件
    public static final String ShowAdBegin = "ShowAdBegin";
    public static final String ShowAdEnd = "ShowAdEnd";
    public static final String ClickAd = "ClickAd";
    public static final String AdReward = "AdReward";
    public static final String AdRevenue = "AdRevenue";
    //广告名称
    public static final String AD_NAME_OPEN_AD = "开屏广告";
    public static final String AD_NAME_BANNER = "横幅广告";
    public static final String AD_NAME_INTERS = "插页式广告";
    public static final String AD_NAME_INTERS_REWARD = "插页式激励视频广告";
    public static final String AD_NAME_NATIVE = "原生广告";
    public static final String AD_NAME_REWARD = "激励视频广告";

    public static String getAdExtension(String entrance, String adSource, String adUnitId, String precisionType) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("AdPlatform:" + adSource);
        stringBuilder.append(",Entrance:" + entrance);
        stringBuilder.append(",AdUnitId:" + adUnitId);
        // An empty or null precision type marks a non-revenue event, so the currency part is left
        // out.
        if (!TextUtils.isEmpty(precisionType)) {
            stringBuilder.append(",Currency:USD,PrecisionType:" + precisionType);
        }
        return stringBuilder.toString();
    }

    /**
     * Same layout as getAdExtension, but it reads the platform and ad unit id from the rewarded
     * ad; a null ad yields empty values, and a null network or unit id is written as "null".
     */
    public static String getRewardAdExtension(String entrance, RewardedAd rewardedAd, String precisionType) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("AdPlatform:" + (rewardedAd == null ? "" : String.valueOf(AdLogger.getNetworkFromAd(rewardedAd.getResponseInfo()))));
        stringBuilder.append(",Entrance:" + entrance);
        stringBuilder.append(",AdUnitId:" + (rewardedAd == null ? "" : String.valueOf(rewardedAd.getAdUnitId())));
        if (!TextUtils.isEmpty(precisionType)) {
            stringBuilder.append(",Currency:USD,PrecisionType:" + precisionType);
        }
        return stringBuilder.toString();
    }
}
