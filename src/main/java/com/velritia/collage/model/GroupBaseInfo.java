/*
 * Adds group identity and a typed item list to a resource, and checks VIP locking per content kind
 * against ad unlocks recorded by group id.
 */
package com.velritia.collage.model;

import com.velritia.collage.config.AdUnlockManager;

import java.util.ArrayList;

public class GroupBaseInfo<T extends BaseResInfo> extends BaseResInfo {

    public String groupName;
    public String groupIcon;
    public int groupId;

    public ArrayList<T> items;

    public String getGroupIcon() {
        return groupIcon;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * type 0, 1 and 2 select the sticker, poster and pattern unlock checks; any other value
     * reports unlocked.
     */
    public boolean isVipLocked(int type) {
        if (type == 0) {
            return isVipLocked() && !AdUnlockManager.getInstance().isStickerAdUnlocked(groupId);
        } else if (type == 1) {
            return isVipLocked() && !AdUnlockManager.getInstance().isPosterAdUnlocked(groupId);
        } else if (type == 2) {
            return isVipLocked() && !AdUnlockManager.getInstance().isPatternAdUnlocked(groupId);
        }

        return false;
    }
}
