/*
 * Shows one resource group (stickers in mode 0, posters in mode 1, patterns in mode 2) as a
 * header, a two-column icon grid and a row of action buttons. bindGroup or setGroupInfo stores the
 * group and calls refreshData, which looks each item up locally to set `downloaded`, refills the
 * grid and then has fillBasicData update the labels and button visibility. One debounced listener
 * sends every button tap to its handler. A download tap reports "use" to the host or runs
 * downloadGroup, which picks a downloader by mode and reports the result through
 * GroupActionListener. A rate tap on a locked group goes through a rewarded ad and a waiting
 * dialog before the download starts.
 */
package com.velritia.collage.ui.custom;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.analytics.Analytics;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.App;
import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.artstyle.PatternDownloader;
import com.velritia.collage.download.StickerManager;
import com.velritia.collage.download.StickerDownloadManager.CategoryDownloader;
import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.GroupBaseInfo;
import com.velritia.collage.model.PatternGroupInfo;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.poster.cache.PosterInfoLoader;
import com.velritia.collage.poster.cache.PosterInfoManager;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.ui.main.RateDialogFragment;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collagemaker.R;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GroupDetailItemView extends FrameLayout {

    private final String tag ="FilterDetailItemView";

    private RecyclerView recyclerView;

    /**
     * Group being shown, set by setGroupInfo. It is null until then, and the click handlers read
     * its fields, so a group must be bound before the buttons are used.
     */
    private GroupBaseInfo<? extends BaseResInfo> groupInfo;
    // 0: 贴纸, 1: 海报, 2: 图案
    private int mode = 0;

    private TextView tvName;
    private TextView tvNum;
    private FrameLayout btnDownload;
    private FrameLayout btnRate;
    private FrameLayout btnFilterClose;
    private FrameLayout btnPro;

    private TextView tvDownload;
    private TextView tvRate;

    private ProgressBar pbDownload;

    /**
     * True when every item was found locally or a download finished. It picks the "use" or
     * "download" label, makes shouldShowRate return false, and changes which icon source the
     * adapter loads.
     */
    private boolean downloaded = false;
    private GroupActionListener listener;
    /**
     * Set before a download starts and cleared in each finish or failure callback, so repeated
     * taps during a download do not start a second one.
     */
    private boolean downloading = false;
    private int progress = 0;

    /**
     * Not null while the waiting dialog is open. The ad-load callbacks treat null as "the user
     * cancelled" and do nothing, and onRateClick uses it to avoid opening a second dialog.
     */
    private UnlockDialog rewardLockDialog;

    public GroupDetailItemView(@NonNull Context context) {
        super(context);
        initView();
    }

    public GroupDetailItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GroupDetailItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Returns false for a downloaded or null group. For a group that needs review, it returns true
     * when RateMePrefs.shouldShowRate reports false. Otherwise the result is the lock state for
     * the current mode. For example, a group that is not downloaded, needs review, has prefs
     * returning true and is not locked gives false.
     */
    public boolean shouldShowRate(GroupBaseInfo groupInfo) {
        if (downloaded) {
            return false;
        }

        if (groupInfo == null) {
            return false;
        }

        if (groupInfo.needReviewing) {
            final boolean shouldShowRate2 = PreferenceHelper
                    .RateMePrefs.shouldShowRate(getContext());
            if (!shouldShowRate2) {
                return true;
            }
        }

        return isLocked(groupInfo);
    }

    /**
     * Holds the single icon view of one grid cell.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {

        private ImageView icon;

        public ItemHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon_image);
            icon.setBackgroundResource(mode == 0? R.drawable.corner_bg_white :R.drawable.corner_bg_white);
        }
    }

    /**
     * Grid adapter over the group's items. setItems swaps the list without notifying, so
     * refreshData calls notifyDataSetChanged afterwards.
     */
    private class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {

        ArrayList<? extends  BaseResInfo> items = new ArrayList<>();

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            BaseResInfo info = items.get(position);
            if (!TextUtils.isEmpty(info.icon)) {
                String iconRes = info.icon;
                // 如果是本地不存在的数据,icon用有可能是本地路径
                if (!downloaded && !(info.icon.contains("http")) && !TextUtils.isEmpty(info.previewUrl)) {
                    iconRes = info.previewUrl;
                }
                // For local icons, any pending Glide request on the view is cleared first so that
                // a late network load does not overwrite the bitmap set here.
                if (!iconRes.contains("http")) {
                    com.bumptech.glide.Glide.with(App.getInstance()).clear(holder.icon);
                    holder.icon.setImageBitmap(info.getIconBitmap());
                } else {
                    com.bumptech.glide.Glide.with(App.getInstance().getApplicationContext())
                            .load(iconRes).into(holder.icon);
                }
            } else {
                // Clears the image so a recycled cell does not keep the previous item's icon.
                holder.icon.setImageResource(0);
            }

            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_filter_detail_item, parent, false);

            return new ItemHolder(view);
        }

        public void setItems(ArrayList<? extends BaseResInfo> infos) {
            items = infos;
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items.
            return items != null? items.size() : 0;
        }
    }

    private ItemAdapter adapter;

    /**
     * Runs from every constructor. It inflates the layout into this frame, binds the views, sets
     * up a two-column grid with spacing, and routes all four buttons through the same debounced
     * listener.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_page_filter_detail, this);
        recyclerView= findViewById(R.id.detail_recycler_view);
        tvName = findViewById(R.id.tv_name);
        tvNum = findViewById(R.id.tv_num);
        btnPro = findViewById(R.id.btn_pro);
        btnDownload = findViewById(R.id.btn_download);
        btnRate = findViewById(R.id.btn_rate);
        tvDownload = findViewById(R.id.tv_download);
        tvRate = findViewById(R.id.tv_rate);
        btnFilterClose = findViewById(R.id.btn_filter_close);

        pbDownload = findViewById(R.id.pb_download);

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);

        final int padding = DensityUtil.dp2px(8.0F);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Each cell gets an 8dp left and bottom offset; the top and right stay as the base
                // decoration sets them.
                outRect.left = outRect.bottom = padding;
            }
        });

        btnDownload.setOnClickListener(clickListener);
        btnRate.setOnClickListener(clickListener);
        btnFilterClose.setOnClickListener(clickListener);
        btnPro.setOnClickListener(clickListener);
    }

    /**
     * Handles the rate/unlock button in three cases. A locked group starts the rewarded-ad flow. A
     * group needing review may show the rate dialog instead of downloading. Any other group is
     * downloaded directly.
     */
    private void onRateClick() {
        if (isLocked(groupInfo)) {
            String name = "HomePosterLib";
            switch (mode){
                case 0:
                    name = "HomeStickerLib";
                    break;
                case 1:
                    name = "HomePosterLib";
                    break;
                default:
                    name = "HomePatternLib";
            }
            // The analytics name is picked by mode: 0 gives the sticker name, 1 the poster name,
            // and anything else the pattern name.
            Analytics.logEvent("SHOW_REWARD_VIDEO_AD","where", name);
            // The ad request starts before the dialog is created. The ad-load callbacks still need
            // rewardLockDialog to be set, or they ignore the result.
            tryShowRewardAd();
            if (getContext() instanceof BaseActivity) {
                if (rewardLockDialog != null) {
                    return;
                }
                FragmentManager manager = ((BaseActivity) getContext()).getSupportFragmentManager();
                // The waiting dialog stays open until the ad opens, the ad fails to show, or the
                // user cancels. Cancelling clears the field, which turns any later ad-load
                // callback into a no-op.
                rewardLockDialog = UnlockDialog.showWaiting(manager,
                        "adlock",
                        groupInfo.groupIcon,
                        groupInfo.getIconBitmap(),
                        new UnlockDialog.UnlockListener() {
                    @Override
                    public void onConfirm() {

                    }

                    @Override
                    public void onCancel() {
                        if (rewardLockDialog != null) {
                            rewardLockDialog.dismiss();
                            rewardLockDialog = null;
                        }
                    }
                });
            }
        } else if(groupInfo.needReviewing) {
            final boolean shouldShowRate2 = PreferenceHelper.RateMePrefs.shouldShowRate(getContext());
            // When the prefs report false, the rate dialog is shown and marked as shown, and the
            // method returns without downloading. The user has to tap again once the prefs allow
            // it.
            if (!shouldShowRate2) {
                String name = "HomePosterLib";
                switch (mode){
                    case 0:
                        name = "HomeStickerLib";
                        break;
                    case 1:
                        name = "HomePosterLib";
                        break;
                    default:
                        name = "HomePatternLib";
                }
                Analytics.logEvent("ShowRate","SaveTimes", name);
                if (getContext() instanceof BaseActivity) {
                    RateDialogFragment.show(((BaseActivity) getContext()).getSupportFragmentManager());
                    PreferenceHelper.RateMePrefs.setRateMeShown(getContext());
                }
                return;
            }
            btnRate.setVisibility(INVISIBLE);
            // fall through to download
            downloadGroup();
        }  else {
            btnRate.setVisibility(INVISIBLE);
            // fall through to download
            downloadGroup();
        }
    }

    /**
     * Waits 1000 ms, then fades the progress bar out over 300 ms. fillAfter keeps it transparent
     * until the end callback hides it, clears the animation and restores alpha to 1, so the next
     * showDownloadProgress starts fully visible.
     */
    private void fadeOutProgress(){
        AlphaAnimation animation = new AlphaAnimation( 1,0);
        animation.setDuration(300);
        animation.setStartOffset(1000);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (pbDownload != null) {
                    pbDownload.setVisibility(INVISIBLE);
                    pbDownload.clearAnimation();
                    pbDownload.setAlpha(1f);
                    resetProgress();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        pbDownload.startAnimation(animation);
    }

    /**
     * The host is told about every tap first, with the state `downloaded` had before the tap. Only
     * then does the method either ask the host to use the group or start the download. With a
     * listener set, groupInfo must not be null here.
     */
    private void onDownloadClick() {
        if (listener != null) {
            listener.onGroupClick(groupInfo.groupId, downloaded);
        }

        if (downloaded) {
           Analytics.logEvent("Sticker_Group_Use_Event");
            if (listener != null) {
                listener.onUseGroup(groupInfo.groupId);
            }
        } else {
            downloadGroup();
        }
    }

    private  void  onProClick() {
        if (listener != null) {
            listener.onProClick();
        }
    }

    /**
     * Shared by all four buttons. It dispatches by view id, so the four buttons need distinct ids.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {


        @Override
        public void onDebouncedClick(View view) {
            if (view.getId() == btnDownload.getId()) {
                onDownloadClick();
            } else if (view.getId() == btnRate.getId()) {
                onRateClick();
            } else if (view.getId() == btnFilterClose.getId()) {
                onFilterCloseClick();
            } else if (view.getId() == btnPro.getId()) {
                onProClick();
            }
        }
    };

    /**
     * Host callbacks. onDownloadResult is sent from every downloader's success and failure path,
     * with the same groupId as the bound group.
     */
    public interface GroupActionListener {
        void onGroupClick(int groupId, boolean downloaded);

        void onDownloadResult(boolean success, int groupId);

        void onFilterClose();

        void onUseGroup(int groupId);

        void onProClick();
    }

    private void onFilterCloseClick() {
        if (listener != null) {
            listener.onFilterClose();
        }
    }
    // download the infos belong to a same group
    private void downloadGroup() {

        // An ongoing download or an unbound group makes this a no-op. Both the rate and download
        // buttons can reach this method.
        if (downloading) {
            return;
        }

        if(null == groupInfo) {
            return;
        }

        DebugLog2.logMessage("downloadGroupInfos groupId = "+groupInfo.groupId
                +  " name = "+groupInfo.groupName+ " this = "+ this.toString());

        Analytics.logEvent("Sticker_Group_Download_Event", "groupId", String.valueOf(groupInfo.groupId));

        tvDownload.setText(R.string.downloading);
        btnRate.setVisibility(INVISIBLE);

        downloading = true;
        // Groups with more than 10 items lower batchSize from 3 to 1; for example, 12 items give
        // 1, while 10 items keep 3.
        if (groupInfo.items.size() > 10) {
            batchSize = 1;
        }
        // Progress starts at 5 so the bar is visibly non-empty before the first progress callback
        // arrives.
        showDownloadProgress();

        if (mode == 0) {
            downloadStickers();
        } else if (mode == 1) {
            downloadPosters();
        } else if (mode == 2) {
            downloadPatterns();
        }
    }
    private int batchSize = 3;


    /**
     * String.format is called with Locale.US, so %d gives ASCII digits in any device locale.
     */
    private void downloadStickers() {
        // Without a scheduler, the Observable chain runs synchronously on the calling thread. Each
        // item becomes a StickerInfo whose paths are built from resId, for example resId 42 gives
        // "stickers/42_icon.png" and "stickers/42_src.png". The original icon is kept as
        // previewUrl.
        Observable.fromIterable(groupInfo.items)
                .map(new Function<BaseResInfo, StickerInfo>() {
                    @Override
                    public StickerInfo apply(BaseResInfo baseResInfo) throws Exception {
                        StickerInfo info = new StickerInfo();

                        info.resId = baseResInfo.resId;
                        info.icon = String.format(Locale.US, "stickers/%d_icon.png", baseResInfo.resId);
                        info.src = String.format(Locale.US, "stickers/%d_src.png", baseResInfo.resId);
                        info.previewUrl = baseResInfo.icon;
                        return info;
                    }
                })
                .toList()
                .subscribe(new Consumer<List<StickerInfo>>() {
                    @Override
                    public void accept(List<StickerInfo> stickerItems) throws Exception {
                        StickerCategoryInfo category = new StickerCategoryInfo();
                        category.groupId = groupInfo.groupId;
                        // The cast relies on the ArrayList that RxJava's toList produces by
                        // default.
                        category.items = (ArrayList<StickerInfo>) stickerItems;
                        CategoryDownloader.getInstance().downloadCategory(category, new CategoryDownloader.ProgressListener() {
                            @Override
                            public void onStart(int groupId) {

                            }

                            @Override
                            public void onProgress(StickerInfo info, float progress) {
                                // The progress fraction is scaled to the bar's 0–100 range, so
                                // 0.37 shows 37.
                                pbDownload.setProgress((int) (progress * 100));
                            }

                            @Override
                            public void onFinish(boolean success, int groupId) {
                                downloading = false;
                                // refreshData below looks every sticker up again and can set
                                // downloaded back to false if any item is still missing locally.
                                // The label and rate button therefore follow that lookup rather
                                // than `success` alone.
                                downloaded = success;
                                refreshData();
                                if (listener != null) {
                                    listener.onDownloadResult(success, groupId);
                                }
                                tvDownload.setText(downloaded ? R.string.use : R.string.download);
                                btnRate.setVisibility(shouldShowRate(groupInfo) ? VISIBLE : INVISIBLE);
                                if (success) {
                                    fadeOutProgress();
                                } else {
                                    resetProgress();
                                }
                            }
                        });
                    }
                });
    }

    private void downloadPosters() {
        // Copies only resId, icon, isVip, zipUrl and name into each poster descriptor that the
        // loader receives.
        Observable.fromIterable(groupInfo.items).map(new Function<BaseResInfo, TPhotoComposeInfo>() {
            @Override
            public TPhotoComposeInfo apply(BaseResInfo composeInfo) throws Exception {
                TPhotoComposeInfo info = new TPhotoComposeInfo();
                info.resId = composeInfo.resId;
                info.icon = composeInfo.icon;
                info.isVip = composeInfo.isVip;
                info.zipUrl = composeInfo.zipUrl;
                info.name = composeInfo.name;
                return info;
            }
        }).toList().subscribe(new Consumer<List<TPhotoComposeInfo>>() {
            @Override
            public void accept(List<TPhotoComposeInfo> composeInfos) throws Exception {
                PosterInfoLoader.getInstance().load(composeInfos, new PosterInfoLoader.ComposeLoadCallback() {
                    @Override
                    public void onLoadCompleted(List<TPhotoComposeInfo> infos) {
                        DebugLog2.logMessage("onPosterDownloadArraySucceed");
                        if (listener != null) {
                            listener.onDownloadResult(true, groupInfo.groupId);
                        }
                        downloaded = true;
                        downloading =false;
                        tvDownload.setText(R.string.use);
                        btnRate.setVisibility(INVISIBLE);
                        fadeOutProgress();
                    }

                    @Override
                    public void onLoadFailed(List<TPhotoComposeInfo> infos) {
                        DebugLog2.logMessage("onPosterDownloadArrayFailed");
                        if (listener != null) {
                            listener.onDownloadResult(false, groupInfo.groupId);
                        }
                        downloaded = false;
                        downloading = false;
                        tvDownload.setText(R.string.download);
                        btnRate.setVisibility(shouldShowRate(groupInfo) ? VISIBLE :INVISIBLE);
                        resetProgress();
                    }

                    @Override
                    public void onItemLoaded(TPhotoComposeInfo info, float progress) {
                        DebugLog2.logMessage("onPosterDownloadProgress = " + progress);
                        pbDownload.setProgress((int) (progress * 100));
                    }

                });
            }
        });

    }

    private void downloadPatterns() {

        // The group's own id becomes the pattern group's resId, and the downloader matches on it
        // later. refreshData uses the same id to find the group through BackgroundGridsManager.
        PatternGroupInfo patternGroup = new PatternGroupInfo();
        patternGroup.resId = groupInfo.groupId;
        patternGroup.name = groupInfo.groupName;
        patternGroup.zipUrl = groupInfo.zipUrl;
        patternGroup.isVip = groupInfo.isVip;
        patternGroup.needReviewing = groupInfo.needReviewing;

        DebugLog2.logMessage("item Size = " + groupInfo.items.size());

        // Each item is cast to PatternInfo, and the filtered list becomes the group's background
        // infos before the download starts.
        Observable.fromIterable(groupInfo.items).map(new Function<BaseResInfo, PatternInfo>() {
            @Override
            public PatternInfo apply(BaseResInfo baseResInfo) throws Exception {
                if (baseResInfo instanceof PatternInfo) {
                    return (PatternInfo)baseResInfo;
                }
                return null;
            }
        }).filter(new Predicate<PatternInfo>() {
            @Override
            public boolean test(PatternInfo patternInfo) throws Exception {
                return patternInfo != null;
            }
        }).toList().subscribe(new Consumer<List<PatternInfo>>() {
            @Override
            public void accept(List<PatternInfo> tFrameItemInfos) throws Exception {
                DebugLog2.logMessage("after filter size = " + tFrameItemInfos.size());
                patternGroup.setBgInfos(new ArrayList<>(tFrameItemInfos));

                PatternDownloader.getInstance().downloadGroup(patternGroup, new PatternDownloader.PatternDownloadListener() {
                    @Override
                    public void onSuccess3(PatternGroupInfo info) {
                        if (listener != null) {
                            listener.onDownloadResult(true,groupInfo.groupId);
                        }
                        downloaded = true;
                        downloading = false;
                        tvDownload.setText(R.string.use);
                        btnRate.setVisibility(INVISIBLE);

                        fadeOutProgress();
                    }

                    @Override
                    public void onFailure3(PatternGroupInfo info) {
                        if (listener != null) {
                            listener.onDownloadResult(false,groupInfo.groupId);
                        }
                        downloaded = false;
                        downloading = false;
                        tvDownload.setText(R.string.download);
                        btnRate.setVisibility(shouldShowRate(groupInfo) ? VISIBLE :INVISIBLE);
                        resetProgress();
                    }

                    @Override
                    public void onProgress(float progress) {
                        pbDownload.setProgress((int) (progress * 100));
                    }
                });
            }
        });
    }

    // 当原始的infos变化时,刷新该view
    private void refreshData() {
        // For stickers and posters, downloaded starts as true and each item that is not found
        // locally sets it to false. The result is true only when every item exists locally, and an
        // empty item list counts as downloaded. The subscriptions are synchronous, so fixList is
        // complete when setItems runs.
        if (groupInfo != null) {
            // 读取对应groupId的所有infos
            if (mode == 0) {
                final ArrayList<StickerInfo> fixList = new ArrayList<>();
                downloaded = true;
                Observable.fromIterable(groupInfo.items)
                .map(new Function<BaseResInfo, StickerInfo>() {
                    @Override
                    public StickerInfo apply(BaseResInfo info) throws Exception {
                        return getStickerInfo(info);
                    }
                }).subscribe(new Consumer<StickerInfo>() {
                    @Override
                    public void accept(StickerInfo stickerInfo) throws Exception {
                        if (stickerInfo != null) {
                            fixList.add(stickerInfo);
                        }
                    }
                });
                adapter.setItems(fixList);

            } else if (mode == 1) {
                downloaded = true;
                final ArrayList<TPhotoComposeInfo> fixList = new ArrayList<>();

                Observable.fromIterable(groupInfo.items)
                        .map(new Function<BaseResInfo, TPhotoComposeInfo>() {
                            @Override
                            public TPhotoComposeInfo apply(BaseResInfo info) throws Exception {
                                return getPosterInfo(info);
                            }
                        })
                        .subscribe(new Consumer<TPhotoComposeInfo>() {
                            @Override
                            public void accept(TPhotoComposeInfo stickerInfo) throws Exception {
                                fixList.add(stickerInfo);
                            }
                        });
                adapter.setItems(fixList);

            } else if (mode == 2){
                // This local variable hides the field of the same name. The field is reached
                // through this.groupInfo, and the group counts as downloaded only when the grids
                // manager knows its id.
                PatternGroupInfo groupInfo = BackgroundGridsManager.getInstance().findGroupById(this.groupInfo.groupId);

                downloaded = groupInfo != null;

                if (downloaded) {
                    adapter.setItems(new ArrayList<>(groupInfo.getBgInfos()));
                } else {
                    // When the group is not found, the remote items are shown, and their icons may
                    // fall back to previewUrl in the adapter.
                    adapter.setItems(new ArrayList<>(this.groupInfo.items));
                }
            }

            // Runs after any mode branch so that the grid and the header reflect the same
            // downloaded state.
            adapter.notifyDataSetChanged();
            fillBasicData();
        }
    }

    /**
     * Returns the locally stored sticker when there is one. Otherwise it returns a StickerInfo
     * built from the remote item and, as a side effect, clears downloaded.
     */
    private StickerInfo getStickerInfo(BaseResInfo info) throws Exception{
        StickerInfo info1 = StickerManager.getInstance().findStickerById(info.resId);
        if (info1 == null) {
            downloaded = false;
            info1 = new StickerInfo(info);
        }
        return info1;
    }

    /**
     * Same lookup for posters: a miss builds a descriptor from the remote item and clears
     * downloaded.
     */
    private TPhotoComposeInfo getPosterInfo(BaseResInfo info) throws Exception {
        TPhotoComposeInfo info1 = PosterInfoManager.getInstance().findPosterById(info.resId);
        if (info1 == null) {
            info1 = new TPhotoComposeInfo(info);
            downloaded = false;
        }
        return info1;
    }

    private void fillBasicData() {
        DebugLog2.logMessage("fillBasicData groupId = "+ groupInfo.groupId
                +" isexist = "+ downloaded + " vip = "+ groupInfo.isVip
                +" this = "+ this.toString() );
        tvName.setText(groupInfo.groupName);
        // The count string is picked by mode and formatted with the item count; a null item list
        // shows 0.
        tvNum.setText( String.format(
                getResources().getString(
                        mode == 0? R.string.sticker_num : (mode == 1? R.string.poster_num : R.string.bg_num)
                ),
                groupInfo.items == null? 0 : groupInfo.items.size())
        );
        tvDownload.setText(getResources().getString(downloaded ? R.string.use : R.string.download));
        btnRate.setVisibility(shouldShowRate(groupInfo)? VISIBLE : INVISIBLE);
        // The rate label reads "unlock with ad" for vip-locked groups, "rate to unlock" for groups
        // needing review, and "download" otherwise.
        tvRate.setText(getResources().getText(groupInfo.isVipLocked() ? R.string.unlock_ad : groupInfo.needReviewing ?R.string.rate_to_unlock: R.string.download));

        if (groupInfo.isVip) {
            Drawable drawable= getResources().getDrawable(R.mipmap.gr_ad_video);
            // setCompoundDrawables draws using the drawable's own bounds, so a 16dp square is set
            // first. The icon shows only while the group is vip-locked.
            drawable.setBounds(0, 0, DensityUtil.dp2px(16.0F), DensityUtil.dp2px(16.0F));
            tvRate.setCompoundDrawables(groupInfo.isVipLocked()? drawable : null, null, null, null);
        }

        // The pro button appears only when App.isEnabled is set, the group is not downloaded, and
        // it is vip-locked. In all other cases it is GONE and takes no space.
        if (App.isEnabled && (!downloaded) && groupInfo.isVipLocked()) {
            btnPro.setVisibility(VISIBLE);
        }else{
            btnPro.setVisibility(GONE);
        }
    }

    /**
     * Lock state is checked against the current mode, so the same group info can be locked for one
     * resource kind and not another.
     */
    private boolean isLocked(GroupBaseInfo groupBaseInfo) {
        return groupBaseInfo.isVipLocked(mode);
    }


    /**
     * Sets mode before the group because refreshData branches on mode when it loads the items.
     */
    public void bindGroup(GroupBaseInfo<? extends BaseResInfo> groupInfo, int mode) {
        this.mode = mode;
        setGroupInfo(groupInfo);
    }

    /**
     * Any later call rebinds the view and recomputes everything from local storage.
     */
    public void setGroupInfo(GroupBaseInfo<? extends BaseResInfo> groupInfo) {
        this.groupInfo = groupInfo;
        refreshData();
    }

    /**
     * Changes only the field; it takes effect at the next setGroupInfo or download.
     */
    public void setInfoMode(int mode) {
        this.mode = mode;
    }


    /**
     * Used after failed downloads and at the end of the fade, leaving the bar hidden at 0 for the
     * next download.
     */
    private void resetProgress(){
        pbDownload.setProgress(0);
        progress = 0;
        pbDownload.setVisibility(INVISIBLE);
    }

    private void showDownloadProgress() {
        pbDownload.setVisibility(VISIBLE);
        pbDownload.setProgress(5);
    }

    public void setListener(GroupActionListener listener) {
        this.listener = listener;
    }


    /**
     * Shows a ready rewarded ad over the hosting BaseActivity. If the context is not a
     * BaseActivity, the cast fails inside the try and the exception is only printed.
     */
    private void showRewardAd() {
        try {
            RewardAdManager.getInstance().
                    showRewardAd((BaseActivity) getContext(), "GroupDetail",new RewardAdManager.RewardedAdActionListener() {
                @Override
                public void onRewardedAdOpened() {
                    DebugLog2.logMessage("onRewardedAdOpened");
                    // The waiting dialog is no longer needed once the ad is on screen.
                    if (rewardLockDialog != null) {
                        rewardLockDialog.dismiss();
                        rewardLockDialog  = null;
                    }
                }

                @Override
                public void onRewardedAdClosed() {
                    DebugLog2.logMessage("onRewardedAdClosed");
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    DebugLog2.logMessage("onUserEarnedReward = " + rewardItem.getType());

                    // The reward is recorded per resource kind by group id before downloadGroup
                    // runs. A reward that arrives while a download is already running does not
                    // start a second one.
                    if (groupInfo != null) {
                        if (mode == 0) {
                            AdUnlockManager.getInstance().addStickerAdId(groupInfo.groupId);
                        } else if (mode == 1) {
                            AdUnlockManager.getInstance().addPosterAdId(groupInfo.groupId);
                        } else if (mode == 2) {
                            AdUnlockManager.getInstance().addPatternAdId(groupInfo.groupId);
                        }
                        downloadGroup();
                    }
                }

                @Override
                public void onRewardedAdFailedToShow(AdError adError) {
                    DebugLog2.logMessage("onRewardedAdFailedToShow = ");
                    // The waiting dialog is closed so the user can tap the group again.
                    if (rewardLockDialog != null) {
                        rewardLockDialog.dismiss();
                        rewardLockDialog = null;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an ad at once when one is ready. Otherwise it starts loading one and decides in the
     * callbacks, which check rewardLockDialog so that nothing happens after the user has
     * cancelled.
     */
    private void tryShowRewardAd() {
        if (RewardAdManager.getInstance().canShow()) {
            showRewardAd();
        } else {
            RewardAdManager.getInstance().loadRewardAd(new RewardAdManager.RewardedAdLoadListener(){

                @Override
                public void onRewardedAdLoaded() {
                    DebugLog2.logMessage("onRewardedAdLoaded ");
                    if (rewardLockDialog == null) {
                        return;
                    }
                    showRewardAd();
                }

                @Override
                public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                    DebugLog2.logMessage("onRewardedAdFailedToLoad");
                    if (rewardLockDialog == null) {
                        return;
                    }
                    // The dialog switches to its no-ad state and is not cleared here. Only
                    // cancelling or a later ad callback clears rewardLockDialog.
                    rewardLockDialog.showNoAd();
                    //当加载广告失败时，将直接免费解锁
                    downloadGroup();
                }
            });
        }
    }
}
