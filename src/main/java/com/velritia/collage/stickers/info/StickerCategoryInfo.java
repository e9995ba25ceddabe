/*
 * Sticker category group with a banner icon, whose VIP lock counts only while the ad unlock
 * manager has not unlocked this group id.
 */
package com.velritia.collage.stickers.info;

import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.model.GroupBaseInfo;

public class StickerCategoryInfo extends GroupBaseInfo<StickerInfo> {
    public String bannerIcon;

    /**
     * 是否处于会员锁定状态（已广告解锁的分组不算锁定）
     * @return true：仍被锁定
     */
    @Override
    public boolean isVipLocked() {
        return super.isVipLocked() && !AdUnlockManager.getInstance().isStickerAdUnlocked(this.groupId);
    }
}
