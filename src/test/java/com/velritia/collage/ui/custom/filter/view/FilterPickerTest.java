package com.velritia.collage.ui.custom.filter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.App;
import com.velritia.collage.filter.FilterGroup;
import com.velritia.collage.filter.FilterGroupParser;
import com.velritia.collage.filter.FilterInfo;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collagemaker.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterPickerTest {

    public static class Host extends BaseActivity {
    }

    private Host activity;
    private LinearLayout content;
    private ArrayList<FilterGroup> groups;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Host.class).setup().get();
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(content);
        // The bundled config: group 201 (free) and group 202 (VIP).
        groups = FilterGroupParser.parseFilterGroups(new JSONObject(
                AssetUtils.readAssetText(App.getAppContext(), "json_filters_config.json")));
    }

    private <T extends View> T add(T view) {
        content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        return view;
    }

    /** Taps closer than 300 ms (wall clock) to the last accepted one are dropped. */
    private static void tap(View view) throws InterruptedException {
        Thread.sleep(350);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theConfigsGroupsAreListedAndAPickedFilterReachesTheListener() throws Exception {
        CVFilterFolderScrollView folders = add(new CVFilterFolderScrollView(activity));
        List<FilterGroup> opened = new ArrayList<>();
        folders.setItemClickListener(new CVFilterFolderScrollView.FolderItemClickListener() {
            @Override
            public void onGroupClick(FilterGroup groupInfo) {
                opened.add(groupInfo);
            }

            @Override
            public void onMoreClick() {
            }
        });
        folders.setGroupInfos(groups);
        ShadowLooper.idleMainLooper();

        RecyclerView folderList = folders.findViewById(R.id.folder_recycler_view);
        // both groups, then the "more" entry
        assertEquals(3, folderList.getChildCount());
        FilterItemView warm = folderList.getChildAt(0).findViewById(R.id.item_filter);
        assertEquals("Warm", warm.getTitleView().getText().toString());
        assertEquals(View.VISIBLE, ((FilterItemView) folderList.getChildAt(2).findViewById(R.id.item_filter))
                .getBtnMore().getVisibility());
        tap(warm);
        assertEquals(1, opened.size());
        assertSame(groups.get(0), opened.get(0));

        CVFilterScrollView filters = add(new CVFilterScrollView(activity));
        List<Object> picked = new ArrayList<>();
        filters.setListener((filterInfo, position) -> {
            picked.add(filterInfo);
            picked.add(position);
        });
        FilterGroup group = opened.get(0);
        filters.setFilterData(group.filterInfos);
        ShadowLooper.idleMainLooper();

        RecyclerView filterList = filters.findViewById(R.id.recycler_view);
        assertEquals(group.filterInfos.size(), filterList.getAdapter().getItemCount());
        FilterItemView second = filterList.getChildAt(1).findViewById(R.id.item_filter);
        tap(second);
        FilterInfo chosen = group.filterInfos.get(1);
        assertSame(chosen, picked.get(0));
        assertEquals(1, picked.get(1));
        assertEquals(View.VISIBLE, second.getSelectedView().getVisibility());
    }

    @Test
    public void aLockedGroupAsksToUnlockInsteadOfDownloading() throws Exception {
        FilterGroup vip = groups.get(1);
        assertTrue(vip.isLockedForUser());
        FilterDetailItemView detail = add(new FilterDetailItemView(activity));
        List<String> calls = new ArrayList<>();
        detail.setListener(new FilterDetailItemView.OnFilterActionListener() {
            @Override
            public void onFilterClick(int groupId, boolean isDownloaded) {
                calls.add("click " + groupId);
            }

            @Override
            public void onDownloadResult(boolean downloadSuccess, int groupID) {
                calls.add("downloaded " + groupID);
            }

            @Override
            public void onFilterUsed(int groupId) {
                calls.add("used " + groupId);
            }

            @Override
            public void onProRequested() {
            }

            @Override
            public void onClose() {
            }
        });
        detail.setGroupInfo(vip);
        ShadowLooper.idleMainLooper();

        // The unlock button lies over the download button while the group is locked.
        View unlock = detail.findViewById(R.id.btn_rate);
        assertEquals(View.VISIBLE, unlock.getVisibility());
        assertEquals(activity.getString(R.string.unlock_ad),
                ((TextView) detail.findViewById(R.id.tv_rate)).getText().toString());

        tap(unlock);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("adlock") instanceof UnlockDialog);
        assertTrue(calls.isEmpty());
    }
}
