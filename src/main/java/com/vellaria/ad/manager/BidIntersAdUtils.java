/*
 * Decides whether an interstitial ad can be shown, and shows one, by checking three sources in a
 * fixed priority: the splash-period ad, then the bid interstitial, then a low-tier guarantee ad.
 * canShowIntersAd and showInterstitialAd first ask BidIntersAdManager.shouldShow as a frequency
 * gate and record a try when it refuses; the NoLimit variants skip that gate. Each time no splash
 * or bid ad is ready, the per-activity no-fill counter in IntersAdHelper is increased, and that
 * counter decides whether the guarantee ad is preloaded or shown. Resetting the counter right
 * before any show call ties it to consecutive misses, and failures are reported to AdLogger with
 * the scene tag.
 */
package com.vellaria.ad.manager;

import android.app.Activity;

import com.vellaria.ad.util.IntersAdHelper;
import com.velritia.collagemaker.Labels;

/**
 * Bid Interstitial Ad 工具类
 */
public final class BidIntersAdUtils {
    
    /**
     * Only starts a bid interstitial load; the show methods also call this whenever neither the
     * splash nor the bid ad is ready.
     */
    public static void requestBidIntersAd(){
        BidIntersAdManager.getInstance().requestInterstitialAd();
    }

    public static boolean canShowIntersAd(Activity activity) {
        boolean canShow = false;

        // When the frequency gate refuses, the attempt is counted and false is returned without
        // looking at any loaded ad.
        if (!BidIntersAdManager.getInstance().shouldShow()) {
            Labels.get("", "");
            Labels.get("", "");
            BidIntersAdManager.getInstance().recordCountTry();
            return false;
        }

        // Same priority as the show path; the guarantee ad counts only when
        // IntersAdHelper.needShowGuaranteeAd allows it for this activity and a low-tier ad is
        // loaded.
        if (SplashAdManager.getInstance().canShowNoLimit()
                || BidIntersAdManager.getInstance().canShowNoLimit()
                || (IntersAdHelper.needShowGuaranteeAd(activity) && LowIntersAdManager.getInstance().canShowNoLimit())) {
            canShow = true;
        }

        return canShow;
    }

    /**
     * Same availability check as canShowIntersAd but without the frequency gate, so it records no
     * try and reflects only whether an ad is loaded.
     */
    public static boolean canShowIntersAdNoLimit(Activity activity) {
        boolean canShow = false;

        if (SplashAdManager.getInstance().canShowNoLimit()
                || BidIntersAdManager.getInstance().canShowNoLimit()
                || (IntersAdHelper.needShowGuaranteeAd(activity) && LowIntersAdManager.getInstance().canShowNoLimit())) {
            canShow = true;
        }

        return canShow;
    }

