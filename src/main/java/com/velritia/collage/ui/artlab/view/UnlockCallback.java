/*
 * Receives the unlock dialog's buttons for one style. Confirm shows a reward ad at once when
 * RewardAdManager reports one can be shown; otherwise it switches the dialog to its waiting state
 * and starts a load, whose result RewardLoadCallback handles. Cancel clears the scroll view's
 * dialog field so a later tap can open a new dialog.
 */
package com.velritia.collage.ui.artlab.view;

import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.model.ArtStyleInfo;
import com.velritia.collage.ui.common.UnlockDialog;

class UnlockCallback implements UnlockDialog.UnlockListener {
    final ArtStyleInfoScrollView scrollView;
    final ArtStyleInfo style;

    UnlockCallback(final ArtStyleInfoScrollView scrollView, final ArtStyleInfo style) {
        this.scrollView = scrollView;
        this.style = style;
    }

    @Override
    public void onConfirm() {
        if(RewardAdManager.getInstance().canShow()) {
            scrollView.showRewardAd6(style);
        } else {
            if(scrollView.unlockDialog!=null) {
                scrollView.unlockDialog.showWaitingVideo();
            }

            RewardAdManager.getInstance().loadRewardAd(new RewardLoadCallback(this));
        }
    }

    @Override
    public void onCancel() {
        scrollView.unlockDialog = null;
    }
}
