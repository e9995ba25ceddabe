/*
 * Two-level filter picker that shows either a CVFilterFolderScrollView of groups or a container
 * holding a CVFilterScrollView, never both. This view is the folder's click listener. A downloaded
 * group opens its filters in the lower level; any other group is forwarded to groupItemListener.
 * The back button returns to the folders, and the more tile launches CustomFilterMaterialActivity
 * through the weak activity reference. Filter taps never pass through here: setFilterItemListener
 * hands the listener straight to the filter strip.
 */
package com.velritia.collage.ui.custom.filter.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velritia.collage.filter.FilterGroup;
import com.velritia.collage.filter.FilterManager;
import com.velritia.collage.filter.OnFilterSelectedListener;
import com.velritia.collage.ui.custom.filter.CustomFilterMaterialActivity;
import com.velritia.collagemaker.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CVFilterWithGroupScrollView extends FrameLayout implements View.OnClickListener, CVFilterFolderScrollView.FolderItemClickListener {

    private final static String TAG = "CVFilterWithGroupScrollView";
    private FrameLayout backButton;
    private CVFilterFolderScrollView folderScrollView;
    private FrameLayout subFilterContainer;
    private CVFilterScrollView filterScrollView;
    /**
     * Weak, so this view does not keep the activity alive. It stays null until setActivity is
     * given a non-null activity.
     */
    private WeakReference<Activity> activityRef;
    private CVFilterFolderScrollView.FolderItemClickListener groupItemListener;
    private ArrayList<FilterGroup> groupInfos;


    public CVFilterWithGroupScrollView(@NonNull Context context) {
        super(context);
        initViews();
    }

    private void showGroupFolder() {
        subFilterContainer.setVisibility(INVISIBLE);
        folderScrollView.setVisibility(VISIBLE);
    }


    /**
     * Looks the group up in FilterManager rather than in groupInfos, and dereferences it, so the
     * id must belong to a known group. setFilterData also scrolls the strip back to its first
     * filter.
     */
    private void showSubFilters(int groupid) {

        FilterGroup selectedGroup = FilterManager.getInstance().findGroupById(groupid);
        filterScrollView.setTextbgColor(selectedGroup.hexColor);
        filterScrollView.setFilterData(selectedGroup.filterInfos);
        subFilterContainer.setVisibility(VISIBLE);
        folderScrollView.setVisibility(INVISIBLE);

    }

    private void initViews() {
        inflate(getContext(), R.layout.view_filter_with_group, this);
        folderScrollView = findViewById(R.id.filter_group_scroll_view);
        folderScrollView.setItemClickListener(this);
        // groupInfos is still null during construction, so the folder starts empty, without a more
        // tile, until setGroupInfos is called.
        folderScrollView.setGroupInfos(groupInfos);

        backButton = findViewById(R.id.btn_filter_back);
        backButton.setOnClickListener(this);

        subFilterContainer = findViewById(R.id.sub_filter_container);
        // Construction starts on the group level.
        subFilterContainer.setVisibility(INVISIBLE);

        filterScrollView = findViewById(R.id.filter_scroll_view);
    }

    @Override
    public void onGroupClick(FilterGroup selectedGroup) {

        if (selectedGroup == null) return;

        // Only groups FilterManager already holds can be opened; others go to the outside
        // listener, for example to start a download.
        if (FilterManager.getInstance().hasGroup(selectedGroup.groupId)) {
            showSubFilters(selectedGroup.groupId);
        } else {
            if (groupItemListener != null) {
                groupItemListener.onGroupClick(selectedGroup);
            }
        }

    }

    /**
     * Rebinds the folder tiles so download badges reflect FilterManager's current state.
     */
    public void refreshGroups() {
        folderScrollView.refresh();
    }

    @Override
    public void onMoreClick() {

        if (activityRef != null) {
            CustomFilterMaterialActivity.startForResult(activityRef.get());
        }

    }

    /**
     * Registered only on the back button.
     */
    @Override
    public void onClick(View v) {
        showGroupFolder();
    }

    public void setActivity(Activity activity) {
        if (activity != null) {
            activityRef = new WeakReference<>(activity);
        }
    }

    public void setFilterItemListener(OnFilterSelectedListener listener) {
        filterScrollView.setListener(listener);
    }

    public void setGroupInfos(ArrayList<FilterGroup> groupInfos) {
        this.groupInfos = groupInfos;

        folderScrollView.setGroupInfos(groupInfos);
    }

    public void setGroupItemListener(CVFilterFolderScrollView.FolderItemClickListener listener) {
        this.groupItemListener = listener;
    }

    /**
     * Opens the group's filters directly without the download check that onGroupClick performs.
     */
    public void setSelectGroupId(int groupId) {
        showSubFilters(groupId);
    }

    public CVFilterWithGroupScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }


    public CVFilterWithGroupScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
}
