/*
 * Describes an art-style resource whose model file sits under the art-style cache folder, and
 * whose VIP flag also takes user VIP status and ad unlocks into account.
 */
package com.velritia.collage.model;

import com.velritia.collage.App;
import com.velritia.collage.artstyle.ArtStyleConfig;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.settings.PreferenceHelper;

public class ArtStyleInfo extends BaseResInfo {
    public String modelPath;

    public String paramPath;

    public String getRealModelPath() {
        return String.format("%s/%s/%s", ArtStyleConfig.getInstance().getCache().getPath(), folderName, modelPath);
    }

    @Override
    public boolean isVip() {
        // Base isVipLocked reads the isVip field directly, so this override does not change
        // isVipLocked.
        return super.isVip() && !PreferenceHelper.isVip(App.getAppContext()) && !AdUnlockManager.getInstance().isArtStyleAdUnlocked(resId);
    }
}
