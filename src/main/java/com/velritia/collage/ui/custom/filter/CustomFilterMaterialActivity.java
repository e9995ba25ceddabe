/*
 * onCreate reads the extras and wires the back button. It then fills groupList from the bundled
 * JSON, and that list is what GroupAdapter shows. If a positive group id was passed and that group
 * survives the camera filter, its detail opens at once. A detail view sits in detailContainer, and
 * showDetail always removes the previous one first. Back closes an open detail before leaving the
 * screen. Choosing "use" in the detail ends the activity through returnGroup.
 */
package com.velritia.collage.ui.custom.filter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;

import app.purchase.billing.BillingHelper;
import com.velritia.collage.analytics.Analytics;
import com.velritia.collage.filter.FilterGroup;
import com.velritia.collage.filter.FilterGroupParser;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.custom.filter.view.FilterDetailItemView;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collagemaker.R;

/**
 * The filter store, opened with request code 1003 by the editors, the camera and the filter
 * pickers. It lists the filter groups of the bundled config; a group opens in a
 * FilterDetailItemView, which downloads it, and "use" returns the group to the caller as the int
 * extra "GroupId" with RESULT_OK. Opened from the camera ("ComeFrom"), groups 109 and 110 are left
 * out, as in ui.main.filter.CustomFilterMaterialFragment.
 */
public class CustomFilterMaterialActivity extends BaseActivity {
    public static final int REQUEST_CODE = 1003;
    public static final String EXTRA_COME_FROM = "ComeFrom";
    /**
     * The same key carries the group to open on the way in and the chosen group on the way out.
     */
    public static final String EXTRA_GROUP_ID = "GroupId";

    /**
     * Backs the adapter and findGroup. It is filled only by loadLocalConfig.
     */
    private final ArrayList<FilterGroup> groupList = new ArrayList<>();
    /**
     * loadLocalConfig reads this flag, so it must be set from the intent before the config is
     * loaded.
     */
    private boolean comeFromCam = false;
    private RecyclerView groupRecyclerView;
    private FrameLayout detailContainer;
    /**
     * Non-null only while a detail is shown. onBackPressed uses it to decide whether back closes
     * the detail or the screen.
     */
    private FilterDetailItemView detailView;

    public static void startForResult(Context context) {
        // startActivityForResult needs an Activity, so any other Context starts nothing. No
        // ComeFrom extra is put, so the flag reads as false.
        if (context instanceof Activity) {
            Intent i = new Intent(context, CustomFilterMaterialActivity.class);
            ((Activity) context).startActivityForResult(i, REQUEST_CODE);
        }
    }

    public static void startFromCamera(Activity a, boolean comeFromCam) {
        Intent i = new Intent(a, CustomFilterMaterialActivity.class);
        i.putExtra(EXTRA_COME_FROM, comeFromCam);
        a.startActivityForResult(i, REQUEST_CODE);
    }

