/*
 * Adapts MaterialFragment to home patterns: it parses pattern groups from the bundled
 * json_home_pattern_config.json asset or from the home_pattern_config key, with mode set to 2.
 * Item counts and usability come from the group that BackgroundGridsManager holds for the same id.
 * Opening a group starts the photo selector at that group's first item.
 */
package com.velritia.collage.ui.main.filter;

import android.view.View;

import androidx.annotation.NonNull;

import com.velritia.collage.config.ResourceGroupParser;
import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.GroupBaseInfo;
import com.velritia.collage.model.PatternGroupInfo;
import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collage.ui.tusdk.adjust.EditActionIds;
import com.velritia.collage.util.common.AssetUtils;

import java.util.List;

public class HomePatternFragment extends MaterialFragment {
    @Override
    protected List<GroupBaseInfo<? extends BaseResInfo>> parseGroups(String json) {
        return ResourceGroupParser.parsePatternGroups(json);
    }

    @Override
    protected String readCachedConfig() {
        return AssetUtils.readAssetText(getContext(), "json_home_pattern_config.json");
    }

    @Override
    protected void initViews(View v) {
        super.initViews(v);
    }

    @Override
    protected int getGroupItemCount(@NonNull GroupBaseInfo<? extends BaseResInfo> groupData) {
        // Falls back to the base count when the manager has no such group. Otherwise it counts the
        // group's backgrounds, giving 0 when that list is null.
        PatternGroupInfo groupInfo = BackgroundGridsManager.getInstance().findGroupById(groupData.groupId);
        if (groupInfo == null) {
            return super.getGroupItemCount(groupData);
        }
        int count = 0;
        if (groupInfo.getBgInfos() != null) {
            count = groupInfo.getBgInfos().size();
        }
        return count;
    }

    @Override
    protected boolean isGroupUsable(GroupBaseInfo<? extends BaseResInfo> groupData) {
        // A group is usable only when the manager holds it.
        PatternGroupInfo groupInfo = BackgroundGridsManager.getInstance().findGroupById(groupData.groupId);
        return groupInfo != null;
    }

    @Override
    protected boolean isLockedForMode(GroupBaseInfo groupInfo) {
        if (groupInfo == null) {
            return false;
        }
        // Uses the mode that updateConfigKey set, 2. A null group is never locked.
        return groupInfo.isVipLocked(mode);
    }

    @Override
    protected void updateConfigKey() {
        mode = 2;
        configKey = "home_pattern_config";
    }

    @Override
    protected void fetchRemoteConfig() {
        super.fetchRemoteConfig();
    }

    @Override
    protected void openGroup(int groupId) {
        // Nothing is launched when the group has no first item.
        BaseResInfo baseResInfo = findFirstItem(groupId);
        if (baseResInfo != null) {
            NewSinglePhotoSelectorActivity.startWithFunctionAndList(getActivity(), EditActionIds.PATTERN, baseResInfo.resId, groupId);
        }
    }

}