    /**
     * Interstial Ad 全屏广告展示，对外暴露
     *
     * @param adFrag   广告插入场景标签
     * @return true 表示展示广告 false 表示没有广告可展示
     */
    public static boolean showInterstitialAd(Activity activity, String adFrag) {
        // Stays false on every path where no show call is made.
        boolean result = false;

        // 达到广告展示频率控制了，直接本次机会不ins
        if (!BidIntersAdManager.getInstance().shouldShow()) {
            BidIntersAdManager.getInstance().recordCountTry();//记录失败了

            Labels.get("", "");
            new StringBuilder().append(adFrag).append(Labels.get("", ""));
            // With ads blocked, only the failure is logged: the no-fill counter is not increased
            // and no guarantee ad is preloaded.
            if (VellaRiaAd.isBlockAds) {
                AdLogger.logAdFailFeedbackEvent(adFrag, Labels.get("", ""));
            } else {
                //检测Splash是否有广告
                if (SplashAdManager.getInstance().canShowNoLimit() || BidIntersAdManager.getInstance().canShowNoLimit()) {
                    // An ad is loaded but the gate refused it, so this is logged as a failure
                    // without counting a no-fill.
                    AdLogger.logAdFailFeedbackEvent(adFrag, Labels.get("", ""));
                } else {
                    //记录触发的次数
                    IntersAdHelper.addNoFillCnt(activity);
                    // The counter was just increased, so the preload decision already includes
                    // this attempt.
                    if (IntersAdHelper.needPreloadGuaranteeAd(activity)) {
                        //预加载兜底广告，此处不调用show
                        LowIntersAdManager.getInstance().requestInterstitialAd();
                    }
                    AdLogger.logAdFailFeedbackEvent(adFrag, Labels.get("", ""));
                }
            }
            return result;
        }

        //表示没有限制
        //检测Splash是否有广告
        if (SplashAdManager.getInstance().canShowNoLimit()) {
            // The extra event is logged only when getShowByCnt returns true; the show happens
            // either way.
            if (BidIntersAdManager.getInstance().getShowByCnt()) {
                AdLogger.logEvent(Labels.get("", ""), Labels.get("", ""), Labels.get("", ""));
            }
            //show过splash period广告
            IntersAdHelper.resetNoFillCnt(activity);
            Labels.get("", "");
            new StringBuilder().append(adFrag).append(Labels.get("", ""));
            // The result is whatever the splash manager's show call returns; the no-fill counter
            // is reset before the call even if that show then fails.
            result = SplashAdManager.getInstance().showIntersAdNoLimit(activity, adFrag);
        } else if (BidIntersAdManager.getInstance().canShowNoLimit()) {
            if (BidIntersAdManager.getInstance().getShowByCnt()) {
                AdLogger.logEvent(Labels.get("", ""), Labels.get("", ""), Labels.get("", ""));
            }
            //show过period广告
            IntersAdHelper.resetNoFillCnt(activity);
            Labels.get("", "");
            new StringBuilder().append(adFrag).append(Labels.get("", ""));
            result = BidIntersAdManager.getInstance().showIntersAdNoLimit(activity, adFrag);
        } else {
            Labels.get("", "");
            new StringBuilder().append(adFrag).append(Labels.get("", ""));
            // Neither the splash nor the bid ad is ready, so a new bid load starts before falling
            // back to the guarantee ad.
            BidIntersAdManager.getInstance().requestInterstitialAd();
            //记录触发的次数
            IntersAdHelper.addNoFillCnt(activity);
            if (IntersAdHelper.needPreloadGuaranteeAd(activity)) {
                //预加载兜底广告，此处不调用show
                LowIntersAdManager.getInstance().requestInterstitialAd();
            }
            // The guarantee ad is shown only when the helper allows it and one is loaded;
            // otherwise result stays false.
            if (IntersAdHelper.needShowGuaranteeAd(activity) && LowIntersAdManager.getInstance().canShowNoLimit()) {
                if (BidIntersAdManager.getInstance().getShowByCnt()) {
                    AdLogger.logEvent(Labels.get("", ""), Labels.get("", ""), Labels.get("", ""));
                }
                //show过兜底广告的展示次数
                IntersAdHelper.resetNoFillCnt(activity);
                result = LowIntersAdManager.getInstance().showIntersAdNoLimit(activity, adFrag);
            }
            // Covers both a missing guarantee ad and a guarantee show call that returned false.
            if (!result) {
                AdLogger.logAdFailFeedbackEvent(adFrag, Labels.get("", ""));
            }
        }

        return result;
    }

    /**
     * 展示interstial ad,不判断策略
     */
    public static boolean showIntersAdNoLimit(Activity activity, String adFrag) {
        // Unlike showInterstitialAd, this skips shouldShow and records no try, and isBlockAds is
        // checked only on the fallback path, after the splash and bid ads are found not ready.
        boolean result = false;

        if (SplashAdManager.getInstance().canShowNoLimit()) {
            //show过splash period广告
            Labels.get("", "");
            new StringBuilder().append(adFrag).append(Labels.get("", ""));
            IntersAdHelper.resetNoFillCnt(activity);
            result = SplashAdManager.getInstance().showIntersAdNoLimit(activity, adFrag);
        } else if (BidIntersAdManager.getInstance().canShowNoLimit()) {
            //show过period广告
            Labels.get("", "");
            new StringBuilder().append(adFrag).append(Labels.get("", ""));
            IntersAdHelper.resetNoFillCnt(activity);
            result = BidIntersAdManager.getInstance().showIntersAdNoLimit(activity, adFrag);
        } else {
            Labels.get("", "");
            new StringBuilder().append(adFrag).append(Labels.get("", ""));
            BidIntersAdManager.getInstance().requestInterstitialAd();

            // With ads blocked, the bid load has still been requested, but no no-fill is counted
            // and no guarantee ad is tried.
            if (VellaRiaAd.isBlockAds) {
                AdLogger.logAdFailFeedbackEvent(adFrag, Labels.get("", ""));
            } else {
                //记录触发的次数
                IntersAdHelper.addNoFillCnt(activity);
                if (IntersAdHelper.needPreloadGuaranteeAd(activity)) {
                    //预加载兜底广告，此处不调用show
                    LowIntersAdManager.getInstance().requestInterstitialAd();
                }
                //对于兜底广告仍然需要单独控制次数，表示是否有机会曝光
                if (IntersAdHelper.needShowGuaranteeAd(activity) && LowIntersAdManager.getInstance().canShowNoLimit()) {
                    //show过兜底广告的展示次数
                    IntersAdHelper.resetNoFillCnt(activity);
                    result = LowIntersAdManager.getInstance().showIntersAdNoLimit(activity, adFrag);
                }

                //上报无广告展示事件
                if (!result) {
                    AdLogger.logAdFailFeedbackEvent(adFrag, Labels.get("", ""));
                }
            }

        }

        return result;
    }





}
