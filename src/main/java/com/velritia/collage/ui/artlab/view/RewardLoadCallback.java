/*
 * Handles the outcome of loading a reward ad that was not ready when the user confirmed an unlock.
 * Both outcomes first check the scroll view's unlockDialog, and a null field means the user
 * cancelled or the flow already ended, so nothing more happens. On success it shows the ad; on
 * failure it tells the dialog no ad is available and, when the interstitial manager allows it,
 * shows an interstitial instead, records the unlock, selects the style and closes the dialog.
 */
package com.velritia.collage.ui.artlab.view;

import com.google.android.gms.ads.LoadAdError;
import com.vellaria.ad.manager.BidIntersAdManager;
import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.util.DebugLog2;

class RewardLoadCallback implements RewardAdManager.RewardedAdLoadListener {
    final UnlockCallback unlockCallback;

    RewardLoadCallback(final UnlockCallback callback) {
        unlockCallback = callback;
    }

    @Override
    public void onRewardedAdLoaded() {
        DebugLog2.logMessage("onRewardedAdLoaded ");
        if(unlockCallback.scrollView.unlockDialog == null) {
            return;
        }

        unlockCallback.scrollView.showRewardAd6(unlockCallback.style);
    }

    @Override
    public void onRewardedAdFailedToLoad(LoadAdError adError) {
        DebugLog2.logMessage("onRewardedAdFailedToLoad = " + adError.getMessage());

        if(unlockCallback.scrollView.unlockDialog == null) {
            return;
        }

        unlockCallback.scrollView.unlockDialog.showNoAd();

        if(BidIntersAdManager.getInstance().canShowNoLimit()) {
            // The cast relies on the dialog check above, since showUnlockDialog only creates a
            // dialog when the context is a BaseActivity.
            BidIntersAdManager.getInstance().showIntersAdNoLimit((BaseActivity) unlockCallback.scrollView.getContext(), "art_res_reward");
            AdUnlockManager.getInstance().addArtStyleAdId(unlockCallback.style.resId);

            if (unlockCallback.scrollView.itemClickListener != null) {
                unlockCallback.scrollView.itemClickListener.onStyleSelected(unlockCallback.style);
            }

            if(unlockCallback.scrollView.unlockDialog != null) {
                unlockCallback.scrollView.unlockDialog.dismiss();
                unlockCallback.scrollView.unlockDialog = null;
            }
        }
    }
}
