/*
 * Drives a DripView from three horizontal lists: solid background colors, drip overlays, and
 * background images grouped under category tabs. onCreateView fills the lists from bundled asset
 * JSON, then starts remote fetches whose results can replace them. Tapping an item does one of
 * three things: an already stored resource is applied to the DripView; an unlocked one is
 * downloaded; a VIP-locked one without a recorded ad unlock opens an unlock dialog. That dialog
 * leads to a rewarded ad, whose reward records the unlock and starts the download. The drip and
 * background adapters reserve position 0 for a "none" item, so list index i is always adapter
 * position i + 1.
 */
package com.velritia.collage.ui.neo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velritia.collage.analytics.Analytics;
import app.purchase.billing.BillingHelper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.EResType;
import com.velritia.collage.segment.info.DripBgInfo;
import com.velritia.collage.segment.info.DripBgListInfo;
import com.velritia.collage.segment.info.DripDownloader;
import com.velritia.collage.segment.info.DripFiles;
import com.velritia.collage.segment.info.DripInfo;
import com.velritia.collage.segment.info.DripListInfo;
import com.velritia.collage.segment.info.DripManager;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.BaseFragment;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.util.ui.ProgressBarTints;
import com.velritia.collage.view.StatusImageView;
import com.velritia.collage.view.TabItemView;
import com.velritia.collage.view.compose.color.ColorItem;
import com.velritia.collage.view.compose.color.ColorPalette;
import com.velritia.collagemaker.R;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * Every apply method does nothing while dripView is null, so edits reach the canvas only after
 * setDripView. Billing callbacks arrive here through the BillingHelper listener, and only a
 * successful purchase result acts on them.
 */
public class ImageDripFragment extends BaseFragment implements BillingHelper.BillingListener {

    public static final String DRIP_TAG = "Drip";
    public static final String KEY_RES_ID = "key_resId";

    @BindView(R.id.drip_container)
    LinearLayout dripContainer;
    @BindView(R.id.color_scroll_view)
    RecyclerView colorScrollView;
    @BindView(R.id.drip_recycle_view)
    RecyclerView dripRecycleView;
    @BindView(R.id.bg_container)
    LinearLayout bgContainer;
    @BindView(R.id.bg_tab_layout)
    LinearLayout bgTabLayout;
    @BindView(R.id.bg_recycle_view)
    RecyclerView bgRecycleView;
    @BindView(R.id.tv_bg)
    TextView tvBg;
    @BindView(R.id.tv_drip)
    TextView tvDrip;
    @BindView(R.id.bg_indicator)
    View bgIndicator;
    @BindView(R.id.drip_indicator)
    View dripIndicator;

    private ColorAdapter colorAdapter;

    /**
     * ARGB ints in adapter order, filled by initColors. ColorAdapter positions index this list
     * directly, with no "none" slot.
     */
    private ArrayList<Integer> colorList = new ArrayList<>();
    /**
     * Background groups in tab order. Tab i's tag is i, and group sizes here are what map tabs to
     * scroll positions.
     */
    private ArrayList<DripBgListInfo> bgListInfos = new ArrayList<>();
    /**
     * Concatenation of every group's items in group order, so background adapter position p > 0
     * shows bgInfos[p - 1], and each group begins right after the previous groups' sizes.
     */
    private ArrayList<DripBgInfo> bgInfos = new ArrayList<>();

