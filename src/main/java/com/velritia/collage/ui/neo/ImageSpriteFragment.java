/*
 * Shows a horizontal strip of sprite thumbnails, grouped under tabs, and applies the chosen
 * sprite's segment type and front and back bitmaps to a SegmentView. Groups are read first from a
 * bundled JSON asset and then replaced by a remote config value. Both paths flatten the groups
 * into one list, and the adapter, the tab clicks and the scroll-to-tab mapping all index that
 * list. A tap applies a sprite already stored locally, downloads a free one, or, for a VIP-locked
 * one, opens an unlock dialog that runs a rewarded ad before the download. The fragment is a
 * billing listener from view creation until the view is destroyed.
 */
package com.velritia.collage.ui.neo;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.purchase.billing.BillingHelper;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.model.EResType;
import com.velritia.collage.segment.info.SpriteDownloader;
import com.velritia.collage.segment.info.SpriteFiles;
import com.velritia.collage.segment.info.SpriteInfo;
import com.velritia.collage.segment.info.SpriteInfoManager;
import com.velritia.collage.segment.info.SpriteListInfo;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.BaseFragment;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.util.ui.ProgressBarTints;
import com.velritia.collage.view.StatusImageView;
import com.velritia.collage.view.TabItemView;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

public class ImageSpriteFragment extends BaseFragment implements BillingHelper.BillingListener {

    public static final String NEON_TYPE = "Neon";
    public static final String KEY_RES_ID = "key_resId";

    @BindView(R.id.tab_layout)
    LinearLayout tabLayout;

    @BindView(R.id.recycle_view)
    RecyclerView recycleView;

    private ArrayList<SpriteListInfo> spriteListInfos = new ArrayList<>();

    /**
     * Flattened concatenation of every group's items in group order. Adapter positions index this
     * list, so group boundaries are found by summing group sizes.
     */
    private ArrayList<SpriteInfo> sprites = new ArrayList<>();

    private SpriteAdapter adapter;

    private SegmentView segmentView;

    private TabItemView selectedTab;

    /**
     * Zero or less means no sprite is preselected. A positive id is applied once the view has been
     * built.
     */
    private int selectedResId = 0;

    /**
     * Holds the open unlock dialog. Null means none is showing, and several ad callbacks treat
     * null as "the user backed out".
     */
    private UnlockDialog adLockDialog;

