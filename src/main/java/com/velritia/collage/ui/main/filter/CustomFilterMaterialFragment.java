/*
 * Shows the filter groups twice over one shared groupList: a vertical card list and a horizontal
 * detail pager whose pages line up with the list rows by index. onCreateView reads the ComeFrom
 * extra first, then builds the views, loads the bundled asset config and starts a remote-config
 * fetch; swipe-to-refresh runs the fetch again. Both configs go through loadFilters, which
 * replaces groupList and notifies both adapters. Tapping a row, or the button of a group that is
 * not usable yet, slides the pager in at that index, while a usable group opens the photo
 * selector. The fragment is registered with BillingHelper from readIntent until onDestroy, and a
 * successful remove_ad purchase rebinds both adapters.
 */
package com.velritia.collage.ui.main.filter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velritia.collage.analytics.Analytics;
import app.purchase.billing.BillingHelper;

import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velritia.collage.App;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.config.NewFlagManager;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.filter.FilterGroup;
import com.velritia.collage.filter.FilterGroupParser;
import com.velritia.collage.filter.FilterManager;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.custom.filter.CustomFilterMaterialActivity;
import com.velritia.collage.ui.custom.filter.view.FilterDetailItemView;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collage.ui.tusdk.adjust.EditActionIds;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.view.RoundImageView;
import com.velritia.collagemaker.R;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CustomFilterMaterialFragment extends SelectableBaseFragment implements SwipeRefreshLayout.OnRefreshListener, BillingHelper.BillingListener {
    private final String TAG = "CustomFilterMaterialFragment";
    /**
     * Taken from the ComeFrom extra in readIntent; it must be set before loadFilters runs, because
     * it decides whether groups 110 and 109 are dropped.
     */
    private boolean comeFromCam = false;
    /**
     * The one list behind both adapters. It is cleared and refilled but never reassigned, so list
     * row i and pager page i always show the same group.
     */
    private ArrayList<FilterGroup> groupList = new ArrayList<>();
    /**
     * Written only by findPositionOf when it finds a match; on a miss it keeps its old value.
     */
    private int pendingScrollIndex = 0;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView filterRecyclerView;
    private ViewPager viewPager;
    private FrameLayout btnLeft;
    private FrameLayout btnRight;
    private FilterAdapter filterAdapter;
    private FilterPagerAdapter pagerAdapter;
    /**
     * Tells the two arrows apart by view id, so a single listener instance can serve both buttons.
     */
    private DebouncedClickListener arrowClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (v.getId() == btnLeft.getId()) {
                movePage(true);
            } else if (v.getId() == btnRight.getId()) {
                movePage(false);
            }
        }
    };

    /**
     * Applies a selection set through setSelectedId. If the group is in the list, its row is
     * pinned to the top with offset 0 and the pager opens on the same index; for example,
     * selectedId 105 with groups [101, 105] gives index 1. selectedId is reset to -1 whether or
     * not the group was found, so the jump happens at most once. The only caller is the successful
     * remote fetch.
     */
    private void scrollToSelected() {
        try {
            if (findPositionOf(selectedId)) {
                filterRecyclerView.scrollToPosition(pendingScrollIndex);
                ((LinearLayoutManager) filterRecyclerView.getLayoutManager()).scrollToPositionWithOffset(pendingScrollIndex, 0);
                scrollToPage(pendingScrollIndex);
            }
        } catch (Exception e) {
            // A failure here, such as a layout manager that is not linear, is only printed. The
            // reset below still runs.
            e.printStackTrace();
        }
        selectedId = -1;
    }


    /**
     * Rebinds only the list rows. The pager pages are left as they are.
     */
    private void refreshFilterList() {
        filterAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the list from the bundled asset before the remote result arrives. A missing or
     * unreadable asset is printed and leaves the list empty.
     */
    private void loadLocalConfig() {
        try {
            String json = AssetUtils.readAssetText(getContext(), "json_filters_config.json");
            if (!TextUtils.isEmpty(json)) {
                loadFilters(json);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Steps one page without animation and clamps to the range 0 to count-1. For example, with 5
     * pages, moving right from page 4 stays on 4 and moving left from 0 stays on 0.
     */
    private void movePage(boolean isLeft) {
        int position = viewPager.getCurrentItem();
        if (isLeft) {
            position--;
            if (position < 0) {
                position = 0;
            }
            viewPager.setCurrentItem(position, false);
        } else {
            position++;
            if (position >= pagerAdapter.getCount()) {
                position = pagerAdapter.getCount() - 1;
            }
            viewPager.setCurrentItem(position, false);
        }
    }

    // Hides the detail pager and moves it off-screen to the right.
    private void resetPagerLayout() {
        viewPager.setVisibility(View.INVISIBLE);
        ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) viewPager.getLayoutParams());
        // scrollToPage undoes this by setting the margin back to 0. requestLayout is needed
        // because changing the params object in place does not lay the view out again.
        params.leftMargin = DensityUtil.getScreenWidth();
        viewPager.requestLayout();
    }

    private void initViews(View v) {
        btnLeft = v.findViewById(R.id.btn_left);
        btnRight = v.findViewById(R.id.btn_right);
        btnLeft.setVisibility(View.INVISIBLE);
        btnRight.setVisibility(View.INVISIBLE);
        btnLeft.setOnClickListener(arrowClickListener);
        btnRight.setOnClickListener(arrowClickListener);
        refreshLayout = v.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.mid_blue);
        // The spinner starts on and is turned off only in the callback of fetchRemoteConfig.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(this);
        filterRecyclerView = v.findViewById(R.id.filter_recycle_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        filterRecyclerView.setLayoutManager(layoutManager);
        // Adds 3dp below every row, the last row included.
        final int gap = DensityUtil.dp2px(3);
        filterRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = gap;
            }
        });
        // Both adapters are created here, before any config is loaded, because loadFilters
        // notifies them.
        filterAdapter = new FilterAdapter();
        filterRecyclerView.setAdapter(filterAdapter);
        viewPager = v.findViewById(R.id.filter_view_pager);
        pagerAdapter = new FilterPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        resetPagerLayout();
    }

    /**
     * Ids of 0 or less, including the unset value -1, count as no selection. With duplicate ids
     * the first match wins. It returns only whether a match was found and leaves the index in
     * pendingScrollIndex.
     */
    private boolean findPositionOf(int groupId) {
        if (groupId <= 0) {
            return false;
        }
        boolean found = false;
        if (groupList != null) {
            for (int i = 0; i < groupList.size(); i++) {
                if (groupList.get(i).groupId == groupId) {
                    pendingScrollIndex = i;
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Reads the extra only while attached to an activity. The billing listener is added every
     * time, and onDestroy removes it.
     */
    private void readIntent() {
        if (isAdded()) {
            Intent setSingleIntent = getActivity().getIntent();
            if (setSingleIntent != null) {
                if (setSingleIntent.hasExtra("ComeFrom")) {
                    comeFromCam = setSingleIntent.getBooleanExtra("ComeFrom", false);
                }
            }
        }
        BillingHelper.getInstance().addListener(this);
    }

    /**
     * JSON that does not parse is printed and changes nothing, and neither does a null parse
     * result. Otherwise the list is replaced in full. For example, parsed ids [108, 109, 110, 111]
     * opened from the camera leave [108, 111].
     */
    private void loadFilters(String json) {
        if (!TextUtils.isEmpty(json)) {
            JSONObject jn = null;
            try {
                jn = new JSONObject(json);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            if (jn != null) {
                ArrayList<FilterGroup> parsedFilterGroups = FilterGroupParser.parseFilterGroups(jn);
                ArrayList<FilterGroup> filterGroups = new ArrayList<>();
                if (parsedFilterGroups != null) {
                    if (comeFromCam) {
                        // Groups 110 and 109 are left out when opened from the camera.
                        for (int i = 0; i < parsedFilterGroups.size(); i++) {
                            int id = parsedFilterGroups.get(i).groupId;
                            if (110 != id && 109 != id) {
                                filterGroups.add(parsedFilterGroups.get(i));
                            }
                        }
                    } else {
                        filterGroups.addAll(parsedFilterGroups);
                    }
                    // Clearing and refilling keeps the same list instance that both adapters read.
                    groupList.clear();
                    groupList.addAll(filterGroups);
                    filterAdapter.notifyDataSetChanged();
                    // Together with POSITION_NONE in the pager adapter, this rebuilds every page
                    // from the new list.
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fetches the json_filters_config_new key. The callback stops the spinner on both success and
     * failure, and only on success does it replace the list and apply the pending selection.
     */
    private void fetchRemoteConfig() {
        RemoteConfigManager.getInstance().fetchConfig("json_filters_config_new", new Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
            @Override
            public Boolean apply(RemoteConfigManager.RemoteConfigResult succeed) throws Exception {
                refreshLayout.setRefreshing(false);
                if (succeed.success) {
                    loadFilters(succeed.value);
                    scrollToSelected();
                }
                return null;
            }
        });
    }

    /**
     * Binds one card per group: the name, the filter count, the big icon and an action button
     * whose label depends on the group's state.
     */
    private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View createItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_group_material_land, parent, false);
            return new FilterViewHolder(createItemView);
        }

        @Override
        public void onBindViewHolder(@NonNull FilterViewHolder holder, final int position) {
            final FilterGroup itemData = groupList.get(position);
            if (itemData != null) {
                // Whether FilterManager already holds the group. The label and colours below
                // depend on this, and so does what the button does.
                final boolean used = FilterManager.getInstance().hasGroup(itemData.groupId);
                // The new badge shows while the group is flagged new and NewFlagManager has not
                // recorded it as shown. The use click below records it.
                holder.newFlag.setVisibility((itemData.isNew && !NewFlagManager.getInstance().isFilterNewFlagShown(itemData.groupId))
                        ? View.VISIBLE : View.INVISIBLE);
                // The label is picked in priority order: use, then unlock_ad, then rate_to_unlock,
                // then download. For example, a VIP group that is not held, for a non-VIP user
                // with no ad unlock, shows unlock_ad.
                holder.downloadText.setText(used ? R.string.use : isAdLocked(itemData) ? R.string.unlock_ad : isRateLocked(itemData) ? R.string.rate_to_unlock : R.string.download);
                holder.downloadText.setTextColor(getResources().getColor(used ? R.color.black_22 : R.color.white));
                Drawable adLeftDrawable = getResources().getDrawable(R.mipmap.gr_ad_video_w);
                // setCompoundDrawables draws with the drawable's own bounds, so it needs this 16dp
                // square to be set explicitly.
                adLeftDrawable.setBounds(0, 0, DensityUtil.dp2px(16), DensityUtil.dp2px(16));
                holder.downloadText.setCompoundDrawables(!used && isAdLocked(itemData) ? adLeftDrawable : null, null,
                        null, null);
                holder.downloadButton.setBackgroundResource(used ? R.drawable.filter_use_bg : R.drawable.gr_filter_download_bg);
                holder.nameText.setText(itemData.groupName);
                holder.countText.setText(String.format(getString(R.string.filters_num), itemData.filterInfos.size()));
                // Clears the bitmap first so that a recycled row does not show the previous
                // group's image while Glide loads. The white colour is the placeholder.
                holder.thumbnail.setImageBitmap(null);
                Glide.with(App.getInstance().getApplicationContext())
                        .load(itemData.groupBigIcon)
                        .apply(RequestOptions.placeholderOf(new ColorDrawable(Color.parseColor("#ffffff"))))
                        .into(holder.thumbnail);

                holder.itemView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        // Reads the holder's current position rather than the bound one, so the
                        // page still matches if rows have moved since binding.
                        scrollToPage(holder.getAdapterPosition());
                    }
                });

                holder.downloadButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        // The used value was captured at bind time, so the click follows the state
                        // from the last bind.
                        if (used) {
                            NewFlagManager.getInstance().addFilterNewFlag(itemData.groupId);
                            openSelector(itemData.groupId);
                        } else {
                            scrollToPage(holder.getAdapterPosition());
                        }
                    }
                });

            } else {
                // A null entry only clears the image; the text fields keep whatever the holder
                // last showed.
                holder.thumbnail.setImageBitmap(null);
            }
        }

        @Override
        public int getItemCount() {
            return null != groupList ? groupList.size() : 0;
        }
    }

    private class FilterViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView thumbnail;
        private FrameLayout downloadButton;
        private ImageView rateFlag;
        private ImageView newFlag;
        private TextView nameText;
        private TextView downloadText;
        private TextView countText;

        /**
         * Looks up every child view once per holder and gives the thumbnail rounded corners of
         * 5dp.
         */
        public FilterViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_main_view);
            thumbnail.setCornerRadiusDP(5);
            downloadButton = itemView.findViewById(R.id.btn_download);
            rateFlag = itemView.findViewById(R.id.iv_rate_flag);
            newFlag = itemView.findViewById(R.id.iv_new_flag);
            nameText = itemView.findViewById(R.id.tv_name);
            downloadText = itemView.findViewById(R.id.tv_download);
            countText = itemView.findViewById(R.id.tv_count);
        }
    }

    /**
     * Creates one FilterDetailItemView per group, with the same indices as the list. Its callbacks
     * lead to the selector, hide the pager, refresh the list or start a purchase.
     */
    private class FilterPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the page view that instantiateItem added to the container.
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public int getCount() {
            return null != groupList ? groupList.size() : 0;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each call builds a new view, and isViewFromObject matches the page object against
            // that view itself.
            FilterDetailItemView itemView = new FilterDetailItemView(container.getContext());
            FilterGroup groupInfo = groupList.get(position);
            itemView.setGroupInfo(groupInfo);
            itemView.setListener(new FilterDetailItemView.OnFilterActionListener() {
                @Override
                public void onFilterClick(int groupId, boolean downloading) {
                }

                @Override
                public void onFilterUsed(int groupId) {
                    // Unlike the list button, this opens the selector without recording the new
                    // flag.
                    openSelector(groupId);
                }

                @Override
                public void onClose() {
                    resetPagerLayout();
                }

                @Override
                public void onDownloadResult(boolean success, int groupId) {
                    // A successful download rebinds the list so its row can show the use label. A
                    // failure shows a toast only while the fragment is attached.
                    if (success) {
                        refreshFilterList();
                    } else {
                        if (isAdded()) {
                            Toast.makeText(getContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onProRequested() {
                    try {
                        Analytics.logEvent("Buy_Event", "in", "FilterDetail");
                        BillingHelper.getInstance().buyProduct((BaseActivity) getContext(), "remove_ad");
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
            });
            container.addView(itemView);
            return itemView;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        /**
         * POSITION_NONE makes the ViewPager destroy and rebuild every page on
         * notifyDataSetChanged, so the pages pick up new groups and new lock state.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Starts the host activity for result with request code 1003. Without the ComeFrom extra,
     * comeFromCam stays false.
     */
    public static void launch(Activity a) {
        Intent i = new Intent(a, CustomFilterMaterialActivity.class);
        a.startActivityForResult(i, 1003);
    }

    /**
     * Same as launch, but passes the camera flag that readIntent reads.
     */
    public static void launchWithSource(Activity a, boolean comeFromCam) {
        Intent i = new Intent(a, CustomFilterMaterialActivity.class);
        i.putExtra("ComeFrom", comeFromCam);
        a.startActivityForResult(i, 1003);
    }

    /**
     * Opens the single-photo selector with the filter action and the chosen group id.
     */
    private void openSelector(int groupId) {
        NewSinglePhotoSelectorActivity.startWithFunction(getActivity(), EditActionIds.FILTER, groupId);
    }

    @Override
    public void onInitResult(boolean result, String errorCode) {

    }

    /**
     * Acts only on a successful remove_ad purchase. It posts an app event, stores VIP type 1, and
     * then rebinds the list and rebuilds the pages so that the lock labels are computed again.
     */
    @Override
    public void onPurchaseResult(boolean succeed, String sku, String errorCode) {
        if (succeed) {
            if ("remove_ad".equalsIgnoreCase(sku)) {
                RxBus.getInstance().post(new AppEvent("APP_EVENT_PURCHASE_REMOVE_AD"));
                PreferenceHelper.setVipType(getContext(), 1);
                filterAdapter.notifyDataSetChanged();
                pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onConsumeResult(boolean response, String sku, String errorCode) {

    }

    @Override
    public void onQueryResult(boolean succeed, ArrayList<String> purchasedIds, String errorCode) {

    }

    @Override
    public void onSkuDetailsResult(boolean succeed, List<SkuDetails> skuDetailList, String errorCode) {

    }

    /**
     * A swipe fetches the remote config again, and its callback ends the spinner.
     */
    @Override
    public void onRefresh() {
        fetchRemoteConfig();
    }

    /**
     * A null group is never locked. Otherwise the group is locked when it needs a rating and
     * shouldShowRate returns false.
     */
    public boolean isRateLocked(FilterGroup infoGroup) {
        if (null == infoGroup) {
            return false;
        }
        return infoGroup.needRate && !PreferenceHelper.RateMePrefs.shouldShowRate(App.getAppContext());
    }

    /**
     * Locked only when all three hold: the group is VIP, the user is not VIP, and the group has no
     * ad unlock. A null group is not locked.
     */
    public boolean isAdLocked(FilterGroup groupInfo) {
        if (null == groupInfo) {
            return false;
        }
        return groupInfo.isVip && !PreferenceHelper.isVip(App.getAppContext()) && !
                AdUnlockManager.getInstance().isFilterAdUnlocked(groupInfo.groupId);
    }

    /**
     * Call order matters here: readIntent sets comeFromCam before anything is parsed, and
     * initViews creates the adapters before loadLocalConfig and fetchRemoteConfig notify them.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.custom_filter_material_fragment, container, false);
        readIntent();
        initViews(v);
        loadLocalConfig();
        fetchRemoteConfig();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener that readIntent added.
        BillingHelper.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns false when this call hid the visible pager, and true when there was nothing to hide.
     */
    public boolean hidePagerIfShown() {
        if (null != viewPager && viewPager.getVisibility() == View.VISIBLE) {
            resetPagerLayout();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fades the pager in and brings it back on screen with a left margin of 0. The page changes
     * only when the position is below the page count; otherwise the pager shows whichever page it
     * was on.
     */
    private void scrollToPage(int position) {
        ViewAnimUtils.fadeVisibility(viewPager, View.VISIBLE);
        ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) viewPager.getLayoutParams());
        params.leftMargin = 0;
        viewPager.requestLayout();
        if (pagerAdapter.getCount() > position) {
            viewPager.setCurrentItem(position, false);
        }
    }


    /**
     * Sets each arrow independently: true makes it visible, false makes it invisible.
     */
    private void updateArrows(boolean left, boolean right) {
        btnLeft.setVisibility(left ? View.VISIBLE : View.INVISIBLE);
        btnRight.setVisibility(right ? View.VISIBLE : View.INVISIBLE);
    }
}