    /**
     * Currently highlighted tab; only one tab is selected at a time, and both the tab click
     * listener and the scroll listener swap it.
     */
    private TabItemView selectedTab;
    private DripView dripView;
    private DripAdapter dripAdapter;
    private BgAdapter bgAdapter;
    /**
     * Flattened drip items from the drip config; drip adapter position p > 0 shows dripInfos[p -
     * 1].
     */
    private ArrayList<DripInfo> dripInfos = new ArrayList<>();
    /**
     * Non-null exactly while an unlock dialog is open. It blocks a second dialog, and the ad load
     * callbacks check it to tell whether the user has already cancelled.
     */
    private UnlockDialog rewardDialog;
    /**
     * Zero until initColors sets it, and applyInitialDrip does nothing while it is zero.
     */
    private int defaultResId = 0;
    /**
     * Last color picked from the color list. applyDripBg falls back to it when a background image
     * does not force its own color.
     */
    private int bgColor = Color.WHITE;
    private View.OnClickListener tabClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (selectedTab != null) {
                selectedTab.setSelected(false);
            }
            v.setSelected(true);
            selectedTab = (TabItemView) v;
            try {
                // The tag is the group index set in buildBgTabs. With groups of 5 and 8, tapping
                // tab 1 gives scrollTo = 1 + 5 = 6, the first item of the second group.
                int selectedPos = (int) v.getTag();
                // position 0 of the bg list is the "none" item
                int scrollTo = 1;
                for (int i = 0; i < selectedPos; i++) {
                    scrollTo += bgListInfos.get(i).getListArray().size();
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager) bgRecycleView.getLayoutManager();
                // An offset of 0 puts the group's first item at the left edge. Any exception in
                // this block, such as a tag that is not an Integer, is printed and the scroll is
                // skipped.
                layoutManager.scrollToPositionWithOffset(scrollTo, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * The callback can arrive after the fragment has left its activity, so the result is parsed
     * only while it is still added.
     */
    private void loadRemoteDripConfig() {
        RemoteConfigManager.getInstance().fetchConfig("json_drip_config_editor", new Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
            @Override
            public Boolean apply(RemoteConfigManager.RemoteConfigResult remoteConfigResult) throws Exception {
                if (isAdded()) {
                    parseDripConfig(remoteConfigResult.value);
                }

                return null;
            }
        });
    }

    /**
     * Works only when the host context is a BaseActivity. While a dialog is already open, further
     * calls return at once, so double taps cannot stack dialogs.
     */
    private void showUnlockAd(BaseResInfo info) {

        if (getContext() instanceof BaseActivity) {
            if (rewardDialog != null) {
                return;
            }
            rewardDialog = UnlockDialog.showInternal(
                    ((BaseActivity) getContext()).getSupportFragmentManager(),
                    "adlock", false,
                    info.icon, info.getIconBitmap(),
                    new UnlockDialog.UnlockListener() {
                        @Override
                        public void onConfirm() {
                            Analytics.logEvent("SHOW_REWARD_VIDEO_AD", "where", "ImageDripFragment");
                            // Confirming does not unlock anything by itself; the unlock happens
                            // only on a reward or on a failed ad load.
                            loadRewardAdThenShow(info);
                        }

                        @Override
                        public void onCancel() {
                            if (rewardDialog != null) {
                                // Clearing the field lets a later tap open a new dialog and tells
                                // pending ad load callbacks the user gave up.
                                rewardDialog.dismiss();
                                rewardDialog = null;
                            }
                        }
                    });
        }

    }

    /**
     * The context is cast to BaseActivity inside the try, so a different host or any ad error is
     * printed rather than thrown.
     */
    private void showRewardAd(BaseResInfo info) {

        try {
            RewardAdManager.getInstance().showRewardAd((BaseActivity) getContext(), "drip",
                    new RewardAdManager.RewardedAdActionListener() {
                        @Override
                        public void onRewardedAdOpened() {
                            DebugLog2.logMessage("onRewardedAdOpened");
                            if (rewardDialog != null) {
                                // The unlock dialog is dismissed as soon as the ad is on screen,
                                // and the field is cleared for the next unlock.
                                rewardDialog.dismiss();
                                rewardDialog = null;
                            }
                        }

                        @Override
                        public void onRewardedAdFailedToShow(AdError adError) {
                            DebugLog2.logMessage("onRewardedAdFailedToShow = ");
                        }

                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem reward) {
                            DebugLog2.logMessage("onUserEarnedReward = " + reward.getType());
                            // Only an earned reward unlocks the item. Closing the ad early or
                            // failing to show it leaves the item locked.
                            if (info != null) {
                                unlockAndDownload(info);
                            }
                        }

                        @Override
                        public void onRewardedAdClosed() {
                            DebugLog2.logMessage("onRewardedAdClosed");

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * The isDownloading flag on the info blocks duplicate downloads and makes the adapter show a
     * progress spinner for that item until a callback clears it.
     */
    private void downloadDrip(final DripInfo drip) {
        if (drip.isDownloading) {
            return;
        }
        drip.isDownloading = true;
        dripAdapter.notifyDataSetChanged();
        DripDownloader.getInstance().loadDrip(drip, new DripDownloader.DripCallback() {
            @Override
            public void onSuccess5(DripInfo drip1) {
                // The flag is cleared on the object passed in, which for an item not yet
                // downloaded is the dripInfos entry the adapter binds. The info handed back by the
                // downloader is the one applied.
                if (isAdded() && dripAdapter != null) {
                    drip.isDownloading = false;
                    dripAdapter.notifyDataSetChanged();
                    applyDrip(drip1);
                }
            }

            @Override
            public void onFailure5(DripInfo failedDrip) {
                if (isAdded() && dripAdapter != null) {
                    drip.isDownloading = false;
                    dripAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * Same flow as downloadDrip, for background images and the background adapter.
     */
    private void downloadDripBg(final DripBgInfo bgInfo) {
        if (bgInfo.isDownloading) {
            return;
        }
        bgInfo.isDownloading = true;
        bgAdapter.notifyDataSetChanged();
        DripDownloader.getInstance().loadDripBg(bgInfo, new DripDownloader.DripBgCallback() {
            @Override
            public void onSuccess4(DripBgInfo bgInfo1) {
                if (isAdded() && bgAdapter != null) {
                    bgInfo.isDownloading = false;
                    bgAdapter.notifyDataSetChanged();
                    applyDripBg(bgInfo1);
                }
            }

            @Override
            public void onFailure4(DripBgInfo failedBgInfo) {
                if (isAdded() && bgAdapter != null) {
                    bgInfo.isDownloading = false;
                    bgAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * The ad unlock is recorded by resId before downloading, so isLocked returns false for this
     * item from then on even if the download fails. Other BaseResInfo types are ignored.
     */
    private void unlockAndDownload(BaseResInfo info) {
        if (info instanceof DripInfo) {
            AdUnlockManager.getInstance().addDripAdId(info.resId);
            downloadDrip((DripInfo) info);
        } else if (info instanceof DripBgInfo) {
            AdUnlockManager.getInstance().addDripBgAdId(info.resId);
            downloadDripBg((DripBgInfo) info);
        }
    }

    private void loadRewardAdThenShow(final BaseResInfo info) {

        // A ready ad is shown at once. Otherwise the dialog switches to its waiting state while an
        // ad loads.
        if (RewardAdManager.getInstance().canShow()) {
            showRewardAd(info);
        } else {


            if (rewardDialog != null) {
                rewardDialog.showWaitingVideo();
            }

            RewardAdManager.getInstance().loadRewardAd(new RewardAdManager.RewardedAdLoadListener() {
                @Override
                public void onRewardedAdLoaded() {
                    DebugLog2.logMessage("onRewardedAdLoaded ");
                    // A null dialog means the user cancelled while loading, so the ad is not
                    // shown.
                    if (rewardDialog == null) {
                        return;
                    }
                    showRewardAd(info);
                }

                @Override
                public void onRewardedAdFailedToLoad(LoadAdError adError) {
                    DebugLog2.logMessage("onRewardedAdFailedToLoad = ");
                    if (rewardDialog == null) {
                        return;
                    }
                    // When no ad can be loaded, the dialog shows its no-ad state and the item is
                    // unlocked and downloaded anyway, so a missing ad does not block the user.
                    rewardDialog.showNoAd();
                    unlockAndDownload(info);
                }
            });

        }

    }


    private void buildBgTabs() {
        // Runs on every background config parse, so old tabs are removed first and a remote config
        // replaces the local tabs rather than appending to them.
        bgTabLayout.removeAllViews();

        for (int i = 0; i < bgListInfos.size(); i++) {
            TabItemView tab = new TabItemView(getContext());
            DripBgListInfo listInfo = bgListInfos.get(i);
            tab.getTitleView().setText(listInfo.getListName().toUpperCase());
            tab.setSelBackground(R.color.transparent);
            tab.setSelTextColor(R.color.ui_font_color);
            tab.setTextColor(R.color.transparent_ui_font_color);
            tab.setTextSize(12);
            // Both tabClickListener and the scroll listener read this index back to find the tab's
            // group.
            tab.setTag(i);
            tab.setSelected(i == 0);
            if (i == 0) {
                selectedTab = tab;
            }
            tab.setOnClickListener(tabClickListener);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            bgTabLayout.addView(tab, lp);
        }

        // This fragment is added as a billing listener each time the tabs are built, and onDestroyView
        // removes it.
        BillingHelper.getInstance().addListener(this);
    }

    /**
     * A forced color overrides the canvas color without overwriting bgColor, so the user's own
     * pick returns when an image without a forced color is applied later.
     */
    private void applyDripBg(DripBgInfo drip) {

        if (dripView != null) {
            dripView.setBgBitmap(drip.getDripBgBitmap());
            if (drip.needForceColor()) {
                dripView.setBgColor(drip.getForceColor());
            } else {
                dripView.setBgColor(bgColor);
            }
            dripView.invalidate();
            // find to change
            for (int i = 0; i < bgInfos.size(); i++) {
                if (bgInfos.get(i).resId == drip.resId) {
                    if (bgAdapter != null) {
                        // Highlights the matching thumbnail by resId, adding 1 for the "none"
                        // slot. If no entry matches, the selection is left unchanged.
                        bgAdapter.selectedPosition = i + 1;
                        bgAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The picked color is remembered only when there is a canvas to apply it to.
     */
    private void applyBgColor(int color) {
        if (dripView != null) {
            bgColor = color;
            dripView.setBgColor(color);
            dripView.invalidate();
        }
    }

    /**
     * Shows the drip bitmap on the canvas, then highlights the list entry with the same resId,
     * adding 1 for the "none" slot.
     */
    private void applyDrip(DripInfo drip) {

        if (dripView != null) {
            dripView.setDripBitmap(drip.getDripBitmap());
            dripView.invalidate();

            // find to change
            for (int i = 0; i < dripInfos.size(); i++) {
                if (dripInfos.get(i).resId == drip.resId) {
                    if (dripAdapter != null) {
                        dripAdapter.selectedPosition = i + 1;
                        dripAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Sets up three horizontal lists and their spacing. The background list also gets a scroll
     * listener that keeps the group tabs in step with what is on screen.
     */
    private void initRecyclerViews() {
        // for colors
        colorAdapter = new ColorAdapter();

        final LinearLayoutManager colorManager =
                new LinearLayoutManager(getContext());
        colorManager.setOrientation(RecyclerView.HORIZONTAL);
        colorScrollView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(
                    @NonNull Rect outRect,
                    @NonNull View view,
                    @NonNull RecyclerView parent,
                    @NonNull RecyclerView.State state) {
                // The color list gets 10dp before the first circle and 7.5dp after every circle.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = DensityUtil.dp2px(10f);
                }
                outRect.right = DensityUtil.dp2px(7.5f);
            }
        });
        colorScrollView.setLayoutManager(colorManager);
        colorScrollView.setAdapter(colorAdapter);


        // for Drip
        dripAdapter = new DripAdapter();

        LinearLayoutManager dripManager = new LinearLayoutManager(getContext());
        dripManager.setOrientation(RecyclerView.HORIZONTAL);
        dripRecycleView.setLayoutManager(dripManager);
        dripRecycleView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect,
                                       View view,
                                       RecyclerView parent,
                                       RecyclerView.State state) {
                // Every drip thumbnail gets 10dp on its left; only the last one also gets 8dp on
                // its right so the row does not end flush with the edge.
                if (parent.getChildAdapterPosition(view)
                        == parent.getAdapter().getItemCount() - 1) {
                    outRect.right = DensityUtil.dp2px(8f);
                }
                outRect.left = DensityUtil.dp2px(10f);
            }
        });
        dripRecycleView.setAdapter(dripAdapter);

        // for bg
        bgAdapter = new BgAdapter();
        final LinearLayoutManager bgManager = new LinearLayoutManager(getContext());
        bgManager.setOrientation(RecyclerView.HORIZONTAL);
        bgRecycleView.setLayoutManager(bgManager);
        bgRecycleView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect,
                                       View view,
                                       RecyclerView parent,
                                       RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view)
                        == parent.getAdapter().getItemCount() - 1) {
                    outRect.right = DensityUtil.dp2px(8f);
                }
                outRect.left = DensityUtil.dp2px(10f);
            }
        });
        bgRecycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);


            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Runs on every scroll frame and derives the tab from the first visible adapter
                // position. A value of -1 or 0 still selects the first tab.
                int visiblePosition = bgManager.findFirstVisibleItemPosition();
                DebugLog2.logMessage("visible position = " + visiblePosition);
                int position = 1;
                try {
                    // select the tab of the group the first visible item belongs to
                    for (int i = 0; i < bgListInfos.size(); i++) {
                        // position is a running total of group sizes after the "none" item. The
                        // first group whose total exceeds the first visible position gets its tab
                        // selected. With groups of 5 and 8, visible position 6 falls in the second
                        // group, since 6 - 6 >= 0 and 6 - 14 < 0.
                        position += bgListInfos.get(i).getListArray().size();
                        if (visiblePosition - position < 0) {

                            TabItemView tab = (TabItemView) bgTabLayout.getChildAt(i);
                            // Tags are boxed with Integer.valueOf, which caches values from -128
                            // to 127, so this identity check matches equal group indexes in that
                            // range.
                            if (tab.getTag() != selectedTab.getTag()) {
                                tab.setSelected(true);
                                selectedTab.setSelected(false);
                                selectedTab = tab;
                            }
                            // Stops at the first matching group. Any exception here is printed and
                            // the tab sync is skipped for that frame.
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        bgRecycleView.setAdapter(bgAdapter);


        // init tab indicator width
        bgIndicator.getLayoutParams().width = (int) tvBg.getPaint().measureText(tvBg.getText().toString());
        dripIndicator.getLayoutParams().width = (int) tvDrip.getPaint().measureText(tvDrip.getText().toString());
        bgIndicator.requestLayout();
        dripIndicator.requestLayout();

    }

    /**
     * Parses bundled assets synchronously so the lists have content before any remote result
     * arrives. Both parse methods notify adapters, so this must run after initRecyclerViews.
     */
    private void loadLocalConfigs() {

        // for drips
        String configJson = AssetUtils.readAssetText(getContext(), "json_drip_config.json");
        parseDripConfig(configJson);

        // for bgs
        String bgConfigJson = AssetUtils.readAssetText(getContext(), "json_drip_bg_config.json");
        parseBgConfig(bgConfigJson);

    }

    /**
     * An item is locked only when it is VIP-locked and no ad unlock has been recorded for its
     * resId in the table for its own type. Types other than DripInfo and DripBgInfo are never
     * locked.
     */
    private boolean isLocked(BaseResInfo info) {
        if (!info.isVipLocked()) {
            return false;
        }
        if (info instanceof DripInfo) {
            return !AdUnlockManager.getInstance().isDripAdUnlocked(info.resId);
        } else if (info instanceof DripBgInfo) {
            return !AdUnlockManager.getInstance().isDripBgAdUnlocked(info.resId);
        }
        return false;

    }

    /**
     * A stored background is applied directly. A missing one goes to the unlock flow when locked,
     * and is downloaded otherwise.
     */
    private void onBgItemClicked(DripBgInfo info, boolean downloaded) {
        if (downloaded) {
            applyDripBg(info);
        } else {
            if (isLocked(info)) {
                showUnlockAd(info);
            } else {
                downloadDripBg(info);
            }
        }
    }

    /**
     * Same decision as onBgItemClicked, for drip overlays.
     */
    private void onDripItemClicked(DripInfo drip, boolean downloaded) {
        if (downloaded) {
            applyDrip(drip);
        } else {
            if (isLocked(drip)) {
                showUnlockAd(drip);
            } else {
                downloadDrip(drip);
            }
        }
    }

    private void initColors() {

        // The resId applyInitialDrip looks up in DripManager.
        defaultResId = 100103;
        String[] colorSet = {"#FFFFFF", "#E41749", "#FF4E4E", "#FF416B", "#FF8A5C", "#FF6F37", "#DD4BFF", "#FF41C9", "#FFF24F", "#A6F36B", "#6DCB26", "#44FFB8", "#78FEE0", "#4FA1E4", "#2A9FFF", "#5A5CFF", "#713FD0", "#B791FF"};

        // Clearing first keeps a recreated view from doubling the list. Palette colors are then
        // appended only if not already present, so none of them appears twice.
        colorList.clear();
        for (String colorStr : colorSet) {
            colorList.add(Color.parseColor(colorStr));
        }
        for (ColorItem item : ColorPalette.getInstance().colors) {
            if (!colorList.contains(item.getColor())) {
                colorList.add(item.getColor());
            }
        }
    }

    private void parseBgConfig(String configJson) {
        // Empty input leaves the current groups, flat list and tabs untouched.
        if (TextUtils.isEmpty(configJson)) {
            return;
        }
        List<DripBgListInfo> listInfos = DripFiles.parseBgListInfos(configJson);
        if (listInfos != null) {
            // A null parse result keeps the previous groups, but bgInfos and the tabs are still
            // rebuilt from them below.
            bgListInfos = new ArrayList<>(listInfos);
        }

        if (bgListInfos != null) {
            bgInfos.clear();
            for (int i = 0; i < bgListInfos.size(); i++) {
                bgInfos.addAll(bgListInfos.get(i).getListArray());
            }
        }
        buildBgTabs();
        bgAdapter.notifyDataSetChanged();

    }

    /**
     * Drip groups are flattened and their grouping is dropped, because drips have no tabs. A null
     * parse result keeps the current items; an empty string returns without notifying.
     */
    private void parseDripConfig(String configJson) {
        if (TextUtils.isEmpty(configJson)) {
            return;
        }
        List<DripListInfo> listInfos = DripFiles.parseListInfos(configJson);
        if (listInfos != null) {
            dripInfos.clear();
            for (int i = 0; i < listInfos.size(); i++) {
                dripInfos.addAll(listInfos.get(i).getListArray());
            }
        }
        dripAdapter.notifyDataSetChanged();

    }

    /**
     * Like loadRemoteDripConfig, but parses the background groups, which rebuilds the tabs.
     */
    private void loadRemoteBgConfig() {
        RemoteConfigManager.getInstance().fetchConfig("json_drip_bg_config_editor", new Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
            @Override
            public Boolean apply(RemoteConfigManager.RemoteConfigResult remoteConfigResult) throws Exception {
                if (isAdded()) {
                    parseBgConfig(remoteConfigResult.value);
                }
                return null;
            }
        });
    }


    /**
     * Setting the canvas also applies the default drip. Before onCreateView has run, defaultResId
     * is still 0, so nothing is applied.
     */
    public void setDripView(DripView drip) {
        this.dripView = drip;
        applyInitialDrip();

    }

    @Override
    public void onInitResult(boolean suc, String errorMsg) {

    }

    @Override
    public void onQueryResult(boolean suc, ArrayList<String> consumeSkuList, String errorMsg) {

    }

    @Override
    public void onPurchaseResult(boolean suc, String purchaseSkuId, String errorMsg) {
        // Only a successful purchase of "remove_ad", compared ignoring case, is handled. It posts
        // an app event, stores VIP type 1 and rebinds both lists so their lock icons are
        // recomputed.
        if (suc) {
            if ("remove_ad".equalsIgnoreCase(purchaseSkuId)) {
                RxBus.getInstance().post(new AppEvent("APP_EVENT_PURCHASE_REMOVE_AD"));
                PreferenceHelper.setVipType(getContext(), 1);
                if (dripAdapter != null) {
                    dripAdapter.notifyDataSetChanged();
                }
                if (bgAdapter != null) {
                    bgAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onConsumeResult(boolean suc, String consumeSkuId, String errorMsg) {

    }

    @Override
    public void onSkuDetailsResult(boolean suc, List<SkuDetails> skuDetailsList, String errorMsg) {

    }

    /**
     * The default drip is applied only when DripManager already stores it, and it is treated as
     * downloaded. If indexOf finds no equal entry in dripInfos it returns -1, so the selection
     * becomes 0, the "none" slot.
     */
    public void applyInitialDrip() {
        if (defaultResId > 0) {
            DripInfo dripInfo = DripManager.getInstance().getDrip(defaultResId);
            if (dripInfo != null) {
                onDripItemClicked(dripInfo, true);
                dripAdapter.selectedPosition = dripInfos.indexOf(dripInfo) + 1;

                dripAdapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Order matters: views are bound first, initColors sets defaultResId, adapters are created
        // before the local parse notifies them, and the remote fetches start last.
        View layout = inflater.inflate(R.layout.fragment_image_drip, container, false);
        ButterKnife.bind(this, layout);

        initColors();
        initRecyclerViews();
        loadLocalConfigs();
        loadRemoteDripConfig();
        loadRemoteBgConfig();
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the addListener call in buildBgTabs, so purchase results stop reaching this
        // fragment once its views are gone.
        BillingHelper.getInstance().removeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Switches between the drip panel (edit state 0) and the background panel (edit state 1).
     * INVISIBLE keeps both panels' space in the layout, so switching does not shift the views.
     */
    @OnClick({R.id.btn_bg, R.id.btn_drip})
    public void onBtnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_drip:
                if (dripView != null) {
                    dripView.setEditState(0);
                }
                dripContainer.setVisibility(View.VISIBLE);
                bgContainer.setVisibility(View.INVISIBLE);

                tvDrip.setTextColor(getResources().getColor(R.color.ui_font_selector_color));
                tvBg.setTextColor(getResources().getColor(R.color.ui_font_color));
                dripIndicator.setVisibility(View.VISIBLE);
                bgIndicator.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_bg:
                if (dripView != null) {
                    dripView.setEditState(1);
                }
                dripContainer.setVisibility(View.INVISIBLE);
                bgContainer.setVisibility(View.VISIBLE);
                tvDrip.setTextColor(getResources().getColor(R.color.ui_font_color));
                tvBg.setTextColor(getResources().getColor(R.color.ui_font_selector_color));
                dripIndicator.setVisibility(View.INVISIBLE);
                bgIndicator.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Position 0 is the "none" item, and position p > 0 shows dripInfos[p - 1]. selectedPosition
     * starts at -1, so nothing is highlighted until an item is chosen.
     */
    public class DripAdapter extends RecyclerView.Adapter<ThumbHolder> {

        private int selectedPosition = -1;

        @NonNull
        @Override
        public ThumbHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.view_holder_neo_bg, null);
            return new ThumbHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ThumbHolder holder, int position) {
            holder.thumbView.setSelected(holder.getAdapterPosition() == selectedPosition);
            // Holders are recycled across positions, so the thumbnail width is set on every bind:
            // 40dp for "none" and 60dp for the rest.
            if (position == 0) {
                // set zero position
                ((FrameLayout.LayoutParams) holder.thumbView.getLayoutParams()).width = DensityUtil.dp2px(40f);
                holder.thumbView.requestLayout();
                Glide.with(holder.thumbView).load(R.mipmap.gr_del_slash).into(holder.thumbView);
                holder.progressView.setVisibility(View.INVISIBLE);
                holder.lockView.setVisibility(View.INVISIBLE);
                holder.itemView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        if (dripView != null) {
                            // "None" removes the drip overlay from the canvas but keeps the
                            // background.
                            dripView.setDripBitmap(null);
                            dripView.invalidate();
                        }
                        selectedPosition = holder.getAdapterPosition();
                        dripAdapter.notifyDataSetChanged();
                    }
                });

                return;
            }

            ((FrameLayout.LayoutParams) holder.thumbView.getLayoutParams()).width = DensityUtil.dp2px(60f);
            holder.thumbView.requestLayout();


            DripInfo drip = dripInfos.get(position - 1);
            boolean downloaded;

            // A stored copy means the drip is already downloaded. It replaces the list entry for
            // this bind, so the icon and the click use the stored instance.
            DripInfo storeDrip = DripManager.getInstance().getDrip(drip.resId);
            if (storeDrip != null) {
                downloaded = true;
                drip = storeDrip;
            } else {
                downloaded = false;
            }
            // The lock badge shows only for items that still need a download and are locked.
            holder.lockView.setVisibility(!downloaded && isLocked(drip) ? View.VISIBLE : View.INVISIBLE);
            // Icons with a URL or ONLINE type are loaded through Glide. Other icons use the bitmap
            // the info already holds.
            if (drip.getIcon().contains("http")
                    || drip.getResType() == EResType.ONLINE) {
                Glide.with(holder.thumbView).load(drip.getIcon()).into(holder.thumbView);
            } else {
                // Clearing any pending Glide request keeps a late load from an earlier binding of
                // this recycled holder from overwriting the bitmap set next.
                Glide.with(holder.thumbView).clear(holder.thumbView);
                holder.thumbView.setImageBitmap(drip.getIconBitmap());
            }


            holder.progressView.setVisibility(drip.isDownloading ? View.VISIBLE : View.INVISIBLE);

            // Effectively final copies for the click listener, taken after drip may have been
            // swapped for the stored instance.
            DripInfo finalDrip = drip;
            boolean finalDownloaded = downloaded;
            holder.itemView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    onDripItemClicked(finalDrip, finalDownloaded);
                }
            });

        }

        @Override
        public int getItemCount() {
            // One extra slot for the "none" item.
            return dripInfos.size() + 1;
        }
    }

    /**
     * Mirrors DripAdapter over bgInfos, using DripManager's stored backgrounds and
     * onBgItemClicked.
     */
    public class BgAdapter extends RecyclerView.Adapter<ThumbHolder> {

        private int selectedPosition = -1;

        @NonNull
        @Override
        public ThumbHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.view_holder_neo_bg, null);
            return new ThumbHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ThumbHolder holder, int position) {
            holder.thumbView.setSelected(holder.getAdapterPosition() == selectedPosition);
            if (position == 0) {
                // set zero position
                ((FrameLayout.LayoutParams) holder.thumbView.getLayoutParams()).width = DensityUtil.dp2px(40f);
                holder.thumbView.requestLayout();
                Glide.with(holder.thumbView).load(R.mipmap.gr_del_slash).into(holder.thumbView);
                holder.progressView.setVisibility(View.INVISIBLE);
                holder.lockView.setVisibility(View.INVISIBLE);
                holder.itemView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        if (dripView != null) {
                            // "None" removes the background image only; the current background
                            // color stays on the canvas.
                            dripView.setBgBitmap(null);
                            dripView.invalidate();
                        }
                        selectedPosition = holder.getAdapterPosition();
                        bgAdapter.notifyDataSetChanged();

                    }
                });

                return;
            }

            ((FrameLayout.LayoutParams) holder.thumbView.getLayoutParams()).width = DensityUtil.dp2px(60f);
            holder.thumbView.requestLayout();


            DripBgInfo drip = bgInfos.get(position - 1);
            boolean downloaded;

            // Looked up in the background store, separate from the drip store, to decide whether
            // the image is already downloaded.
            DripBgInfo storeDrip = DripManager.getInstance().getBgDrip(drip.resId);
            if (storeDrip != null) {
                downloaded = true;
                drip = storeDrip;
            } else {
                downloaded = false;
            }
            holder.lockView.setVisibility(!downloaded && isLocked(drip) ? View.VISIBLE : View.INVISIBLE);

            if (drip.getIcon().contains("http")
                    || drip.getResType() == EResType.ONLINE) {
                Glide.with(holder.thumbView).load(drip.getIcon()).into(holder.thumbView);
            } else {
                Glide.with(holder.thumbView).clear(holder.thumbView);
                holder.thumbView.setImageBitmap(drip.getIconBitmap());
            }

            holder.progressView.setVisibility(drip.isDownloading ? View.VISIBLE : View.INVISIBLE);

            DripBgInfo finalDrip = drip;
            boolean finalDownloaded = downloaded;
            holder.itemView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    onBgItemClicked(finalDrip, finalDownloaded);
                }
            });

        }

        @Override
        public int getItemCount() {
            return bgInfos.size() + 1;
        }
    }


    /**
     * Plain color circles with no "none" slot, so adapter position maps straight into colorList.
     */
    public class ColorAdapter extends RecyclerView.Adapter<ColorHolder> {

        private int selectedPosition = -1;

        @NonNull
        @Override
        public ColorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            StatusImageView thumbView = new StatusImageView(getContext());
            thumbView.setLayoutParams(
                    new FrameLayout.LayoutParams(DensityUtil.dp2px(32.5f), DensityUtil.dp2px(32.5f)));
            thumbView.setLineWidth(DensityUtil.dp2px(1.5f));
            thumbView.setStrokeColor(getResources().getColor(R.color.ui_font_color));
            return new ColorHolder(thumbView);
        }

        @Override
        public void onBindViewHolder(@NonNull final ColorHolder holder, int position) {

            StatusImageView thumbView = (StatusImageView) holder.itemView;
            thumbView.setImageDrawable(new ColorDrawable(colorList.get(holder.getAdapterPosition())));
            holder.itemView.setSelected(holder.getAdapterPosition() == selectedPosition);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already selected color does nothing. getAdapterPosition returns
                    // -1 for a holder with no current position, and that case also returns without
                    // applying a color.
                    if (holder.getAdapterPosition() != selectedPosition) {
                        selectedPosition = holder.getAdapterPosition();
                        if (selectedPosition == -1) {
                            return;
                        }

                        applyBgColor(colorList.get(selectedPosition));
                        colorAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 when colorList is null.
            return colorList == null ? 0 : colorList.size();
        }
    }

    public class ColorHolder extends RecyclerView.ViewHolder {

        public ColorHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the thumbnail, lock badge and download spinner from view_holder_neo_bg. The spinner is
     * tinted once, when the holder is created.
     */
    public class ThumbHolder extends RecyclerView.ViewHolder {

        private StatusImageView thumbView;
        private ImageView lockView;
        private ProgressBar progressView;

        public ThumbHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.collage_bg_view);
            lockView = itemView.findViewById(R.id.iv_lock);
            progressView = itemView.findViewById(R.id.pb_download);
            ProgressBarTints.tintProgressBar(progressView);
        }
    }

}
