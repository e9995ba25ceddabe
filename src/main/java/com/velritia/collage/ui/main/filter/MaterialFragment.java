/*
 * Shows resource groups (sticker groups when mode is 0, poster groups otherwise) as a vertical
 * list with a side ViewPager that holds one detail page per group. Group data comes from a bundled
 * asset first and is then replaced by a remote config fetch, which pull-to-refresh repeats. Both
 * adapters read the shared groups list, so each change to it is followed by notifying them.
 * Tapping a row slides the pager in at that index, and a page's close action pushes it off screen
 * again. Opening a group hands its first item to an attached Host or starts a photo selector, and
 * purchase callbacks refresh both adapters.
 */
package com.velritia.collage.ui.main.filter;

import android.content.Context;
import android.graphics.Color;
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

import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velritia.collage.App;
import com.velritia.collage.config.NewFlagManager;
import com.velritia.collage.config.ResourceGroupParser;
import com.velritia.collage.download.StickerManager;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.GroupBaseInfo;
import com.velritia.collage.poster.cache.PosterInfoManager;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.custom.GroupDetailItemView;
import com.velritia.collage.ui.photoselector.NewPhotoSelectorActivity;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;
import com.velritia.collage.ui.tusdk.adjust.EditActionIds;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.view.RoundImageView;

import app.purchase.billing.BillingHelper;

