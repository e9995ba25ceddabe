/*
 * Shows a list of sticker or poster groups (mode 0 or 1) and a paged detail view for them, both
 * backed by the same groups list. onCreateView fixes the remote key for the mode, builds the views
 * and both adapters, and applies the bundled asset JSON. It then starts a Firebase Remote Config
 * fetch whose result replaces the groups when it parses. Tapping a row slides the ViewPager in at
 * that group's index, and its close callback pushes it back off-screen. Using a downloaded group
 * either reports it to a host SelectionListener or opens a photo selector for the sticker or
 * poster.
 */
package com.velritia.collage.ui.main.fragment;

import android.content.Context;
import android.graphics.Color;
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
import com.velritia.collage.config.ResourceGroupParser;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.GroupBaseInfo;
import com.velritia.collage.download.StickerManager;
import com.velritia.collage.ui.custom.GroupDetailItemView;
import com.velritia.collage.ui.photoselector.NewPhotoSelectorActivity;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collage.poster.cache.PosterInfoManager;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;
import com.velritia.collage.ui.tusdk.adjust.EditActionIds;
import com.velritia.collage.view.RoundImageView;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

public class HomeGroupInfoFragment extends BaseLibFragment implements SwipeRefreshLayout.OnRefreshListener {

    protected int mode = 0;         // 0 sticker / 1 poster
    /**
     * Name of the Remote Config parameter read after a fetch; onCreateView always overwrites it
     * from mode through updateConfigKey.
     */
    protected String configKey = "home_sticker_config";

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private GroupAdapter adapter;

    private ViewPager viewPager;
    private GroupPagerAdapter pagerAdapter;

    private FrameLayout leftButton;
    private FrameLayout rightButton;

    /**
     * Shared by GroupAdapter and GroupPagerAdapter and refilled in place by applyConfig, so both
     * adapters keep reading the same list object.
     */
    private ArrayList<GroupBaseInfo<? extends BaseResInfo>> groups = new ArrayList<>();

    /**
     * Mode is set on the field directly, so it must be chosen here before the fragment's view is
     * created.
     */
    public static HomeGroupInfoFragment newInstance(int mode) {
        HomeGroupInfoFragment fragment = new HomeGroupInfoFragment();
        fragment.mode = mode;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters: the key must match the mode before the fetch, and both adapters must
        // exist before loadLocalConfig notifies them.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.custom_filter_material_fragment, container, false);
        updateConfigKey();
        initViews(view);
        loadLocalConfig();
        fetchRemoteConfig();
        return view;
    }

    protected void updateConfigKey() {
        configKey = (mode == 0) ? "home_sticker_config" : "home_poster_config";
    }

