/*
 * Shows a sticker picker: a scrollable strip of category tabs above a ViewPager that splits the
 * selected category's stickers into pages of 12, with a dot indicator under it. Selecting a
 * category, by a tap, by index or by group id, copies its items into stickerInfos and rebuilds the
 * pages through PageAdapter. A category that is VIP-locked and whose first sticker is not yet in
 * StickerManager shows an unlock panel. Its button leads to a rewarded ad or a rate dialog, and an
 * earned reward starts a category download whose progress drives the loading overlay. The host
 * receives sticker picks, category changes and button taps through the delegate set with
 * setDelegate.
 */
package com.velritia.collage.stickers.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velritia.collage.analytics.Analytics;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.download.StickerDownloadManager;
import com.velritia.collage.download.StickerManager;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.ui.main.RateDialogFragment;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.view.compose.indicate.CirclePageIndicator;
import com.velritia.collagemaker.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StickerPageScrollView extends FrameLayout {

    private final String logTag = "StickerScrollView";
    private LinearLayout categoryContainer;
    private HorizontalScrollView categoryScroll;
    private ViewPager viewPager;
    private PageAdapter pageAdapter;
    private StickerScrollDelegate delegate;
    /**
     * Live page views keyed by ViewPager position; instantiateItem fills it and destroyItem
     * empties it, so it only holds the pages the pager currently keeps.
     */
    private HashMap<Integer, StickerPageItemView> pageViews = new HashMap<>();
    private StickerCategoryItemView selectedCategoryView;
    private FrameLayout closeButton;
    private FrameLayout moreButton;
    /**
     * Index 0 is always drawn as the fixed recent tab, and each tab view's tag is its Integer
     * index in this list, which is how findViewWithTag locates tabs.
     */
    private ArrayList<StickerCategoryInfo> categoryInfos = new ArrayList<>();
    /**
     * Working copy of the selected category's stickers that the pager pages over; setStickerList
     * replaces its contents rather than the list itself.
     */
    private ArrayList<StickerInfo> stickerInfos = new ArrayList<>();
    private FrameLayout loadingContainer;
    private ProgressBar downloadProgressBar;
    private FrameLayout vipContainer;
    private FrameLayout downloadButton;
    private TextView downloadText;
    /**
     * Index into categoryInfos of the selected tab; it starts at 0, so the recent tab is selected
     * before any other choice.
     */
    private int selectedCategoryIndex = 0;
    private UnlockDialog adLockDialog;
    private CirclePageIndicator indicator;

    /**
     * Every constructor inflates and wires the layout through initView, so the child views exist
     * before any public method runs.
     */
    public StickerPageScrollView(@NonNull Context context) {
        super(context);
        initView();
    }

    public StickerPageScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public StickerPageScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Needs at least one category when index 0 is selected. The recent tab's items are read back
     * from its category and reloaded in full; any other tab only has its existing pages rebuilt.
     */
    public void refreshStickerPages() {
        if(selectedCategoryIndex == 0) {
            StickerCategoryInfo stickerCategoryInfo = categoryInfos.get(0);
            setStickerList(stickerCategoryInfo.items);
            updateVipContainer(stickerCategoryInfo);
        } else {
            if(pageAdapter != null) {
                pageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing for a null or empty category, leaving the panel as it was. Otherwise the panel
     * shows only when the first sticker is missing from StickerManager and the category is
     * VIP-locked.
     */
    private void updateVipContainer(StickerCategoryInfo stickerCategoryInfo) {
        if(stickerCategoryInfo != null && stickerCategoryInfo.items != null && stickerCategoryInfo.items.size() != 0) {
            // Check if the category is unlocked by checking its first item
            StickerInfo pack = StickerManager.getInstance().findStickerById(stickerCategoryInfo.items.get(0).resId);

            if (pack == null && needsVipUnlock(stickerCategoryInfo)) {
                vipContainer.setVisibility(View.VISIBLE);
            } else {
                vipContainer.setVisibility(View.GONE);
            }
        }
    }

    public void setArrowRotated(boolean open) {
        // A scaleY of -1 mirrors the arrow vertically to show the open state, and 1 restores it.
        closeButton.setScaleY(open ? -1 : 1);
    }

    public void showMoreButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes all category items to update their banner/icon and download status.
     */
    public void refreshCategoryItems() {
        // Starts at 1 because the recent tab at index 0 has a fixed icon that bindCategoryItem
        // must not overwrite.
        for (int i = 1; i < categoryInfos.size(); i++) {
            StickerCategoryInfo categoryInfo = categoryInfos.get(i);
            StickerCategoryItemView categoryView = (StickerCategoryItemView) categoryContainer.findViewWithTag(i);
            if (categoryView != null) {
                bindCategoryItem(categoryView, categoryInfo);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setCategoryListInfo(List<StickerCategoryInfo> stickerCategoryInfos) {
        // Clearing first and copying the given list means later changes to the caller's list do
        // not reach this view; null leaves an empty tab strip.
        categoryInfos.clear();

        if (stickerCategoryInfos != null) {
            categoryInfos.addAll(stickerCategoryInfos);
        }

        populateCategories();
    }

    public void setDelegate(StickerScrollDelegate stickerScrollDelegate) {
        this.delegate = stickerScrollDelegate;
    }

    /**
     * Updates the unlock panel and the pages only; the highlighted tab and the scroll position
     * stay as they were, so callers use setSelectedListId when the strip must follow.
     */
    public void setSelectedCategoryIndex(int iindex) {
        selectedCategoryIndex = iindex;
        StickerCategoryInfo stickerCategoryInfo = categoryInfos.get(iindex);
        updateVipContainer(stickerCategoryInfo);
        setStickerList(stickerCategoryInfo.items);
    }

    public void setSelectedListId(int groupId) {
        if (categoryInfos == null) {
            return;
        }

        // Stops at the first category with a matching groupId; if none matches, the selection,
        // highlight and pages stay unchanged.
        for (int i = 0; i<categoryInfos.size(); i++) {
            StickerCategoryInfo stickerCategoryInfo = categoryInfos.get(i);
            if (stickerCategoryInfo.groupId == groupId) {
                selectedCategoryIndex = i;
                if (selectedCategoryView != null) {
                    selectedCategoryView.setSelected(false);
                }

                // The tag lookup works only after populateCategories has built the tabs; a null
                // result still switches the pages but leaves no tab highlighted.
                StickerCategoryItemView itemView = (StickerCategoryItemView) categoryContainer.findViewWithTag(this.selectedCategoryIndex);
                if (itemView != null) {
                    itemView.setSelected(true);
                    selectedCategoryView = itemView;

                    // Scroll to center the selected item after layout
                    postScrollToCenter(itemView);
                }

                setStickerList(stickerCategoryInfo.items);
                updateVipContainer(stickerCategoryInfo);
                return;
            }
        }
    }

    private void populateCategories() {
        // Rebuilds every tab from scratch, so the highlight and selectedCategoryView come from
        // selectedCategoryIndex rather than from the old views.
        categoryContainer.removeAllViews();

        if (categoryInfos == null) {
            return;
        }

        int categoryCount = categoryInfos.size();
        DebugLog2.logMessage("stickerCategoryInfos.size = " + categoryCount);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        for (int i = 0;i<categoryCount;i++) {
            final StickerCategoryInfo categoryInfo = categoryInfos.get(i);
            StickerCategoryItemView categoryItemView = new StickerCategoryItemView(getContext());
            // Normal and selected colors are set to the same resource, so text color does not
            // change with selection.
            categoryItemView.setNormalColor(getResources().getColor(R.color.ui_font_color));
            categoryItemView.setSelectedColor(getResources().getColor(R.color.ui_font_color));
            categoryItemView.setSelected(selectedCategoryIndex == i);
            categoryItemView.setTag(i);
            categoryItemView.setOnClickListener(categoryClickListener);

            // set category icon
            if (i == 0) {
                categoryItemView.setImageResource(R.mipmap.gr_recent);
                categoryItemView.setTitle("");
                categoryItemView.setFlagIcon(false, 0);
            } else {
                bindCategoryItem(categoryItemView, categoryInfo);
            }

            // Keeps a reference to the highlighted tab so the next selection can clear it without
            // searching the strip.
            if(i == selectedCategoryIndex) {
                selectedCategoryView =categoryItemView;
            }

            categoryContainer.addView(categoryItemView, lp);
        }

        // An index left over from a longer list is out of range here; then no tab is highlighted
        // and the pages keep their old stickers.
        if (selectedCategoryIndex < categoryInfos.size()) {
            // Display data for the selected category
            setStickerList(categoryInfos.get(selectedCategoryIndex).items);
        }

    }

    private View.OnClickListener categoryClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof StickerCategoryItemView && view.getTag() instanceof Integer) {

                // Taps are ignored while the loading overlay is visible, which startDownload turns
                // on in onStart, so the category cannot change during a download.
                if (loadingContainer.getVisibility() == View.VISIBLE) {
                    return;
                }

                int index = (int) view.getTag();
                selectedCategoryIndex = index;
                StickerCategoryInfo categoryInfo = categoryInfos.get(selectedCategoryIndex);
                updateVipContainer(categoryInfo);
                setStickerList(categoryInfo.items);
                // Relies on selectedCategoryView having been set by populateCategories or an
                // earlier selection before the highlight moves to the tapped tab.
                selectedCategoryView.setSelected(false);
                view.setSelected(true);
                // Scroll to make the selected item fully visible
                scrollCategoryIntoView(view);
                selectedCategoryView = (StickerCategoryItemView) view;
                if (delegate != null) {
                    delegate.onCategorySelected(categoryInfos.get(selectedCategoryIndex));
                }
            }
        }
    };

    /**
     * Scrolls the category list so that the target view starts at the middle of the visible area.
     * Center = (ScreenWidth - 68dp) / 2
     */
    private void scrollCategoryToCenter(View targetView) {
        // With a 1080px screen and 68dp equal to 204px, centerX is 438, so a tab at left 1000
        // gives scrollX 562; HorizontalScrollView.scrollTo clamps values outside the scroll range.
        int targetViewLeft = targetView.getLeft();
        int screenWidth = DensityUtil.getScreenWidth(getContext());
        int deviceInsetRight = DensityUtil.dp2px(68);
        int centerX = (screenWidth - deviceInsetRight) / 2;

        // Scroll so that the target view's left edge aligns with centerX
        int scrollX = targetViewLeft - centerX;

        categoryScroll.scrollTo(scrollX, 0);
    }

    /**
     * Ensures the category list is scrolled to center the target view after layout completes.
     */
    private void postScrollToCenter(final View targetView) {
        // Posting to the view's queue delays the measurement until the tab has been laid out,
        // because getLeft returns 0 on a view that has not yet been placed.
        targetView.post(() -> {
            scrollCategoryToCenter(targetView);
        });
    }

    /**
     * Scrolls the category list by one item width to keep the neighbours of the target view visible.
     * If the space after the selected item's right edge is covered by the "more" button, scroll right (forward).
     * If the space before the left edge is hidden, scroll left (backward) to show more items.
     *
     * @param targetView The newly selected view
     */
    private void scrollCategoryIntoView(View targetView) {
        // The tapped tab's width stands in for one item width, both for the scroll step and for
        // the room kept on either side.
        int moreButtonWidth = targetView.getWidth(); // Use view's own width as reference
        int targetViewLeft = targetView.getLeft();
        int targetViewRight = targetView.getRight();
        int scrollViewScrollX = categoryScroll.getScrollX();

        // Calculate visible area: from 0 to (screenWidth - deviceInsetRight)
        int screenWidth = DensityUtil.getScreenWidth(getContext());
        int deviceInsetRight = DensityUtil.dp2px(68);
        int visibleRight = screenWidth - deviceInsetRight;

        // Check if the next item after the target view is covered by "more" button or beyond visible area
        int targetViewRightInView = targetViewRight + moreButtonWidth - scrollViewScrollX;

        if (targetViewRightInView > visibleRight) {
            // Right side is beyond visible area, scroll right (forward)
            categoryScroll.smoothScrollBy(moreButtonWidth, 0);
        } else {
            // Check if left edge is too close to the start (and previous items are hidden)
            int targetViewLeftInView = targetViewLeft - scrollViewScrollX;
            int threshold = moreButtonWidth; // Minimum space needed for previous item

            // Example: left 50 at scrollX 0 gives 50 minus 100, below zero, so the strip moves
            // 100px back; when both sides have room, nothing scrolls.
            if (targetViewLeftInView - threshold < 0) {
                // Left edge is too close to start, scroll left (backward)
                categoryScroll.smoothScrollBy(-moreButtonWidth, 0);
            }
        }
    }

    private int getCategoryIcon(StickerCategoryInfo stickerCategoryInfo) {
        // Gives the lock icon for VIP-locked categories, the rate icon when needReviewing is set
        // and shouldShowRate returns false, and the download icon otherwise; the review test
        // matches needsReview.
        return stickerCategoryInfo.isVipLocked() ? R.mipmap.gr_lock : (stickerCategoryInfo.needReviewing && !PreferenceHelper.RateMePrefs.shouldShowRate(getContext()) ? R.mipmap.gr_rate : R.mipmap.gr_download);
    }

    private void startDownload(final StickerCategoryInfo category) {
        // Every callback below changes views, so the downloader is expected to call them on the
        // main thread.
        StickerDownloadManager.CategoryDownloader.getInstance().downloadCategory(category, new StickerDownloadManager.CategoryDownloader.ProgressListener() {
            @Override
            public void onStart(int cid) {
                DebugLog2.logMessage("downloadStart cid = " + cid);
                // Showing the overlay also blocks category taps until onFinish hides it again.
                loadingContainer.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onProgress(StickerInfo downinfo, float progress) {
                DebugLog2.logMessage("downloadProgress id =  progress = " + progress);
                // Progress is scaled by 100 before reaching the bar, so a value of 0.42 sets it to
                // 42.
                downloadProgressBar.setProgress((int) (progress * 100));
            }

            @Override
            public void onFinish(boolean suc, int cid) {
                DebugLog2.logMessage("downloadFinished suc = " + suc + " cid = " + cid);
                if (suc) {
                    vipContainer.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    loadingContainer.setVisibility(View.INVISIBLE);
                    // Rebuilds the pages so stickers that have just arrived replace the locked
                    // ones.
                    pageAdapter.notifyDataSetChanged();
                    
                    // Update category icon to show unlocked state
                    if (category != null) {
                        // indexOf matches the category against the list through equals; a category
                        // that is no longer listed gives -1, which finds no tab, so no icon
                        // changes.
                        int categoryIndex = categoryInfos.indexOf(category);
                        StickerCategoryItemView categoryView = (StickerCategoryItemView) categoryContainer.findViewWithTag(categoryIndex);
                        if (categoryView != null) {
                            // Remove the lock icon overlay since category is now downloaded
                            categoryView.setFlagIcon(false, 0);
                        }
                    }
                } else {
                    // 下载失败，则还是显示广告解锁提示
                    downloadButton.setVisibility(View.VISIBLE);
                    loadingContainer.setVisibility(View.INVISIBLE);
                    // Re-checks the category, so the unlock panel comes back only if it is still
                    // locked and its first sticker is still missing.
                    updateVipContainer(category);
                }

            }
        });
    }

    private void initView() {
        // Inflates the layout into this FrameLayout itself, so every findViewById below searches
        // this view's own children.
        View.inflate(getContext(), R.layout.scroll_page_view_sticker, this);
        categoryContainer = findViewById(R.id.ly_category);
        categoryScroll = findViewById(R.id.hsv_category);
        viewPager = findViewById(R.id.view_pager);
        // The adapter is attached here; setStickerList attaches it again only if the pager has
        // lost it.
        pageAdapter = new PageAdapter();
        viewPager.setAdapter(pageAdapter);
        
        // 设置圆点指示器
        indicator = findViewById(R.id.view_indicator);
        indicator.setViewPager(viewPager);
        
        moreButton = findViewById(R.id.btn_more);
        moreButton.setOnClickListener(buttonClickListener);
        
        closeButton = findViewById(R.id.btn_sticker_close);
        closeButton.setOnClickListener(buttonClickListener);
        
        loadingContainer = findViewById(R.id.ly_loading_container);
        downloadProgressBar = findViewById(R.id.pb_download);

        vipContainer = findViewById(R.id.vip_container);
        vipContainer.setVisibility(View.GONE);

        downloadButton = findViewById(R.id.btn_download);
        downloadText = findViewById(R.id.tv_download);
        // setCompoundDrawables uses the drawable's current bounds, so the bounds must be set first
        // or the icon is drawn at zero size; here it is a 16dp square.
        Drawable drawable = getResources().getDrawable(R.mipmap.gr_ad_video_w);
        drawable.setBounds(0, 0, DensityUtil.dp2px(16), DensityUtil.dp2px(16));
        downloadText.setCompoundDrawables(drawable, null, null, null);
        downloadButton.setOnClickListener(buttonClickListener);
    }

    private DebouncedClickListener buttonClickListener = new DebouncedClickListener() {

        @Override
        public void onDebouncedClick(View view) {
            if (view.getId() == moreButton.getId()) {
                if (delegate != null) {
                    delegate.onDismissed();
                }
            } else if(view.getId() == closeButton.getId()) {
                if (delegate != null) {
                    delegate.onDataLoaded();
                }
                
            } else if (view.getId()== downloadButton.getId()) {
                // Guards against an index left over from an earlier, longer category list.
                if (categoryInfos.size() <= selectedCategoryIndex) {
                    return;
                }
                StickerCategoryInfo stickerCategoryInfo = categoryInfos.get(selectedCategoryIndex);
                // The VIP check comes first, so a category that is both VIP-locked and marked for
                // review always gets the ad dialog.
                if (needsVipUnlock(stickerCategoryInfo)) {
                    showAdLockDialog(stickerCategoryInfo);
                } else if (needsReview(stickerCategoryInfo)) {
                    showRateDialog();
                }
            }
        }
    };
    private boolean needsReview(StickerCategoryInfo stickerCategoryInfo) {
        if(stickerCategoryInfo == null) {
            return false;
        }
        // True only when the category is marked needReviewing and shouldShowRate returns false; a
        // null category never needs review.
        return stickerCategoryInfo.needReviewing && !PreferenceHelper.RateMePrefs.shouldShowRate(getContext());
    }
    private boolean needsVipUnlock(StickerCategoryInfo stickerCategoryInfo) {
        if(stickerCategoryInfo == null) {
            return false;
        }
        return stickerCategoryInfo.isVipLocked();
    }
    private void showRateDialog() {
        // The dialog needs a FragmentManager, which only a BaseActivity context supplies here; any
        // other context shows nothing.
        if (!(getContext() instanceof BaseActivity))
            return ;

        FragmentManager fragmentManager = ((BaseActivity)getContext()).getSupportFragmentManager();
        RateDialogFragment.show(fragmentManager);
        // Records the prompt as shown right after it opens, whatever the user then does.
        PreferenceHelper.RateMePrefs.setRateMeShown(getContext());
    }

    private void showAdLockDialog(StickerCategoryInfo stickerCategoryInfo) {
        try {
            if (!(getContext() instanceof BaseActivity))
                return ;
            // A dialog already on screen blocks a second one; the field is cleared again by
            // onCancel or when the ad opens.
            if (adLockDialog != null) {
                return;
            }
            
            FragmentManager fragmentManager = ((BaseActivity) getContext()).getSupportFragmentManager();
            // 显示广告解锁提示
            adLockDialog = UnlockDialog.showSimple(fragmentManager,
                    "adlock",
                    stickerCategoryInfo.bannerIcon,
                    null,
                    new UnlockDialog.UnlockListener() {

                @Override
                public void onConfirm() {
                    Analytics.logEvent("SHOW_REWARD_VIDEO_AD", "where", "StickerPageScrollView");
                    // The dialog stays open while the ad loads, so it can switch to its waiting or
                    // no-ad state.
                    loadRewardAdThenShow(stickerCategoryInfo);
                }

                @Override
                public void onCancel() {
                    if (adLockDialog != null) {
                        // The listener is cleared before dismissing so the closing dialog cannot
                        // send more callbacks, and nulling the field lets the next tap open a new
                        // dialog.
                        adLockDialog.clearListener();
                        adLockDialog.dismiss();
                        adLockDialog = null;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRewardAd(final StickerCategoryInfo category) {
        try {
            // Casting the context to BaseActivity throws for any other context; the catch below
            // logs the failure and no ad is shown.
            RewardAdManager.getInstance().showRewardAd((BaseActivity) getContext(), "Sticker", new RewardAdManager.RewardedAdActionListener() {
                @Override
                public void onRewardedAdOpened() {
                    DebugLog2.logMessage("onRewardedAdOpened");
                    // Once the ad is on screen the unlock dialog is dismissed and the field is
                    // nulled, so a pending load callback that checks it will return early.
                    if (adLockDialog != null) {
                        adLockDialog.clearListener();
                        adLockDialog.dismiss();
                        adLockDialog = null;
                    }
                }

                @Override
                public void onRewardedAdClosed() {
                    DebugLog2.logMessage("onRewardedAdClosed");
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    DebugLog2.logMessage("onUserEarnedReward = " + rewardItem.getType());
                    if (category != null) {
                        // The reward is recorded against the category's groupId before the
                        // download starts, so the unlock is kept even if the download then fails.
                        AdUnlockManager.getInstance().addStickerAdId(category.groupId);
                        startDownload(category);
                    }
                }

                @Override
                public void onRewardedAdFailedToShow(AdError adError) {
                    DebugLog2.logMessage("onRewardedAdFailedToShow");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadRewardAdThenShow(StickerCategoryInfo category) {
        // An ad that is ready is shown at once; otherwise the dialog moves to its waiting state
        // while a new ad loads.
        if (RewardAdManager.getInstance().canShow()) {
            showRewardAd(category);
        } else {
            if (adLockDialog != null) {
                adLockDialog.showWaitingVideo();
            }
            RewardAdManager.getInstance().loadRewardAd(new RewardAdManager.RewardedAdLoadListener() {
                @Override
                public void onRewardedAdLoaded() {
                    DebugLog2.logMessage("onRewardedAdLoaded ");
                    // A null dialog means the user cancelled or the ad already opened, so a late
                    // load neither shows an ad nor changes the dialog.
                    if (adLockDialog == null) {
                        return;
                    }
                    showRewardAd(category);
                }

                @Override
                public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                    DebugLog2.logMessage("onRewardedAdFailedToLoad");
                    if (adLockDialog == null) {
                        return;
                    }
                    // When no ad loads, the dialog shows its no-ad state and the category download
                    // starts without a reward being recorded.
                    adLockDialog.showNoAd();
                    startDownload(category);
                }
            });
        }
    }

    private void bindCategoryItem(StickerCategoryItemView itemView, StickerCategoryInfo categoryInfo) {
        // Clearing the flag first means a redrawn tab loses any old lock or rate badge when its
        // first sticker is now present.
        itemView.setFlagIcon(false, 0);
        if (categoryInfo.items != null && categoryInfo.items.size() > 0) {
            // Only the first sticker is checked; the whole category counts as present or missing
            // by that one item.
            StickerInfo packInfo = StickerManager.getInstance().findStickerById(categoryInfo.items.get(0).resId);

            if (packInfo == null) {
                // The first sticker is not downloaded/unlocked
                itemView.setImage(categoryInfo.getGroupIcon());
                itemView.setFlagIcon(true, getCategoryIcon(categoryInfo));
            } else {
                // The first sticker is downloaded/unlocked, display its icon
                itemView.setImageBitmap(packInfo.getIconBitmap());
            }
        } else {
            // No stickers in category, display the group icon
            itemView.setImage(categoryInfo.getGroupIcon());
        }
    }

    // Each page holds up to 12 stickers
    private List<StickerInfo> getPageStickers(int page) {
        List<StickerInfo> tmp = new ArrayList<>();
        // Example: 30 stickers give 3 pages, page 0 holding 0 to 12, page 1 holding 12 to 24 and
        // page 2, the last, holding 24 to 30.
        int pageCount = (int) Math.ceil(stickerInfos.size() / 12.0);
        if(page > 0 && page < pageCount - 1) {
            tmp.addAll(stickerInfos.subList(page * 12, (page + 1) * 12));
        } else if(page == 0){
            int subCount = stickerInfos.size() > 12 ? 12 : stickerInfos.size();
            tmp.addAll(stickerInfos.subList(0, subCount));
        } else {
            int subCount = stickerInfos.size();
            tmp.addAll(stickerInfos.subList(page * 12, subCount));
        }
        return tmp;
    }

    private int getPageCount() {
        int pageCount = 0;
        if(stickerInfos != null) {
            // Rounds up so a partial page still counts; 400 stickers give 34, which the line below
            // caps at 30 pages, leaving later stickers off the pager.
            pageCount = (int) Math.ceil(stickerInfos.size() / 12.0);
        }
        return pageCount > 30 ? 30 : pageCount;
    }

    private void setStickerList(List<StickerInfo> stickerInfos) {
        this.stickerInfos.clear();
        if(stickerInfos != null) {
            this.stickerInfos.addAll(stickerInfos);
        }
        // Re-attaches the adapter only when the pager has none, so the normal path just refreshes
        // it.
        if(viewPager.getAdapter() == null) {
            viewPager.setAdapter(pageAdapter);
        }
        pageAdapter.notifyDataSetChanged();
        // Every new list resets the pager and its dots to the first page, since the old position
        // may not exist in the new list.
        viewPager.setCurrentItem(0);
        indicator.setCurrentItem(0);
    }

    private class PageAdapter extends PagerAdapter implements StickerPageItemView.StickerItemClickListener {

        @Override
        public int getCount() {
            return getPageCount();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the view and its map entry together, so a later instantiateItem for this
            // position builds a fresh page view.
            container.removeView(pageViews.get(position));
            pageViews.remove(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            StickerPageItemView itemView;
            if(pageViews.containsKey(position)) {
                itemView = pageViews.get(position);
            } else {
                itemView = new StickerPageItemView(getContext());
            }
            // Pages are always refilled from the current stickerInfos, so a reused view never
            // keeps stickers from an earlier category.
            itemView.setStickerInfos(getPageStickers(position));
            itemView.setDelegate(this);
            pageViews.put(position, itemView);
            // The view is added to the container on every call, so the pager always receives a
            // view that belongs to it.
            container.addView(itemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return itemView;
        }

        @Override
        public int getItemPosition(@NotNull Object object) {
            // POSITION_NONE makes the pager destroy and re-create every page on each
            // notifyDataSetChanged, which is how a new sticker list replaces the visible pages.
            return POSITION_NONE;
        }

        @Override
        public void onStickerClicked(StickerInfo stickerInfo) {
            // A sticker already held by StickerManager is always passed on; a missing one is
            // ignored while its category is VIP-locked or awaiting review, so taps on locked
            // stickers do nothing.
            if(!StickerManager.getInstance().containsSticker(stickerInfo.resId)) {
                // Get the current category to check if needs VIP unlock
                StickerCategoryInfo categoryInfo = categoryInfos.get(selectedCategoryIndex);
                if (needsVipUnlock(categoryInfo) || needsReview(categoryInfo)) {
                    return;
                }
            }
            if (delegate != null) {
                delegate.onStickerSelected(stickerInfo);
            }
        }
    }
}