import io.reactivex.functions.Function;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class MaterialFragment extends SelectableBaseFragment implements SwipeRefreshLayout.OnRefreshListener, BillingHelper.BillingListener {
    private SwipeRefreshLayout refreshLayout;
    private FrameLayout leftButton;
    private FrameLayout rightButton;
    private RecyclerView recyclerView;
    private ViewPager viewPager;
    private GroupAdapter groupAdapter;
    private GroupPagerAdapter pagerAdapter;
    /**
     * 0 selects the sticker parser, asset and config key; other values select the poster ones, and
     * 1 and 2 also change usability checks, new-flag stores and count text.
     */
    protected int mode = 0;
    /**
     * Overwritten by updateConfigKey at the start of onCreateView, before the first remote fetch
     * reads it.
     */
    protected String configKey = "home_sticker_config";

    /**
     * Shared by both adapters and only changed in place (clear then addAll), so the adapters keep
     * reading the same list object.
     */
    private ArrayList<GroupBaseInfo<? extends BaseResInfo>> groups = new ArrayList<>();
    /**
     * Set only when the attaching context implements Host and cleared in onDetach; when null,
     * openGroup starts a photo selector itself.
     */
    private Host host;

    /**
     * selectedId comes from SelectableBaseFragment. If no group matches it, listindex stays 0, so
     * the list goes to the top and the first page opens. Example: group ids [5, 9, 12] with
     * selectedId 9 give index 1. Any exception, such as a failed layout manager cast, is printed
     * and ignored.
     */
    private void scrollToSelectedGroup(){
        try {
            if (selectedId > 0&&groups != null&&groups.size()>0) {
                int listindex = 0;
                for (int i = 0; i < groups.size(); i++) {
                    if (groups.get(i).groupId == selectedId) {
                        listindex = i;
                        break;
                    }
                }
                DebugLog2.logMessage("listindex = " + listindex);
                recyclerView.scrollToPosition(listindex);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // scrollToPosition only brings the row into view; this call also aligns it with
                // the top edge.
                layoutManager.scrollToPositionWithOffset(listindex, 0);
                // Besides scrolling, this slides the detail pager in on the matching group.
                selectPage(listindex);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the visible pager was just hidden, and true when there was nothing to
     * hide.
     */
    private boolean hideDetailIfShown() {
        if (viewPager != null && viewPager.getVisibility() == View.VISIBLE) {
            hidePager();
            return false;
        }
        return true;
    }

    /**
     * Refreshes only the list; open pager pages are left as they are.
     */
    private void notifyAdapters() {
        groupAdapter.notifyDataSetChanged();
    }

    private DebouncedClickListener arrowClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            // One listener serves both arrows, told apart by comparing the clicked view's id.
            if (v.getId() == leftButton.getId()) {
                switchPage(true);
            } else if (v.getId() == rightButton.getId()) {
                switchPage(false);
            }
        }
    };

    /**
     * Moves one page without animation, clamped to the valid range. Example: with 4 pages at index
     * 3, right gives 4, clamped to 3; at index 0, left gives -1, clamped to 0.
     */
    private void switchPage(boolean left) {
        int currentIndex = viewPager.getCurrentItem();
        if (left) {
            --currentIndex;
            currentIndex = currentIndex >= 0 ? currentIndex : 0;
            viewPager.setCurrentItem(currentIndex, false);
        } else {
            ++currentIndex;
            currentIndex = currentIndex >= pagerAdapter.getCount() ? pagerAdapter.getCount() - 1 : currentIndex;
            viewPager.setCurrentItem(currentIndex, false);
        }
    }

    private void hidePager() {
        // INVISIBLE keeps the pager's layout space, so the margin below is what moves it away.
        viewPager.setVisibility(View.INVISIBLE);
        // Push the pager off-screen by its left margin
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) viewPager.getLayoutParams();
        layoutParams.leftMargin = DensityUtil.getScreenWidth();
        // The margin change only takes effect after a new layout pass.
        viewPager.requestLayout();
    }

    /**
     * Caches the views of one view_group_material_land row and rounds the icon corners by 5 dp.
     */
    private static class GroupHolder extends RecyclerView.ViewHolder {
        private RoundImageView mainImage;
        private FrameLayout downloadButton;
        private ImageView newFlag;
        private TextView nameText;
        private TextView downloadText;
        private TextView countText;

        private GroupHolder(View view) {
            super(view);
            mainImage = view.findViewById(com.velritia.collagemaker.R.id.iv_main_view);
            mainImage.setCornerRadiusDP(5);
            downloadButton = view.findViewById(com.velritia.collagemaker.R.id.btn_download);
            newFlag = view.findViewById(com.velritia.collagemaker.R.id.iv_new_flag);
            nameText = view.findViewById(com.velritia.collagemaker.R.id.tv_name);
            downloadText = view.findViewById(com.velritia.collagemaker.R.id.tv_download);
            countText = view.findViewById(com.velritia.collagemaker.R.id.tv_count);
        }
    }

    /**
     * Builds a fresh GroupDetailItemView for each position from the shared groups list; pages are
     * not reused.
     */
    private class GroupPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            if (groups != null) {
                return groups.size();
            }
            return 0;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public @NonNull Object instantiateItem(@NonNull ViewGroup container, int position) {
            GroupDetailItemView view = new GroupDetailItemView(container.getContext());
            // The mode is set before the group so the page is built for the current resource type.
            view.setInfoMode(mode);
            view.setGroupInfo(groups.get(position));
            view.setListener(new GroupDetailItemView.GroupActionListener() {
                @Override
                public void onFilterClose() {
                    hidePager();
                }

                @Override
                public void onUseGroup(int groupId) {
                    openGroup(groupId);
                }

                // On success only the list is redrawn so its button labels update; a failure toast
                // is shown only while the fragment is attached.
                @Override
                public void onDownloadResult(boolean succeed, int groupId) {
                    DebugLog2.logMessage("onGroupDownloadComplete succeed = " + succeed + " id = " + groupId);
                    if(succeed) {
                        notifyAdapters();
                    }else {
                        if (isAdded()) {
                            Toast.makeText(getContext(), com.velritia.collagemaker.R.string.download_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onProClick() {
                    // The purchase outcome arrives later through onPurchaseResult, since initViews
                    // registers this fragment as a billing listener; exceptions here are printed
                    // and ignored.
                    try {
                        com.velritia.collage.analytics.Analytics.logEvent("Buy_Event", "in", "GroupDetailView");
                        BillingHelper.getInstance().buyProduct(getActivity(), "remove_ad");
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onGroupClick(int groupId,boolean isExist) {
                    
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object other) {
            return view == other;
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so pages follow
         * a replaced groups list or a new purchase state.
         */
        @Override
        public int getItemPosition(@NotNull Object object) {
            return POSITION_NONE;
        }
    }

    private class GroupAdapter extends RecyclerView.Adapter<GroupHolder> {

        @Override
        public @NonNull GroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(com.velritia.collagemaker.R.layout.view_group_material_land, parent, false);
            return new GroupHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GroupHolder holder, int position) {
            // Null entries skip binding and only clear the icon in the else branch.
            final GroupBaseInfo group = groups.get(position);
            if (group != null) {
                final boolean usable = isGroupUsable(group);
                // The badge shows only for hot groups not yet marked as seen; mode 0 checks the
                // sticker flag store and every other mode the pattern store.
                holder.newFlag.setVisibility(
                        group.isHot && (!(mode == 0 ?
                                NewFlagManager.getInstance().isStickerNewFlagShown(group.groupId) :
                                NewFlagManager.getInstance().isPatternNewFlagShown(group.groupId))) ?
                                View.VISIBLE : View.INVISIBLE);
                // Label priority: usable gives use; otherwise VIP-locked gives unlock_ad;
                // otherwise a required rating gives rate_to_unlock; otherwise download.
                holder.downloadText.setText(usable ? com.velritia.collagemaker.R.string.use : isLockedForMode(group) ?
                        com.velritia.collagemaker.R.string.unlock_ad : needsRating(group) ?
                        com.velritia.collagemaker.R.string.rate_to_unlock : com.velritia.collagemaker.R.string.download);
                // Dark text for the usable background, white for the download background.
                holder.downloadText.setTextColor(getResources().getColor(usable ? com.velritia.collagemaker.R.color.black_22 : com.velritia.collagemaker.R.color.white));
                Drawable drawable = getResources().getDrawable(com.velritia.collagemaker.R.mipmap.gr_ad_video_w);
                // setCompoundDrawables draws with the drawable's own bounds, so the 16 dp size
                // must be set first.
                drawable.setBounds(0, 0, DensityUtil.dp2px(16.0F), DensityUtil.dp2px(16.0F));
                // The video icon appears only when the group is not usable and is VIP-locked.
                holder.downloadText.setCompoundDrawables(usable || !isLockedForMode(group) ? null : drawable, null, null, null);
                holder.downloadButton.setBackgroundResource(usable ? com.velritia.collagemaker.R.drawable.filter_use_bg : com.velritia.collagemaker.R.drawable.gr_filter_download_bg);
                holder.nameText.setText(group.groupName);
                holder.countText.setText(String.format(getCountFormat(), getGroupItemCount(group)));

                Glide.with(App.getInstance().getApplicationContext())
                        .load(group.groupIcon)
                        .apply(RequestOptions.placeholderOf(new ColorDrawable(Color.parseColor("#ffffff"))))
                        .into(holder.mainImage);

                holder.itemView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        // The position is read at click time, so it stays correct after the list
                        // shifts.
                        selectPage(holder.getAdapterPosition());
                    }
                });
                holder.downloadButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        // usable was captured at bind time, so it reflects the state when this row
                        // was last bound.
                        if (usable) {
                            // Marks the group as seen before opening it: sticker flag in mode 0,
                            // pattern flag in mode 2, none in mode 1. The row is not rebound here,
                            // so its badge stays until the next refresh.
                            if (mode == 0) {
                                NewFlagManager.getInstance().addStickerNewFlag(group.groupId);
                            } else if (mode == 2) {
                                NewFlagManager.getInstance().addPatternNewFlag(group.groupId);
                            }
                            openGroup(group.groupId);
                        } else {
                            // A group that is not usable opens its detail page instead.
                            selectPage(holder.getAdapterPosition());
                        }
                    }
                });
            } else {
                // Clears any pending or finished icon request so a recycled row does not keep the
                // previous group's image.
                Glide.with(holder.mainImage).clear(holder.mainImage);
                holder.mainImage.setImageBitmap(null);
            }
        }

        @Override
        public int getItemCount() {
            if (groups != null) {
                return groups.size();
            }
            return 0;
        }
    }

    /**
     * True only when the group needs reviewing and shouldShowRate returns false; null groups never
     * need rating.
     */
    private boolean needsRating(GroupBaseInfo groupInfo) {
        if (groupInfo == null) return false;
        return groupInfo.needReviewing && !PreferenceHelper.RateMePrefs.shouldShowRate(App.getAppContext());
    }

    public static MaterialFragment newInstance(int mode){
        MaterialFragment materialFragment = new MaterialFragment();
        // mode is written straight to the field; it is not put into the fragment arguments.
        materialFragment.mode = mode;
        return materialFragment;
    }

    /**
     * Empty content is only logged and a null parse result keeps the current list. Otherwise the
     * list is replaced, both adapters are notified, and the selected group is scrolled to, which
     * also opens the pager.
     */
    private void applyConfig(String content){
        if(!TextUtils.isEmpty(content)) {
            List<GroupBaseInfo<? extends BaseResInfo>> gs = parseGroups(content);
            if (gs != null) {
                groups.clear();
                groups.addAll(gs);
                groupAdapter.notifyDataSetChanged();
                pagerAdapter.notifyDataSetChanged();
                scrollToSelectedGroup();
            }
        }else {
            DebugLog2.logMessage("receiveConfig empty " + content);
        }
    }

    private void selectPage(int position) {
        // Undoes hidePager: fades the pager in and resets its left margin so it returns on screen.
        ViewAnimUtils.fadeVisibility(viewPager, View.VISIBLE);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) viewPager.getLayoutParams();
        layoutParams.leftMargin = 0;
        viewPager.requestLayout();

        // Pages are changed only for an index the adapter holds, for example not for index 5 when
        // there are 5 groups.
        if (pagerAdapter.getCount() > position) {
            viewPager.setCurrentItem(position, false);
        }
    }

    private void updateArrows(boolean hasLeft, boolean hasRight) {
        // INVISIBLE rather than GONE keeps the arrow's layout space.
        leftButton.setVisibility(hasLeft ? View.VISIBLE : View.INVISIBLE);
        rightButton.setVisibility(hasRight ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onPurchaseResult(boolean success, String message, String purchase) {
        // The message is compared with the product id without regard to case. Vip type 1 is stored
        // and both adapters are rebuilt so lock labels and pages are evaluated again.
        if (success && "remove_ad".equalsIgnoreCase(message)) {
            RxBus.getInstance().post(new AppEvent("APP_EVENT_PURCHASE_REMOVE_AD"));
            PreferenceHelper.setVipType(getContext(), 1);
            groupAdapter.notifyDataSetChanged();
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onInitResult(boolean success, String message) {

    }

    @Override
    public void onConsumeResult(boolean success, String message, String purchase) {

    }

    @Override
    public void onQueryResult(boolean success, ArrayList<String> message, String purchase) {

    }

    @Override
    public void onSkuDetailsResult(boolean success, List<SkuDetails> skuDetailsList, String unavailableProduct) {

    }

    @Override
    public void onRefresh() {
        // The spinner started by the swipe is stopped in the fetch callback.
        fetchRemoteConfig();
    }

    /**
     * Implemented by the attaching context to receive a chosen group and item id instead of the
     * fragment starting a selector.
     */
    public interface Host {
        void onItemChosen(int groupId, int itemId);
    }

    /**
     * Returns the first item of the first group with this id. A group whose items are null or
     * empty throws, which is caught, so the result is null, as it is when no group matches.
     */
    protected BaseResInfo findFirstItem(int groupId){
        try {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).groupId == groupId) {
                    return groups.get(i).items.get(0);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    protected List<GroupBaseInfo<? extends BaseResInfo>> parseGroups(String content){
        // mode 0 uses the sticker parser and every other mode the poster parser.
        return mode == 0 ? ResourceGroupParser.parseStickerGroups(content) : ResourceGroupParser.parsePosterGroups(content);
    }

    protected String getCountFormat(){
        // mode 2 uses the background count text and every other mode the sticker count text; the
        // row fills it with the group's item count.
        return getString(mode == 2 ? com.velritia.collagemaker.R.string.bg_num : com.velritia.collagemaker.R.string.sticker_num);
    }

    /**
     * Applies the bundled config so the list shows before the remote fetch returns; empty content
     * is skipped and any exception is printed and ignored.
     */
    protected void loadConfig(){
        try {
            String content = readCachedConfig();
            if (!TextUtils.isEmpty(content)) {
                applyConfig(content);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected String readCachedConfig(){
        // Mode 0 reads the sticker asset and every other mode the poster asset, like configKey.
        return AssetUtils.readAssetText(getContext(), mode == 0 ? "json_home_sticker_config.json" : "json_home_poster_config.json");
    }

    /**
     * Must run before loadConfig, because applyConfig notifies the adapters created here. The
     * arrows and pager start hidden and the spinner starts running for the fetch that follows. The
     * billing listener added here is removed in onDetach.
     */
    protected void initViews(View parent){
        leftButton = parent.findViewById(com.velritia.collagemaker.R.id.btn_left);
        rightButton = parent.findViewById(com.velritia.collagemaker.R.id.btn_right);

        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);

        leftButton.setOnClickListener(arrowClickListener);
        rightButton.setOnClickListener(arrowClickListener);

        refreshLayout = parent.findViewById(com.velritia.collagemaker.R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(com.velritia.collagemaker.R.color.mid_blue);
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = parent.findViewById(com.velritia.collagemaker.R.id.filter_recycle_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        groupAdapter = new GroupAdapter();
        recyclerView.setAdapter(groupAdapter);
        
        viewPager = parent.findViewById(com.velritia.collagemaker.R.id.filter_view_pager);
        pagerAdapter = new GroupPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        hidePager();

        BillingHelper.getInstance().addListener(this);
    }

    protected int getGroupItemCount(@NonNull GroupBaseInfo<? extends BaseResInfo> group){
        // Null items count as 0.
        return group.items != null ? group.items.size(): 0;
    }

    /**
     * Mode 0 checks each item with StickerManager and mode 1 with PosterInfoManager; other modes
     * check nothing, so any group with a non-null item list is usable. A group with an empty item
     * list is also usable, while a null group or null items is not.
     */
    protected boolean isGroupUsable(GroupBaseInfo<? extends BaseResInfo> group) {
        if (group != null && group.items != null) {
            // Usable only when every item of the group is available locally
            for (BaseResInfo item : group.items) {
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
        }
        return false;
    }

    protected boolean isLockedForMode(GroupBaseInfo group){
        if(group == null) {
            return false;
        }
        // Locking depends on the group's own rule for the current mode.
        return group.isVipLocked(mode);
    }

    protected void updateConfigKey() {
        // Mirrors readCachedConfig: mode 0 uses the sticker key and all other modes the poster
        // key.
        configKey = mode == 0 ? "home_sticker_config" : "home_poster_config";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement Host leaves host null, so openGroup falls back to the
        // photo selector.
        if (context instanceof Host) {
            host = (Host) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext())
                .inflate(com.velritia.collagemaker.R.layout.custom_filter_material_fragment, container, false);

        // Order matters: the key must be set before fetchRemoteConfig, and the views before either
        // config is applied.
        updateConfigKey();
        initViews(view);
        loadConfig();
        fetchRemoteConfig();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
        try {
            // Exceptions from removing the listener are printed and ignored.
            BillingHelper.getInstance().removeListener(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    protected void fetchRemoteConfig(){
        // The callback stops the spinner whether or not the fetch succeeded and applies only
        // successful values; its null return value is not used here.
        RemoteConfigManager.getInstance().fetchConfig(configKey, new Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
            @Override
            public Boolean apply(RemoteConfigManager.RemoteConfigResult remoteConfigResult) throws Exception {
                refreshLayout.setRefreshing(false);
                if (remoteConfigResult.success) {
                    applyConfig(remoteConfigResult.value);
                }

                return null;
            }
        });
    }

    /**
     * In mode 0 the choice goes to host if one is attached, otherwise a photo selector is started.
     * A missing first item sends resId 0. Mode 1 does nothing unless the group has a first item
     * that PosterInfoManager knows. Other modes do nothing.
     */
    protected void openGroup(int groupId) {
        BaseResInfo info = findFirstItem(groupId);
        if(mode == 0){
            if(host == null) {
                NewSinglePhotoSelectorActivity.startWithFunctionAndList(getActivity(),
                        EditActionIds.FUNCTION_ID, info != null ? info.resId : 0, groupId);
            } else {
                host.onItemChosen(groupId, info != null ? info.resId : 0);
            }
        }else if(mode == 1){
            if (info == null) {
                return;
            }
            // The poster record supplies the image count and resource id passed to the selector.
            TPhotoComposeInfo posterInfo = PosterInfoManager.getInstance().findPosterById(info.resId);
            if (posterInfo == null) {
                return;
            }
            NewPhotoSelectorActivity.startForPosterWithRes(getActivity(), posterInfo.imageCount, posterInfo.resId);
        }
    }
}