    /**
     * Opens the store with the detail of groupId shown.
     */
    public static void startForGroup(Activity a, boolean comeFromCam, int groupId) {
        Intent i = new Intent(a, CustomFilterMaterialActivity.class);
        i.putExtra(EXTRA_COME_FROM, comeFromCam);
        i.putExtra(EXTRA_GROUP_ID, groupId);
        a.startActivityForResult(i, REQUEST_CODE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_filter_material);
        comeFromCam = getIntent().getBooleanExtra(EXTRA_COME_FROM, false);

        // Routes through onBackPressed, so the button also closes an open detail first.
        findViewById(R.id.btn_back).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                onBackPressed();
            }
        });
        detailContainer = findViewById(R.id.filter_detail_container);
        groupRecyclerView = findViewById(R.id.filter_recycle_view);
        groupRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is set while groupList is still empty, and it shows rows only after
        // loadLocalConfig notifies it.
        groupRecyclerView.setAdapter(new GroupAdapter());

        loadLocalConfig();
        // Missing extra gives -1, so no detail opens. An id absent from groupList is ignored too:
        // startForGroup(a, true, 110) drops group 110 while loading, findGroup returns null, and
        // only the list shows.
        int groupId = getIntent().getIntExtra(EXTRA_GROUP_ID, -1);
        if (groupId > 0) {
            FilterGroup group = findGroup(groupId);
            if (group != null) {
                showDetail(group);
            }
        }
    }

    /**
     * Empty text, a null parse result or any exception (bad JSON, unreadable asset) leaves
     * groupList as it was, which is empty on the first call.
     */
    private void loadLocalConfig() {
        try {
            String json = AssetUtils.readAssetText(this, "json_filters_config.json");
            if (TextUtils.isEmpty(json)) {
                return;
            }
            ArrayList<FilterGroup> parsed = FilterGroupParser.parseFilterGroups(new JSONObject(json));
            if (parsed == null) {
                return;
            }
            // Cleared before refilling, so a repeated load does not duplicate rows.
            groupList.clear();
            for (FilterGroup group : parsed) {
                // Groups 110 and 109 are left out when opened from the camera.
                if (comeFromCam && (group.groupId == 110 || group.groupId == 109)) {
                    continue;
                }
                groupList.add(group);
            }
            groupRecyclerView.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search; with duplicate ids the first match wins.
     */
    private FilterGroup findGroup(int groupId) {
        for (FilterGroup group : groupList) {
            if (group.groupId == groupId) {
                return group;
            }
        }
        return null;
    }

    private void showDetail(FilterGroup group) {
        // Keeps at most one detail view in the container.
        hideDetail();
        detailView = new FilterDetailItemView(this);
        detailView.setGroupInfo(group);
        detailView.setListener(new FilterDetailItemView.OnFilterActionListener() {
            @Override
            public void onFilterClick(int groupId, boolean isDownloaded) {
            }

            @Override
            public void onDownloadResult(boolean downloadSuccess, int groupID) {
                // Only failures are reported, and no toast is shown once the activity is
                // finishing.
                if (!downloadSuccess && !isFinishing()) {
                    Toast.makeText(CustomFilterMaterialActivity.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFilterUsed(int groupId) {
                returnGroup(groupId);
            }

            @Override
            public void onProRequested() {
                // Exceptions from logging or starting the purchase are printed and swallowed, so
                // the store stays open.
                try {
                    Analytics.logEvent("Buy_Event", "in", "FilterDetail");
                    BillingHelper.getInstance().buyProduct(CustomFilterMaterialActivity.this, "remove_ad");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClose() {
                hideDetail();
            }
        });
        detailContainer.addView(detailView);
        detailContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Without a detail shown this only hides the container, so it can be called at any time.
     */
    private void hideDetail() {
        if (detailView != null) {
            detailContainer.removeView(detailView);
            detailView = null;
        }
        detailContainer.setVisibility(View.GONE);
    }

    /**
     * Hands the chosen group back to the caller, which opens it in its filter bar.
     */
    private void returnGroup(int groupId) {
        Intent data = new Intent();
        data.putExtra(EXTRA_GROUP_ID, groupId);
        // The caller receives RESULT_OK with the group id under "GroupId", and the screen closes.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The first back closes the detail, and a second one leaves the screen.
        if (detailView != null) {
            hideDetail();
            return;
        }
        super.onBackPressed();
    }

    private class GroupAdapter extends RecyclerView.Adapter<GroupViewHolder> {
        @NonNull
        @Override
        public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_custom_filter_material_group, parent, false);
            return new GroupViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull final GroupViewHolder holder, int position) {
            final FilterGroup group = groupList.get(position);
            holder.nameText.setText(group.groupName);
            // A group with null filterInfos is shown with a count of 0.
            holder.countText.setText(String.format(getString(R.string.filters_num), group.filterInfos == null ? 0 : group.filterInfos.size()));
            // Set on every bind because holders are recycled; the listener keeps the group bound
            // at this position.
            holder.itemView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    showDetail(group);
                }
            });
        }

        @Override
        public int getItemCount() {
            return groupList.size();
        }
    }

    /**
     * Holds the two text views, so they are looked up once per created row.
     */
    private static class GroupViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final TextView countText;

        GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_name);
            countText = itemView.findViewById(R.id.tv_count);
        }
    }
}