    /**
     * Must be set before a sprite is applied. Otherwise applySprite leaves the canvas untouched
     * and does not mark the selection.
     */
    public void setSegmentView(SegmentView view) {
        this.segmentView = view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_sprite, container, false);
        // Binding comes first because the setup calls below use tabLayout and recycleView.
        ButterKnife.bind(this, rootView);
        setupViews();
        // Loads the bundled groups and creates the adapter before loadRemoteConfig, whose callback
        // calls adapter.notifyDataSetChanged().
        initRecyclerView(rootView);
        loadRemoteConfig();
        // Runs last so the sprite list is already filled when applySprite looks for the position
        // to highlight.
        applySelectedSprite();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the addListener call in initRecyclerView, so purchase results stop reaching
        // this fragment once its views are gone.
        BillingHelper.getInstance().removeListener(this);
    }

    private void applySelectedSprite() {
        if (selectedResId > 0) {
            SpriteInfo spriteInfo = SpriteInfoManager.getInstance().findSprite(selectedResId);
            // The second argument is true when the manager holds a local copy of the sprite. A
            // stored sprite is applied directly; a missing one goes through the unlock or download
            // path.
            handleSpriteClick(spriteInfo, SpriteInfoManager.getInstance().findSprite(spriteInfo.resId) != null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setupViews() {

    }

    /**
     * Pushes the sprite into segmentView and then highlights its thumbnail. The match is made on
     * resId, not on object identity, because the downloaded SpriteInfo can differ from the entry
     * in the list.
     */
    private void applySprite(SpriteInfo spriteInfo) {
        if (segmentView != null) {
            segmentView.setSegmentType(spriteInfo.getSegmentType());
            segmentView.setBackBitmap(spriteInfo.getBackBitmap());
            segmentView.setFrontBitmap(spriteInfo.getFrontBitmap());
            // The new bitmaps only appear after a redraw is requested.
            segmentView.invalidate();

            for (int i = 0; i < sprites.size(); i++) {
                SpriteInfo s = sprites.get(i);
                // Every item with a matching resId is checked, so if an id appears in two groups,
                // the later position ends up selected.
                if (s.resId == spriteInfo.resId && adapter != null) {
                    adapter.selectedPosition = i;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void initRecyclerView(View rootView) {
        adapter = new SpriteAdapter();

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycleView.setLayoutManager(layoutManager);
        recycleView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Every item gets a 10dp left gap, and only the last item also gets an 8dp right
                // gap so the end of the strip is not flush with the edge.
                if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                    outRect.right = DensityUtil.dp2px(8f);
                }
                outRect.left = DensityUtil.dp2px(10f);
            }
        });

        recycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Maps the first visible position to its group by summing group sizes. For groups
                // of 5, 3 and 4 items and position 6: after group 0 the sum is 5, and 6−5 is not
                // negative; after group 1 it is 8, and 6−8 is negative, so tab 1 is selected.
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                DebugLog2.logMessage("visible position = " + firstVisibleItemPosition);

                // Select the tab of the group that contains the first visible item
                try {
                    int lastPosition = 0;
                    for (int i = 0; i < spriteListInfos.size(); i++) {
                        SpriteListInfo spriteListInfo = spriteListInfos.get(i);
                        lastPosition += spriteListInfo.getListArray().size();
                        if (firstVisibleItemPosition - lastPosition < 0) {
                            TabItemView child = (TabItemView) tabLayout.getChildAt(i);
                            // Tags hold the group index set in buildTabs. The swap happens only
                            // when the group changes, so scrolling within a group leaves the tab
                            // alone.
                            if (child.getTag() != selectedTab.getTag()) {
                                child.setSelected(true);
                                selectedTab.setSelected(false);
                                selectedTab = child;
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as no tab selected yet or fewer tabs than groups, is
                    // printed and the scroll event is ignored.
                    e.printStackTrace();
                }

            }
        });

        recycleView.setAdapter(adapter);

        // The bundled asset gives the list content straight away. The remote config fetched later
        // replaces it.
        loadSprites(AssetUtils.readAssetText(getContext(), "json_neo_config.json"));
        buildTabs();
        adapter.notifyDataSetChanged();

        BillingHelper.getInstance().addListener(this);
    }

    /**
     * Only the VIP lock flag decides whether a sprite needs an unlock. Ad unlocks recorded in
     * AdUnlockManager are not checked here.
     */
    private boolean needsUnlock(SpriteInfo sprite) {
        return sprite.isVipLocked();
    }


    /**
     * isExist means a local copy is already stored. Such sprites skip both the lock and the
     * download.
     */
    private void handleSpriteClick(SpriteInfo sprite, boolean isExist) {
        if (isExist) {
            applySprite(sprite);
        } else {
            if (needsUnlock(sprite)) {
                showAdLockDialog(sprite);
            } else {
                downloadSprite(sprite);
            }
        }
    }

    private void loadSprites(String json) {
        // A null or empty string leaves the current groups and the flattened list unchanged. A
        // failed remote fetch therefore keeps the bundled data.
        if (TextUtils.isEmpty(json)) {
            return;
        }

        List<SpriteListInfo> list = SpriteFiles.parseSpriteListInfos(json);
        // If parsing yields null, the old groups stay, but the flattened list below is still
        // rebuilt from them.
        if (list != null) {
            spriteListInfos.clear();
            spriteListInfos.addAll(list);
        }
        if (spriteListInfos != null) {
            // Rebuilt from scratch each time, so positions always follow the current group order
            // with no leftovers from the earlier data.
            sprites.clear();
            for (int i = 0; i < spriteListInfos.size(); i++) {
                sprites.addAll(spriteListInfos.get(i).getListArray());
            }
        }
    }

    private void loadRemoteConfig() {
        RemoteConfigManager.getInstance().fetchConfig("json_neo_config_editor", new io.reactivex.functions.Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
            @Override
            public Boolean apply(RemoteConfigManager.RemoteConfigResult remoteConfigResult) throws Exception {
                // The callback can arrive after the fragment has left its activity. Touching views
                // or the adapter then is skipped.
                if (!isAdded()) {
                    return null;
                }
                loadSprites(remoteConfigResult.value);
                // Tabs are rebuilt to match the new groups, and the first tab becomes selected
                // again.
                buildTabs();
                adapter.notifyDataSetChanged();
                return null;
            }
        });
    }

    @Override
    public void onInitResult(boolean suc, String msg) {

    }

    @Override
    public void onPurchaseResult(boolean suc, String skuId, String msg) {
        if (suc) {
            // Only a successful "remove_ad" purchase is handled. It broadcasts the event, stores
            // VIP type 1, and rebinds the list so lock icons are evaluated again.
            if ("remove_ad".equalsIgnoreCase(skuId)) {
                RxBus.getInstance().post(new AppEvent("APP_EVENT_PURCHASE_REMOVE_AD"));
                PreferenceHelper.setVipType(getContext(), 1);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onConsumeResult(boolean suc, String skuId, String msg) {

    }

    @Override
    public void onQueryResult(boolean success, ArrayList<String> data, String msg) {

    }

    @Override
    public void onSkuDetailsResult(boolean success, List<SkuDetails> data, String msg) {

    }

    /**
     * Caches the thumbnail, lock icon and progress bar views once per inflated item, and tints the
     * progress bar when the holder is created.
     */
    public class SpriteViewHolder extends RecyclerView.ViewHolder {

        private StatusImageView bgView;
        private ImageView lockIcon;
        private ProgressBar downloadProgress;

        public SpriteViewHolder(View itemView) {
            super(itemView);

            bgView = itemView.findViewById(R.id.collage_bg_view);
            lockIcon = itemView.findViewById(R.id.iv_lock);
            downloadProgress = itemView.findViewById(R.id.pb_download);
            ProgressBarTints.tintProgressBar(downloadProgress);
        }
    }

    public class SpriteAdapter extends RecyclerView.Adapter<SpriteViewHolder> {

        /**
         * -1 means no item is highlighted. applySprite sets this value.
         */
        private int selectedPosition = -1;

        @Override
        public void onBindViewHolder(@NonNull SpriteViewHolder holder, int position) {
            holder.bgView.setSelected(holder.getAdapterPosition() == selectedPosition);
            SpriteInfo spriteInfo = sprites.get(position);
            // A stored local copy takes precedence over the list entry for the icon, the download
            // state and the click action.
            SpriteInfo existSpriteInfo = SpriteInfoManager.getInstance().findSprite(spriteInfo.resId);
            boolean isExist = false;
            if (existSpriteInfo != null) {
                spriteInfo = existSpriteInfo;
                isExist = true;
            }

            // INVISIBLE rather than GONE keeps every item the same size whether or not the lock
            // shows.
            holder.lockIcon.setVisibility(!isExist && needsUnlock(spriteInfo) ? View.VISIBLE : View.INVISIBLE);

            // Remote icons load through Glide. For local icons, any pending Glide request on the
            // recycled view is cleared first so a late remote image cannot overwrite the bitmap.
            if (spriteInfo.getIcon().contains("http") || spriteInfo.getResType() == EResType.ONLINE) {
                com.bumptech.glide.Glide.with(holder.bgView).load(spriteInfo.getIcon()).into(holder.bgView);
            } else {
                com.bumptech.glide.Glide.with(holder.bgView).clear(holder.bgView);
                holder.bgView.setImageBitmap(spriteInfo.getIconBitmap());
            }
            // isDownloading is set and cleared by downloadSprite, which rebinds the list each time
            // so this bar follows it.
            holder.downloadProgress.setVisibility(spriteInfo.isDownloading ? View.VISIBLE : View.INVISIBLE);
            // The resolved sprite and its stored state are captured at bind time, so a click uses
            // the state from the last bind.
            final SpriteInfo finalSprite = spriteInfo;
            final boolean finalIsExist = isExist;
            holder.itemView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    handleSpriteClick(finalSprite, finalIsExist);
                }
            });
        }

        @NonNull
        @Override
        public SpriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each holder inflates a fresh item layout with no parent passed in.
            View itemView = View.inflate(parent.getContext(), R.layout.view_holder_neo_bg, null);
            return new SpriteViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return sprites.size();
        }

    }

    /**
     * Does nothing unless the host is a BaseActivity, because the dialog needs its fragment
     * manager and the ad code casts the context to it. A second request while a dialog is open is
     * ignored.
     */
    private void showAdLockDialog(SpriteInfo info) {
        if (!(getContext() instanceof BaseActivity)) {
            return;
        }
        if (adLockDialog != null) {
            return;
        }
        adLockDialog = UnlockDialog.showInternal(((BaseActivity) getContext()).getSupportFragmentManager(), "adlock", false, info.icon, info.getIconBitmap(), new UnlockDialog.UnlockListener() {
            @Override
            public void onConfirm() {
                com.velritia.collage.analytics.Analytics.logEvent("SHOW_REWARD_VIDEO_AD", "where", "ImageSpriteFragment");
                // Confirming keeps the dialog open. It is dismissed when the ad opens, or it
                // switches to a waiting or no-ad state in requestRewardAd.
                requestRewardAd(info);
            }

            @Override
            public void onCancel() {
                if (adLockDialog != null) {
                    adLockDialog.dismiss();
                    adLockDialog = null;
                }

            }
        });

    }

    private void showRewardAd(final SpriteInfo info) {
        try {
            // Any exception from the cast or the ad call is printed, and the dialog stays as it
            // was.
            RewardAdManager.getInstance().showRewardAd((BaseActivity) getContext(), "Sprite", new RewardAdManager.RewardedAdActionListener() {
                @Override
                public void onRewardedAdClosed() {
                    DebugLog2.logMessage("onRewardedAdClosed");
                }

                @Override
                public void onRewardedAdFailedToShow(AdError adError) {
                    DebugLog2.logMessage("onRewardedAdFailedToShow = ");
                }

                @Override
                public void onRewardedAdOpened() {
                    DebugLog2.logMessage("onRewardedAdOpened");
                    // The dialog is closed as soon as the ad is on screen, which also frees
                    // showAdLockDialog for the next locked sprite.
                    if (adLockDialog != null) {
                        adLockDialog.dismiss();
                        adLockDialog = null;
                    }
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    DebugLog2.logMessage("onUserEarnedReward = " + rewardItem.getType());
                    if (info != null) {
                        // Records the unlock by resId before starting the download. Closing the ad
                        // without earning the reward only logs.
                        AdUnlockManager.getInstance().addSpriteAdId(info.resId);
                        downloadSprite(info);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadSprite(final SpriteInfo info) {
        // Guards against a second download of the same SpriteInfo object while one is running, for
        // example after a double tap or a reward arriving during a download.
        if (info.isDownloading) {
            return;
        }
        info.isDownloading = true;
        adapter.notifyDataSetChanged();
        SpriteDownloader.getInstance().download(info, new SpriteDownloader.DownloadCallback() {
            @Override
            public void onLoaded(SpriteInfo spriteInfo) {
                if (!isAdded() || adapter == null) {
                    return;
                }
                info.isDownloading = false;
                adapter.notifyDataSetChanged();
                // The callback's sprite is applied, and applySprite finds the thumbnail to
                // highlight by its resId.
                applySprite(spriteInfo);
            }

            @Override
            public void onFailed(SpriteInfo spriteInfo) {
                if (!isAdded() || adapter == null) {
                    return;
                }
                info.isDownloading = false;
                adapter.notifyDataSetChanged();

            }
        });
    }

    private void requestRewardAd(final SpriteInfo info) {
        // A ready ad is shown at once. Otherwise the dialog shows a waiting state while an ad
        // loads.
        if (RewardAdManager.getInstance().canShow()) {
            showRewardAd(info);
        } else {
            if (adLockDialog != null) {
                adLockDialog.showWaitingVideo();
            }
            RewardAdManager.getInstance().loadRewardAd(new RewardAdManager.RewardedAdLoadListener() {
                @Override
                public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                    DebugLog2.logMessage("onRewardedAdFailedToLoad");
                    // A null dialog means the user cancelled while the ad was loading, so nothing
                    // further happens.
                    if (adLockDialog == null) {
                        return;
                    }
                    adLockDialog.showNoAd();
                    // When no ad can be loaded, the dialog shows its no-ad state and the sprite is
                    // downloaded anyway.
                    downloadSprite(info);
                }

                @Override
                public void onRewardedAdLoaded() {
                    DebugLog2.logMessage("onRewardedAdLoaded ");
                    if (adLockDialog == null) {
                        return;
                    }

                    showRewardAd(info);

                }
            });
        }

    }

    private View.OnClickListener tabClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (selectedTab != null) {
                selectedTab.setSelected(false);
            }
            v.setSelected(true);
            selectedTab = (TabItemView) v;
            // Scroll to the first item of the clicked group
            try {
                // The tag is the group index. The target position is the sum of the sizes of all
                // earlier groups: with groups of 5 and 3 items, tab 2 scrolls to position 8, which
                // is then aligned to the start of the strip.
                int index = (int) v.getTag();
                int lastPosition = 0;
                for (int i = 0; i < index; i++) {
                    SpriteListInfo spriteListInfo = spriteListInfos.get(i);
                    lastPosition += spriteListInfo.getListArray().size();
                }
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recycleView.getLayoutManager();
                linearLayoutManager.scrollToPositionWithOffset(lastPosition, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void buildTabs() {
        // Old tabs are removed first so repeated calls, such as after the remote config arrives,
        // do not stack tabs.
        tabLayout.removeAllViews();

        for (int i = 0; i < spriteListInfos.size(); i++) {
            TabItemView itemView = new TabItemView(getContext());
            SpriteListInfo listInfo = spriteListInfos.get(i);
            itemView.getTitleView().setText(listInfo.getListName());
            itemView.setSelBackground(R.color.transparent);
            itemView.setSelTextColor(R.color.ui_font_selector_color);
            itemView.setTextColor(R.color.ui_font_color);
            itemView.setTextSize(14);
            // The group index stored here is read by the tab click handler and compared by the
            // scroll listener.
            itemView.setTag(i);
            itemView.setSelected(i == 0);
            if (i == 0) {
                selectedTab = itemView;
            }
            itemView.setOnClickListener(tabClickListener);

            // -2 and -1 are WRAP_CONTENT width and MATCH_PARENT height.
            tabLayout.addView(itemView, new LinearLayout.LayoutParams(-2, -1));

        }
    }
}