    protected void initViews(View rootView) {
        leftButton = rootView.findViewById(R.id.btn_left);
        rightButton = rootView.findViewById(R.id.btn_right);
        // Both arrows start hidden; only setArrowVisibility shows them, and clicks on them page
        // the detail pager by one.
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        leftButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);

        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.mid_blue);
        // The spinner shows from the start and is stopped only in the fetch completion callback,
        // whether or not the fetch succeeded.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = rootView.findViewById(R.id.filter_recycle_view);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        adapter = new GroupAdapter();
        recyclerView.setAdapter(adapter);

        viewPager = rootView.findViewById(R.id.filter_view_pager);
        pagerAdapter = new GroupPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        // The detail pager starts invisible and shifted one screen width to the right, so only the
        // list is seen until a group is opened.
        resetPagerMargin();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the host activity implements SelectionListener, sticker selections go to it instead
        // of launching the photo selector.
        if (context instanceof SelectionListener) {
            this.listener = (SelectionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    private void setArrowVisibility(boolean leftVisible, boolean rightVisible) {
        leftButton.setVisibility(leftVisible ? View.VISIBLE : View.INVISIBLE);
        rightButton.setVisibility(rightVisible ? View.VISIBLE : View.INVISIBLE);
    }

//==================================================================================================
//  LocalConfig
//==================================================================================================

    protected String loadLocalJson() {
        // Mode 0 reads the sticker asset; any other mode reads the poster asset.
        String jsonFile = (mode == 0) ? "json_home_sticker_config.json" : "json_home_poster_config.json";
        return AssetUtils.readAssetText(getContext(), jsonFile);
    }

    protected void loadLocalConfig() {
        // Read or parse errors are only printed, leaving the groups empty until the remote fetch
        // delivers; the fetch still starts afterwards.
        try {
            String json = loadLocalJson();
            if (!TextUtils.isEmpty(json)) {
                applyConfig(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void fetchRemoteConfig() {
        // Settings are reapplied on every fetch, including pull-to-refresh, with developer mode
        // turned off.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
        FirebaseRemoteConfig.getInstance().setConfigSettings(configSettings);
        FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                DebugLog2.logMessage("requestStickers onComplete");
                // Stops the pull-to-refresh spinner before the result is checked, so a failed
                // fetch still ends the refresh and keeps the local groups.
                refreshLayout.setRefreshing(false);
                if (task.isSuccessful()) {
                    // Activating makes the fetched values the ones getString returns; a value that
                    // is empty is ignored by applyConfig, so the current groups stay.
                    FirebaseRemoteConfig.getInstance().activateFetched();
                    String json = FirebaseRemoteConfig.getInstance().getString(configKey);
                    applyConfig(json);
                }
            }
        });
    }

    /**
     * A null parse result keeps the previous groups, while a non-null empty list clears them; both
     * adapters are notified before scrolling so positions are valid.
     */
    private void applyConfig(String json) {
        if (!TextUtils.isEmpty(json)) {
            List<GroupBaseInfo<? extends BaseResInfo>> newGroups = parseGroups(json);
            if (newGroups != null) {
                groups.clear();
                groups.addAll(newGroups);
                adapter.notifyDataSetChanged();
                pagerAdapter.notifyDataSetChanged();
                scrollToSelected();
            }
        }
    }

    protected List<GroupBaseInfo<? extends BaseResInfo>> parseGroups(String json) {
        return (mode == 0) ? ResourceGroupParser.parseStickerGroups(json) : ResourceGroupParser.parsePosterGroups(json);
    }

    private void scrollToSelected() {

        try{
            // The inherited position is matched against group ids and only positive values
            // trigger. For ids [3, 7, 9] and position 7, listIndex becomes 1; if no id matches,
            // listIndex stays 0 and the first group is opened.
            if (position > 0&&groups!=null&&groups.size()>0) {
                int listIndex = 0;

                for (int i = 0; i < groups.size(); i++) {
                    if (groups.get(i).groupId == position) {
                        listIndex = i;
                        break;
                    }
                }

                DebugLog2.logMessage("listindex = " + listIndex);

                recyclerView.scrollToPosition(listIndex);
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(listIndex, 0);
                setPagerPosition(listIndex);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Returns the first item of the first group with this id, or null when no group matches; a
     * matching group with no items throws inside the try, which is printed and also yields null.
     */
    protected BaseResInfo findFirstItem(int groupId) {

        try {

            for (int i = 0; i < groups.size(); i++) {
                GroupBaseInfo<? extends BaseResInfo> info = groups.get(i);
                if (info.groupId == groupId) {
                    return info.items.get(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

//==================================================================================================
//  ItemClick
//==================================================================================================

    protected void onGroupClick(int groupId) {

        // For stickers a missing item falls back to resId 0; for posters a missing item skips
        // launching altogether.
        BaseResInfo info = findFirstItem(groupId);

        // Sticker
        if (mode == 0) {
            // Without a host listener the single-photo selector opens with the sticker action, the
            // first item's resId and the group id.
            if (listener == null) {
                NewSinglePhotoSelectorActivity.startWithFunctionAndList(getActivity(), EditActionIds.ACTION_STICKER, (info != null ? info.resId : 0), groupId);
            } else {
                listener.onItemSelected(groupId, (info != null ? info.resId : 0));
            }
        }
        // Poster
        else if (mode == 1 && info != null) {
            // The poster is looked up by the first item's resId, and its imageCount tells the
            // multi-photo selector how many photos to collect.
            TPhotoComposeInfo composeInfo = PosterInfoManager.getInstance().findPosterById(info.resId);
            NewPhotoSelectorActivity.startForPosterWithRes(getActivity(), composeInfo.imageCount, composeInfo.resId);
        }

    }

    private SelectionListener listener;
    /**
     * Tells the arrows apart by comparing view ids with the two arrow buttons; any other view does
     * nothing.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            if (view.getId() == leftButton.getId()) {
                switchPage(true);
            } else if (view.getId() == rightButton.getId()) {
                switchPage(false);
            }
        }
    };

    /**
     * Moves one page without animation, clamped to the ends: with 5 pages, "next" from page 4
     * stays on 4 and "prev" from page 0 stays on 0.
     */
    private void switchPage(boolean prev) {
        int current = this.viewPager.getCurrentItem();
        if (prev) {
            int prevPos = current - 1;
            prevPos = (prevPos < 0) ? 0 : prevPos;
            this.viewPager.setCurrentItem(prevPos, false);
        } else {
            int nextPos = current + 1;
            nextPos = (nextPos >= pagerAdapter.getCount()) ? pagerAdapter.getCount() - 1 : nextPos;
            this.viewPager.setCurrentItem(nextPos, false);
        }
    }

    /**
     * Reveals the pager by fading it in and dropping the off-screen left margin set by
     * resetPagerMargin; requestLayout is needed for the margin change to take effect.
     */
    private void setPagerPosition(int listIndex) {
        ViewAnimUtils.fadeVisibility(viewPager, 0);
        ((ViewGroup.MarginLayoutParams) viewPager.getLayoutParams()).leftMargin = 0;
        viewPager.requestLayout();
        // Only changes the page when the index is below the page count, so an index past the last
        // group leaves the current page.
        if(pagerAdapter.getCount()>listIndex){
            viewPager.setCurrentItem(listIndex, false);
        }

    }

    /**
     * Hides the pager and moves it right by the full screen width, undoing setPagerPosition.
     */
    private void resetPagerMargin() {
        viewPager.setVisibility(View.INVISIBLE);
        ((ViewGroup.MarginLayoutParams) viewPager.getLayoutParams()).leftMargin = DensityUtil.getScreenWidth();
        viewPager.requestLayout();
    }

    /**
     * Rebinding the rows recomputes isAllDownloaded, so a finished download turns its row's button
     * into the use state.
     */
    private void refreshGroupList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Closes the pager and returns false when it is visible; returns true when the pager is
     * already hidden or not yet created.
     */
    private boolean handleBackPressed() {
        if (viewPager != null && viewPager.getVisibility() == View.VISIBLE) {
            resetPagerMargin();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Pull-to-refresh only refetches remote config; the bundled asset is read once in
     * onCreateView.
     */
    @Override
    public void onRefresh() {
        fetchRemoteConfig();
    }

//==================================================================================================
//  Methods
//==================================================================================================

    protected boolean needsUnlock(GroupBaseInfo info) {

        // Only VIP groups can need unlocking, and a group stays locked until the mode's ad-unlock
        // record holds its group id; modes other than 0 and 1 never need unlocking.
        if (info == null) {
            return false;
        }

        // sticker
        if (mode == 0) {
            return info.isVip && !AdUnlockManager.getInstance().isStickerAdUnlocked(info.groupId);
        }
        // poster
        else if (mode == 1) {
            return info.isVip && !AdUnlockManager.getInstance().isPosterAdUnlocked(info.groupId);
        } else {
            return false;
        }

    }

    private boolean needsReview(GroupBaseInfo info) {
        if (info == null) {
            return false;
        }
        // True only for groups flagged needReviewing while the rate-me preference says the rate
        // prompt should not be shown.
        return info.needReviewing && !PreferenceHelper.RateMePrefs.shouldShowRate(App.getAppContext());
    }

    /**
     * True only when each item's resId is already held by the mode's manager. A group with an
     * empty items list counts as downloaded, and a null group or items list counts as not
     * downloaded.
     */
    protected boolean isAllDownloaded(GroupBaseInfo<? extends BaseResInfo> groupInfo) {
        if (groupInfo != null && groupInfo.items != null) {
            for (BaseResInfo item : groupInfo.items) {
                if (mode == 0) {
                    if (!StickerManager.getInstance().containsSticker(item.resId)) {
                        return false;
                    }
                } else if (mode == 1) {
                    if (!PosterInfoManager.getInstance().containsPoster(item.resId)) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

//==================================================================================================
//  Adapter
//==================================================================================================

    private class GroupAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindHolder((GroupViewHolder) holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @NonNull
        public GroupViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_group_material_land, parent, false);
            return new GroupViewHolder(view);
        }

        public void bindHolder(@NonNull final GroupViewHolder holder, int position) {
            // Positions come straight from groups, so this holder index must match the list's
            // current contents.
            final GroupBaseInfo group = groups.get(position);
            if (group != null) {
                final boolean downloadDone = isAllDownloaded(group);
                // Label priority: use when downloaded, else unlock by ad, else rate to unlock,
                // else download.
                holder.actionText.setText(downloadDone ? R.string.use : (needsUnlock(group) ? R.string.unlock_ad : (needsReview(group) ? R.string.rate_to_unlock : R.string.download)));
                holder.actionText.setTextColor(downloadDone ? getResources().getColor(R.color.black_22) : getResources().getColor(R.color.white));
                Drawable leftDrawable = getResources().getDrawable(R.mipmap.gr_ad_video_w);
                leftDrawable.setBounds(0, 0, DensityUtil.dp2px(16.0F), DensityUtil.dp2px(16.0F));
                // setCompoundDrawables draws with the drawable's own bounds, which is why the icon
                // is sized to 16dp first; it appears only for groups not yet downloaded that still
                // need an ad unlock.
                holder.actionText.setCompoundDrawables((!downloadDone && needsUnlock(group)) ? leftDrawable : null, null, null, null);
                holder.actionButton.setBackgroundResource(downloadDone ? R.drawable.filter_use_bg : R.drawable.gr_filter_download_bg);
                holder.nameText.setText(group.groupName);
                // Clearing the bitmap first stops a recycled row from showing the previous group's
                // cover while Glide loads.
                holder.coverImage.setImageBitmap(null);
                holder.countText.setText(String.format(getString(R.string.sticker_num), group.items.size()));

                // 加载缩略图
                Glide.with(App.getInstance().getApplicationContext())
                        .load(group.groupIcon)
                        .apply(RequestOptions.placeholderOf(new ColorDrawable(Color.parseColor("#ffffff"))))
                        .into(holder.coverImage);

                holder.itemView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View view) {
                        // The adapter position is read at click time, so the page opened matches
                        // the row even after the list changed since binding.
                        setPagerPosition(holder.getAdapterPosition());
                    }
                });

                holder.actionButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View view) {
                        // downloadDone is captured at bind time; it stays current because a
                        // successful download rebinds the rows through refreshGroupList.
                        if (downloadDone) {
                            onGroupClick(group.groupId);
                        } else {
                            setPagerPosition(holder.getAdapterPosition());
                        }

                    }
                });

            } else {
                // A null entry only clears the cover and leaves the other row fields and click
                // listeners as they were.
                holder.coverImage.setImageBitmap(null);
            }
        }

        @Override
        public int getItemCount() {
            return (groups != null) ? groups.size() : 0;
        }
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {

        /**
         * Rounded with a 5dp corner radius in the constructor.
         */
        private RoundImageView coverImage;
        private FrameLayout actionButton;
        private TextView nameText;
        private TextView actionText;
        private TextView countText;
        private ImageView newFlag;

        private GroupViewHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.iv_main_view);
            coverImage.setCornerRadiusDP(5);
            actionButton = itemView.findViewById(R.id.btn_download);
            newFlag = itemView.findViewById(R.id.iv_new_flag);
            nameText = itemView.findViewById(R.id.tv_name);
            actionText = itemView.findViewById(R.id.tv_download);
            countText = itemView.findViewById(R.id.tv_count);
        }
    }

//==================================================================================================
//  PagerAdapter
//==================================================================================================

    private class GroupPagerAdapter extends PagerAdapter {

        /**
         * Each page is a new GroupDetailItemView, set to this fragment's mode and the group at
         * that index, with a listener wired back into the fragment.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            GroupDetailItemView view = new GroupDetailItemView(container.getContext());
            view.setInfoMode(mode);
            view.setGroupInfo(groups.get(position));
            view.setListener(new GroupDetailItemView.GroupActionListener() {
                @Override
                public void onDownloadResult(boolean succeed, int groupId) {
                    DebugLog2.logMessage("onGroupDownloadComplete succeed = " + succeed + " id = " + groupId);
                    // A successful download refreshes only the list rows; the failure toast is
                    // shown only while the fragment is attached, since it needs a context.
                    if (succeed) {
                        refreshGroupList();
                    } else {
                        if (isAdded()) {
                            Toast.makeText(getContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onGroupClick(int resId, boolean succeed) {

                }

                @Override
                public void onUseGroup(int groupId) {
                    // Qualified with the outer class because this listener declares its own
                    // onGroupClick with a different signature.
                    HomeGroupInfoFragment.this.onGroupClick(groupId);
                }

                @Override
                public void onFilterClose() {
                    // The detail view's close action hides the pager the same way as going back.
                    resetPagerMargin();
                }

                @Override
                public void onProClick() {
                    // This screen has no purchase flow of its own, so the detail view's Pro button does nothing here.
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the page view that instantiateItem added to the container.
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public int getCount() {
            return (groups != null) ? groups.size() : 0;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@org.jetbrains.annotations.NotNull Object object) {
            // Returning POSITION_NONE makes the pager rebuild every page after
            // notifyDataSetChanged, so pages show the newly applied groups.
            return POSITION_NONE;
        }

    }

//==================================================================================================
//  Interface
//==================================================================================================

    public interface SelectionListener {

        /**
         * Receives the sticker group id and its first item's resId, which is 0 when the group has
         * no matching item.
         */
        void onItemSelected(int groupId, int resId);
    }

}
