/*
 * Supplies the pattern (background) variant of the home group list by filling in the base
 * fragment's hooks. It sets mode 2 and its config key, reads the bundled pattern JSON asset as the
 * local config, and parses it into pattern groups. It also decides per group whether an ad unlock
 * is still needed and whether the group counts as downloaded. A group click opens the single-photo
 * selector with the group's first item.
 */
package com.velritia.collage.ui.main.fragment;

import android.view.View;

import com.velritia.collage.config.ResourceGroupParser;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.GroupBaseInfo;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collage.ui.tusdk.adjust.EditActionIds;

import java.util.List;

public class BackgroundLibFragment extends HomeGroupInfoFragment {

    @Override
    protected void updateConfigKey() {
        mode = 2;
        configKey = "home_pattern_config";
    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
    }

    @Override
    protected void loadLocalConfig() {
        super.loadLocalConfig();
    }

    @Override
    protected String loadLocalJson() {
        return AssetUtils.readAssetText(getContext(), "json_home_pattern_config.json");
    }

    @Override
    protected List<GroupBaseInfo<? extends BaseResInfo>> parseGroups(String jsonString) {
        return ResourceGroupParser.parsePatternGroups(jsonString);
    }

    @Override
    protected void onGroupClick(int parentPosition) {
        BaseResInfo patternInfo = findFirstItem(parentPosition);
        // The pattern's resId and its group id both go to the selector under the pattern
        // type.
        NewSinglePhotoSelectorActivity.startWithFunctionAndList(getActivity(), EditActionIds.PATTERN, patternInfo.resId, parentPosition);
    }

    @Override
    protected boolean needsUnlock(GroupBaseInfo groupInfo) {
        // A null group is treated as not locked.
        if (groupInfo == null) return false;
        // Locked only when the group is VIP and its id has not been ad-unlocked; for example,
        // isVip true and isPatternAdUnlocked false gives true.
        return groupInfo.isVip && !AdUnlockManager.getInstance().isPatternAdUnlocked(groupInfo.groupId);
    }

    @Override
    protected boolean isAllDownloaded(GroupBaseInfo<? extends BaseResInfo> groupInfo) {
        // A group counts as downloaded when BackgroundGridsManager can find it by id; only
        // presence is checked, not whether every item inside it exists.
        return BackgroundGridsManager.getInstance().findGroupById(groupInfo.groupId) != null;
    }
}
