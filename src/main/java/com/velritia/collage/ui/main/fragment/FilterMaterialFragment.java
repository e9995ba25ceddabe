/*
 * Shows filter groups as a vertical list, with a paging detail view that slides over it for one
 * group at a time. On creation it reads the host activity's ComeFrom flag, builds both adapters,
 * fills the list from a bundled JSON asset, and then fetches Firebase Remote Config. A successful
 * fetch replaces the list with the remote JSON and scrolls to the pending position. Both adapters
 * read the one shared filters list, so every parse notifies both of them. The detail pager is
 * hidden by pushing it a screen width to the right; selecting a row brings it back, and back-press
 * or a close in the pager hides it again.
 */
package com.velritia.collage.ui.main.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.velritia.collage.App;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.filter.FilterGroup;
import com.velritia.collage.filter.FilterManager;
import com.velritia.collage.filter.FilterGroupParser;
import com.velritia.collage.ui.custom.filter.CustomFilterMaterialActivity;
import com.velritia.collage.ui.custom.filter.view.FilterDetailItemView;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collage.ui.tusdk.adjust.EditActionIds;
import com.velritia.collage.view.RoundImageView;
import com.velritia.collagemaker.R;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class FilterMaterialFragment extends BaseLibFragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;

    private FrameLayout leftButton;
    private FrameLayout rightButton;

    private ViewPager viewPager;

    private SwipeRefreshLayout refreshLayout;

    private final String tag = "CustomFilterMaterialFragment";

    /**
     * When true, parseFilters drops the groups with ids 109 and 110 from the list.
     */
    private boolean comeFrom = false;

    /**
     * Both launchers open CustomFilterMaterialActivity for a result under request code 1003; the
     * ComeFrom extra set by startWithComeFrom is what readComeFromIntent later reads from the host
     * activity's intent.
     */
    public static void start(Activity context) {
        Intent intent = new Intent(context, CustomFilterMaterialActivity.class);
        context.startActivityForResult(intent, 1003);
    }

    public static void startWithComeFrom(Activity context,boolean comeFrom) {
        Intent intent = new Intent(context, CustomFilterMaterialActivity.class);
        intent.putExtra("ComeFrom",comeFrom);
        context.startActivityForResult(intent, 1003);
    }

    /**
     * Builds one FilterDetailItemView per group in filters. Returning POSITION_NONE from
     * getItemPosition makes notifyDataSetChanged rebuild every page after the list is replaced, so
     * no page keeps showing a group that has moved or been removed.
     */
    private class FilterPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NotNull Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            if (filters != null) {
                return filters.size();
            }
            return 0;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            FilterDetailItemView view = new FilterDetailItemView(container.getContext());
            view.setGroupInfo(filters.get(position));
            // The detail view's events are routed here: close hides the pager, a successful
            // download rebinds the list so the row switches to "use", a failed one shows a toast,
            // and "use" opens the photo selector for that filter id.
            view.setListener(new FilterDetailItemView.OnFilterActionListener() {
                @Override
                public void onClose() {
                    resetPager();
                }

                @Override
                public void onDownloadResult(boolean success, int filterId) {
                    if (success) {
                        refreshAdapter();
                    } else {
                        // The toast needs a context, and getContext returns null once the fragment
                        // is detached, so the failure is only reported while it is attached.
                        if (isAdded()) {
                            Toast.makeText(getContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFilterClick(int filterId, boolean downloaded) {

                }

                @Override
                public void onFilterUsed(int id) {
                    openPhotoSelector(id);
                }

                @Override
                public void onProRequested() {
                    // This screen has no purchase flow of its own, so the detail view's Pro button does nothing here.
                }
            });

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Pages are the views themselves, matching isViewFromObject's identity check, so
            // removing the object removes the page.
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }
    }

    private class MaterialAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
            bindItem((MaterialViewHolder) holder, position);
        }

        @NotNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @NotNull
        public MaterialViewHolder createItemViewHolder(@NotNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_group_material_land, parent, false);

            return new MaterialViewHolder(view);
        }

        /**
         * Every visual state of a row follows from two checks: whether FilterManager already holds
         * the group, and which unlock kind applies.
         */
        public void bindItem(@NotNull final MaterialViewHolder holder, final int position) {

            final FilterGroup item = filters.get(position);
            if (item != null) {
                // Downloaded groups hide the new flag, show the "use" label in dark text on the
                // use background, and their button opens the photo selector instead of the detail
                // page.
                boolean downloaded = FilterManager.getInstance().hasGroup(item.groupId);
                holder.newFlag.setVisibility(downloaded ? View.INVISIBLE : View.VISIBLE);

                boolean isAdReward = isAdUnlockRequired(item);
                boolean isRateReward = isRateUnlockRequired(item);

                // Label precedence is downloaded, then ad unlock, then rate unlock, then plain
                // download; for a group that is not downloaded, is VIP without an ad unlock and
                // also needs a rate, the label is unlock_ad because the ad check comes first.
                int resId = downloaded ? R.string.use : (
                        isAdReward ? R.string.unlock_ad : (
                                isRateReward ? R.string.rate_to_unlock : R.string.download
                        ));

                int textColor = downloaded ? R.color.black_22 : R.color.white;
                holder.downloadText.setText(resId);
                holder.downloadText.setTextColor(getResources().getColor(textColor));

                // setCompoundDrawables draws nothing without bounds, so the video icon is sized to
                // 16dp square first; it is shown only on rows that are not downloaded and still
                // need an ad unlock.
                Drawable drawable = getResources().getDrawable(R.mipmap.gr_ad_video_w);
                drawable.setBounds(0, 0, DensityUtil.dp2px(16), DensityUtil.dp2px(16));
                holder.downloadText.setCompoundDrawables(
                        downloaded || !isAdReward ? null : drawable,
                        null, null, null);

                int bgId = (downloaded ? R.drawable.filter_use_bg : R.drawable.gr_filter_download_bg);
                holder.downloadButton.setBackgroundResource(bgId);

                holder.nameView.setText(item.groupName);
                holder.countText.setText(String.format(getString(R.string.filters_num), item.filterInfos.size()));
                // Clearing the cover before Glide loads stops a recycled row from briefly showing
                // the previous group's image; the white placeholder covers the load time.
                holder.coverImage.setImageBitmap(null);

                Glide.with(App.getInstance()
                        .getApplicationContext())
                        .load(item.groupSmallIcon)
                        .apply(RequestOptions.placeholderOf(new ColorDrawable(Color.parseColor("#ffffff"))))
                        .into(holder.coverImage);

                // The position is read from the holder at click time rather than taken from the
                // bind argument, so it follows later inserts or removals in the list.
                holder.itemView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        selectPage(holder.getAdapterPosition());
                    }
                });

                holder.downloadButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        // The downloaded flag is captured at bind time; refreshAdapter after a
                        // successful download rebinds the row, so the click action stays in step
                        // with the label.
                        if (downloaded) {
                            openPhotoSelector(item.groupId);
                        } else {
                            selectPage(holder.getAdapterPosition());
                        }
                    }
                });
            } else {
                // For a null entry only the cover is cleared; the other fields keep whatever the
                // holder last showed.
                holder.coverImage.setImageBitmap(null);
            }
        }


        @Override
        public int getItemCount() {
            if (filters != null) {
                return filters.size();
            }
            return 0;
        }
    }

    private class MaterialViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView coverImage;
        private FrameLayout downloadButton;
        private ImageView rateFlag;
        private ImageView newFlag;
        private TextView nameView;
        private TextView downloadText;
        private TextView countText;

        public MaterialViewHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.iv_main_view);
            // Covers get 5dp rounded corners once per holder, since holders are reused across
            // rows.
            coverImage.setCornerRadiusDP(5);

            downloadButton = itemView.findViewById(R.id.btn_download);
            rateFlag = itemView.findViewById(R.id.iv_rate_flag);
            newFlag = itemView.findViewById(R.id.iv_new_flag);
            nameView = itemView.findViewById(R.id.tv_name);
            downloadText = itemView.findViewById(R.id.tv_download);
            countText = itemView.findViewById(R.id.tv_count);

        }

    }

    /**
     * Shared by both arrow buttons; it tells them apart by view id, with left moving one page back
     * and right one page forward.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (v.getId() == leftButton.getId()) {
                turnPage(true);
            } else if (v.getId() == rightButton.getId()) {
                turnPage(false);
            }
        }
    };

    private FilterPagerAdapter pagerAdapter;
    private MaterialAdapter materialAdapter;

    /**
     * Replaced in place by parseFilters with clear then addAll, so both adapters keep reading the
     * same list object.
     */
    private ArrayList<FilterGroup> filters = new ArrayList<>();

    /**
     * Set only by findFilterPosition when a pending group id is found.
     */
    private int selectedIndex = 0;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The order matters: comeFrom must be read before the local parse, because parseFilters
        // filters on it, and initViews must run before it, because parseFilters notifies the
        // adapters created there.
        View view= LayoutInflater.from(getContext())
                .inflate(R.layout.custom_filter_material_fragment, container, false);
        readComeFromIntent();
        initViews(view);
        loadLocalFilters();
        fetchRemoteConfig();
        return view;
    }

    private void readComeFromIntent(){
        // The flag comes from the hosting activity's intent, not from fragment arguments; the
        // isAdded check makes sure getActivity has an activity to return.
        if(isAdded() && getActivity().getIntent() != null){
            Intent intent = getActivity().getIntent();
            if(intent.hasExtra("ComeFrom")){
                comeFrom =intent.getBooleanExtra("ComeFrom",false);
            }
        }
    }

    private void initViews(View rootView) {
        leftButton = rootView.findViewById(R.id.btn_left);
        rightButton = rootView.findViewById(R.id.btn_right);

        // Both arrows start hidden.
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);

        leftButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);

        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.mid_blue);
        // The spinner shows from creation until the first remote fetch completes, whether that
        // fetch succeeds or fails.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = rootView.findViewById(R.id.filter_recycle_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        // Each row gets a 3dp gap below it.
        final int itemSpacing = DensityUtil.dp2px(3);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = itemSpacing;
            }
        });

        materialAdapter = new MaterialAdapter();
        recyclerView.setAdapter(materialAdapter);

        viewPager = rootView.findViewById(R.id.filter_view_pager);
        pagerAdapter = new FilterPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // The detail pager starts off-screen and invisible until a row is chosen.
        resetPager();
    }

    private void updateButtons(boolean isLeftOn, boolean isRightOn) {
        leftButton.setVisibility(isLeftOn ? View.VISIBLE : View.INVISIBLE);
        rightButton.setVisibility(isRightOn ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Bundled fallback shown before the remote config arrives; any exception is printed and the
     * list stays empty.
     */
    private void loadLocalFilters() {
        try {
            String localConfig = AssetUtils.readAssetText(getContext(),"json_filters_config.json");
            if(!TextUtils.isEmpty(localConfig)){
                parseFilters(localConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs at creation and on every pull-to-refresh. On success the fetched values are activated
     * and the remote JSON replaces the list; on failure the current list stays. An empty remote
     * string also leaves the list unchanged, because parseFilters ignores it.
     */
    private void fetchRemoteConfig() {
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        FirebaseRemoteConfig.getInstance().setConfigSettings(configSettings);

        FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                DebugLog2.logMessage("requestStickers onComplete");
                refreshLayout.setRefreshing(false);
                if (task.isSuccessful()) {
                    FirebaseRemoteConfig.getInstance().activateFetched();
                    String jsonString = FirebaseRemoteConfig.getInstance().getString("json_filters_config_new");
                    parseFilters(jsonString);
                    scrollToSelected();
                }
            }
        });
    }


    /**
     * An empty string, invalid JSON or a null parse result each leaves the current list untouched.
     * With comeFrom true, parsed ids 108, 109, 110, 111 become 108, 111; with it false all four
     * are kept.
     */
    private void parseFilters(String filterConfigString) {
        if(!TextUtils.isEmpty(filterConfigString)) {
            JSONObject object = null;
            try {
                object = new JSONObject(filterConfigString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (object != null) {
                ArrayList<FilterGroup> configs = FilterGroupParser.parseFilterGroups(object);
                ArrayList<FilterGroup> configs2 = new ArrayList<>();
                if (configs != null) {
                    if (comeFrom) {
                        for (int i = 0; i < configs.size(); i++) {
                            if (configs.get(i).groupId != 110 && configs.get(i).groupId != 109)
                                configs2.add(configs.get(i));
                        }
                    }else {
                        configs2.addAll(configs);
                    }
                    // The list is changed only after a parse succeeds, and both adapters are
                    // notified so the rows and the pages match.
                    filters.clear();
                    filters.addAll(configs2);
                    materialAdapter.notifyDataSetChanged();
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ids of zero or below, including the default -1, never match. The first group with a matching
     * id wins; for ids 101, 105, 107 and selectedId 105, selectedIndex becomes 1 and the result is
     * true.
     */
    private boolean findFilterPosition(int selectedId) {
    	if(selectedId <= 0){
    		return false;
		}

        if (filters != null) {
            for (int i = 0; i < filters.size(); i++) {
                if (filters.get(i).groupId == selectedId) {
                    selectedIndex = i;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The inherited position is compared against group ids, not list indexes. A match scrolls that
     * row to the top and opens its detail page. The pending value is cleared afterwards, match or
     * not, so later refreshes don't jump again; because this runs only after a successful fetch, a
     * failed fetch keeps the value pending.
     */
    private void scrollToSelected() {

        try {
            boolean locate = findFilterPosition(position);
            if (locate) {
                // scrollToPositionWithOffset with offset 0 then aligns the row with the top edge
                // rather than just bringing it into view.
                recyclerView.scrollToPosition(selectedIndex);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(selectedIndex, 0);

                selectPage(selectedIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //定位完成后清除待定位的位置
        position = -1;
    }

    private void openPhotoSelector(int id) {
        NewSinglePhotoSelectorActivity.startWithFunction(getActivity(), EditActionIds.FILTER, id);
    }

    @Override
    public void onRefresh() {
        fetchRemoteConfig();
    }

    /**
     * Clamps to the page range without animation; with 5 pages, going forward from page 4 stays on
     * 4 and going back from 0 stays on 0.
     */
    private void turnPage(boolean isUp) {
        int targetIndex = viewPager.getCurrentItem();
        if (isUp) {
            targetIndex = targetIndex - 1 < 0 ? 0 : targetIndex - 1;
            viewPager.setCurrentItem(targetIndex, false);
        } else {
            targetIndex = (targetIndex + 1) >= pagerAdapter.getCount() ? pagerAdapter.getCount() - 1 : targetIndex + 1;
            viewPager.setCurrentItem(targetIndex, false);
        }
    }

    /**
     * Undoes resetPager by fading the pager in and zeroing its left margin. The page is changed
     * only when the index is below the page count, so an index past the end leaves the pager
     * visible on its current page.
     */
    private void selectPage(int index) {
        ViewAnimUtils.fadeVisibility(viewPager, 0);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) viewPager.getLayoutParams();
        lp.leftMargin = 0;
        viewPager.requestLayout();

        if (pagerAdapter.getCount() > index) {
            viewPager.setCurrentItem(index, false);
        }
    }

    /**
     * Hides the pager by making it invisible and shifting its left margin by a full screen width,
     * which puts it off-screen.
     */
    private void resetPager() {
        viewPager.setVisibility(View.INVISIBLE);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) viewPager.getLayoutParams();
        lp.leftMargin = DensityUtil.getScreenWidth();
        viewPager.requestLayout();
    }

    private void refreshAdapter() {
        materialAdapter.notifyDataSetChanged();
    }

    /**
     * Returns false after closing a visible detail pager and true when the pager was already
     * hidden or not created.
     */
    public boolean handleBackPressed() {
    	if (viewPager != null && viewPager.getVisibility() == View.VISIBLE) {
            resetPager();
            return false;
        }
        return true;
	}

    /**
     * True only for VIP groups whose id has not been ad-unlocked; a null group returns false.
     */
    public boolean isAdUnlockRequired(FilterGroup groupInfo) {
        if (groupInfo == null) return false;
        return groupInfo.isVip && !AdUnlockManager.getInstance().isFilterAdUnlocked(groupInfo.groupId);
    }

    /**
     * True when the group needs a rating and RateMePrefs.shouldShowRate returns false; a null
     * group returns false.
     */
    public boolean isRateUnlockRequired(FilterGroup groupInfo) {
        if (groupInfo == null) return false;
        return groupInfo.needRate && !PreferenceHelper.RateMePrefs.shouldShowRate(App.getContext());
    }

}
