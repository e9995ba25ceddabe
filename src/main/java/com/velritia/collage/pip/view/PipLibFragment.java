/*
 * Shows a two-column grid of picture-in-picture resources, filled first from the resource manager,
 * then from a bundled asset JSON, then from a remote config value. Each cell shows the installed
 * copy's bitmap when the resource manager already holds that resource id; otherwise it loads the
 * remote icon with a lock or download badge. A tap hands an installed resource to the listener and
 * closes the page, sends a locked one through an unlock dialog and rewarded ad, and downloads any
 * other one. While a download runs, a worker thread raises a simulated progress value and posts it
 * to a handler, which draws the bar and fades the overlay out once the shared downloading flag
 * clears. The adDialog field holds the open unlock dialog, and while it is set no second dialog
 * opens.
 */
package com.velritia.collage.pip.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velritia.collage.analytics.Analytics;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.model.GsonImplHelp;
import com.velritia.collage.model.PIPResInfo;
import com.velritia.collage.pip.PipDownloader;
import com.velritia.collage.pip.PipResourceManager;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.ui.main.filter.SelectableBaseFragment;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collagemaker.R;

import io.reactivex.functions.Function;

import java.util.List;

public class PipLibFragment extends SelectableBaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private static final String TAG = "PosterMaterialActivity";

    private FrameLayout topLayout;
    private FrameLayout backButton;

    private FrameLayout progressLayout;
    private ImageView previewImage;
    private ProgressBar progressBar;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    private ResAdapter adapter;
    private List<PIPResInfo> resList;
    private int itemSize;

    private int retryCount = 0;

    /**
     * Set by startDownload and cleared by either download callback; runProgress loops only while
     * it is true, and fetchRemoteRes refuses a refresh while it is true.
     */
    private boolean downloading = false;
    /**
     * Set only on success, so the final handler message knows whether to fill the bar to 100
     * before fading.
     */
    private boolean downloaded = false;
    /**
     * Simulated percentage, written by the progress thread and read by the handler; it is reset to
     * 0 before each download and after each fade.
     */
    private int progress = 0;

    private UnlockDialog adDialog;

    /**
     * Bound to the looper of the thread that constructs the fragment; message 0 redraws the
     * current value, and message 1 is sent once, after the progress loop ends.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    progressBar.setProgress(progress);
                    break;

                case 1:
                    // A failed download leaves the bar where the loop stopped (at most 87) before
                    // it fades.
                    if (downloaded) {
                        progressBar.setProgress(100);
                    }
                    hideProgress();
                    break;
            }
        }
    };

    private ResSelectListener selectListener;

    public PipLibFragment() {
        // Required empty public constructor
    }

    /**
     * The listener goes into a field, not the arguments bundle, so an instance made through the
     * empty constructor has no listener, and taps on installed resources then neither select nor
     * close.
     */
    public static PipLibFragment newInstance(ResSelectListener listener) {
        PipLibFragment fragment = new PipLibFragment();
        fragment.selectListener = listener;
        return fragment;
    }

    /**
     * Tells other receivers that a resource finished downloading; any exception, such as one from
     * a detached fragment with no activity, is printed and ignored.
     */
    private void sendDownloadedBroadcast() {
        try {
            Intent intent = new Intent();
            intent.setAction("pip_res_downloaded");
            getActivity().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        fetchRemoteRes();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters: initData sets itemSize and the first list, bindViews creates the adapter
        // and refresh layout, and only then can the local and remote loads notify the adapter and
        // drive the spinner.
        initData();

        View resultView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_pip_lib, container, false);
        this.bindViews(resultView);

        loadLocalRes();
        fetchRemoteRes();

        return resultView;
    }


    protected void bindViews(View rootView) {
        topLayout = rootView.findViewById(R.id.ly_top);

        backButton = rootView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        progressLayout = rootView.findViewById(R.id.ly_progress);
        previewImage = rootView.findViewById(R.id.iv_image);
        progressBar = rootView.findViewById(R.id.pb_download);

        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.mid_blue);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = rootView.findViewById(R.id.recycler_view);

        adapter = new ResAdapter();
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Each cell gets offset plus offset/2 of horizontal spacing. If offset is 30 px, the left
        // column gets 30 left and 15 right, and the right column gets 15 left and 30 right. The
        // middle gutter (15 + 15) then equals the outer margins.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            private int offset = DensityUtil.dp2px(10.0F);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // For an unattached view the position is -1, and -1 % 2 is -1 in Java, so neither
                // branch runs and only the bottom offset is set.
                int pos = parent.getChildAdapterPosition(view);
                int col = pos % 2;
                if (col == 0) {
                    outRect.left = offset;
                    outRect.right = offset / 2;
                } else if (col == 1) {
                    outRect.left = offset / 2;
                    outRect.right = offset;
                }

                outRect.bottom = (int) (offset * 0.5);
            }
        });

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId()) {
            closePage();
        }
    }

    private void initData() {
        // The 15 dp matches the decoration's 10 dp outer plus 5 dp half-gutter per cell. For
        // example, on a 1080 px screen at density 3 this gives 540 - 45 = 495 px square cells.
        itemSize = (DensityUtil.getScreenWidth() / 2) - DensityUtil.dp2px(15.0F);

        // Gives the grid rows even if the asset JSON below is missing or empty.
        resList = PipResourceManager.getInstance().getInfos();
    }

    private void loadLocalRes() {
        try {
            // A missing asset or a read failure is printed and ignored, and the list from initData
            // stays in place.
            String localJson = AssetUtils.readAssetText(getContext(), "pip_res.json");
            applyResJson(localJson);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void applyResJson(String json) {
        // 获取所有的资源
        List<PIPResInfo> all = GsonImplHelp.get().toList(json, PIPResInfo.class);
        // A null or empty parse leaves the current list, so a bad remote value never blanks the
        // grid.
        if (all == null || all.size() <= 0) return;

        resList = all;
        adapter.notifyDataSetChanged();

        onResListUpdated();
    }

    private void onResListUpdated() {
    }


    // --------------------- 远程资源 ---------------------

    private void fetchRemoteRes() {
        // During a download a pull-to-refresh just stops the spinner, and the list is not
        // replaced.
        if (downloading) {
            refreshLayout.setRefreshing(false);
            return;
        }

        refreshLayout.setRefreshing(true);

        RemoteConfigManager.getInstance().fetchConfig("pip_res_config", new Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
            @Override
            public Boolean apply(RemoteConfigManager.RemoteConfigResult config) throws Exception {
                // The JSON is applied only on a successful fetch, but the spinner is stopped
                // either way.
                if (config.success) {
                    applyResJson(config.value);
                }
                refreshLayout.setRefreshing(false);
                return null;
            }
        });
    }


    // --------------------- Adapters ---------------------

    private class ResAdapter extends RecyclerView.Adapter<ResViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull ResViewHolder holder, int position) {
            try {
                // Any failure while binding a row is printed and leaves that row as it was.
                final PIPResInfo onlineInfo = resList.get(position);

                // 首先看本地是不是已经有这个资源，如果有，那么就用本地的
                PIPResInfo localInfo = PipResourceManager.getInstance().findByResId(onlineInfo.resId);
                // The installed copy always wins; the remote icon and badge appear only when the
                // resource manager lacks this id.
                if (localInfo == null) {
                    Glide.with(holder.previewImg).load(onlineInfo.icon).transition(DrawableTransitionOptions.withCrossFade()).into(holder.previewImg);

                    // 根据需要显示锁
                    if (isResLocked(onlineInfo)) {
                        holder.onlineTag.setImageResource(R.mipmap.gr_lock);
                    } else {
                        holder.onlineTag.setImageResource(R.mipmap.gr_download);
                    }
                    holder.onlineTag.setVisibility(View.VISIBLE);

                } else {
                    // Cancels any remote icon load still pending on this recycled holder, so it
                    // cannot later overwrite the local bitmap.
                    Glide.with(holder.previewImg).clear(holder.previewImg);
                    Bitmap icon = localInfo.getIconBitmap();
                    holder.previewImg.setImageBitmap(icon);
                    holder.onlineTag.setVisibility(View.INVISIBLE);
                }

                // 设置宽高
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemContainer.getLayoutParams();
                // Forces square cells sized from initData, matching the decoration's spacing.
                layoutParams.width = itemSize;
                layoutParams.height = itemSize;
                holder.itemContainer.requestLayout();

                // A new listener on each bind captures this row's info, so a recycled holder
                // always acts on the entry currently shown.
                holder.previewImg.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        onResItemClick(onlineInfo);
                    }
                });

            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }

        @NonNull
        @Override
        public ResViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_poster_res_holder, parent, false);

            return new ResViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows instead of an exception.
            return resList != null ? resList.size() : 0;
        }
    }

    /**
     * The lock depends only on the resource's own VIP flag.
     */
    private boolean isResLocked(PIPResInfo resInfo) {
        return resInfo.isVipLocked();
    }

    /**
     * The choice is made in this order: installed resources are selected without a lock check,
     * then locked ones go through the ad dialog, and only then is a download started.
     */
    private void onResItemClick(PIPResInfo info) {
        if (info == null) return;

        // 首先查询本地是否有该资源
        PIPResInfo localInfo = PipResourceManager.getInstance().findByResId(info.resId);
        if (localInfo != null) {
            if (selectListener != null) {
                selectListener.onResSelected(localInfo);
                closePage();
            }
            return;
        }

        // 如果资源被锁住的话
        if (isResLocked(info)) {
            showAdLock(info);
            return;
        }

        requestDownload(info);
    }

    private void requestDownload(PIPResInfo info) {
        startDownload(info);
    }

    private void hideProgress() {
        // The fade starts after 1000 ms and lasts 300 ms, so the final bar value stays visible for
        // a second before the overlay disappears.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setStartOffset(1000);
        alphaAnimation.setFillAfter(false);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once hidden, the overlay is reset (alpha, progress, placeholder image) so the
                // next download starts from a clean state.
                if (progressLayout != null) {
                    progressLayout.setVisibility(View.INVISIBLE);
                    progressLayout.setAlpha(1.0f);
                    progress = 0;
                    progressBar.setProgress(0);
                    previewImage.setImageResource(R.mipmap.gr_sticker_holder);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        progressLayout.startAnimation(alphaAnimation);
    }

    /**
     * Caches the views of one grid cell: the sized container, the preview image and the lock or
     * download badge.
     */
    private class ResViewHolder extends RecyclerView.ViewHolder {

        private FrameLayout itemContainer;
        private ImageView previewImg;
        private ImageView onlineTag;
        private CardView cardView;
        private ProgressBar loadingBar;

        public ResViewHolder(View itemView) {
            super(itemView);

            previewImg = itemView.findViewById(R.id.iv_image);
            onlineTag = itemView.findViewById(R.id.view_online);
            cardView = itemView.findViewById(R.id.poster_card_view);
            loadingBar = itemView.findViewById(R.id.pb_load);

            itemContainer = itemView.findViewById(R.id.ly_container);
        }
    }

    /**
     * 通过resid拿到index
     *
     * @param resId 资源id
     * @return int
     */
    private int indexOfRes(int resId) {
        for (int i = 0; i < resList.size(); i++) {
            if (resId == resList.get(i).resId) {
                return i;
            }
        }

        // An unknown id returns 0, the same as the first entry, so the result is a usable scroll
        // index whenever the list is non-empty.
        return 0;
    }

    /**
     * scrollToPosition alone may leave the row partly off screen; an offset of 0 pins the row's
     * top to the list's top. The cast relies on the GridLayoutManager set in bindViews.
     */
    private void scrollToRes(int position) {
        recyclerView.scrollToPosition(position);
        ((GridLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
    }

    private void closePage() {
        finishActivity();
    }

    /**
     * Each call starts a new worker thread; the caller must already have set downloading to true,
     * otherwise the loop exits at once and posts the hide message.
     */
    private void showProgress() {
        progress = 0;
        progressLayout.setVisibility(View.VISIBLE);

        new Thread(this::runProgress).start();
    }


    private PIPResInfo findResById(int resId) {
        for (int i = 0; i < resList.size(); i++) {
            PIPResInfo info = resList.get(i);
            if (info.resId == resId) {
                return info;
            }
        }
        // Absent ids give null, unlike indexOfRes, which falls back to 0.
        return null;
    }


    // --------------------- Download ---------------------

    private void startDownload(PIPResInfo info) {
        // 显示加载框
        downloaded = false;
        // The flag must be true before showProgress starts the thread that polls it.
        downloading = true;
        showProgress();

        // 设置ivimage
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) previewImage.getLayoutParams();
        // Squares the preview by copying the declared width into the height.
        lp.height = lp.width;
        previewImage.requestLayout();

        // The icon request and download below run only while the fragment is attached to an
        // activity, since Glide.with(this) requires it.
        if (getActivity() == null) {
            return;
        }

        Glide.with(this).load(info.icon).transition(DrawableTransitionOptions.withCrossFade())
                .apply(RequestOptions.placeholderOf(R.mipmap.gr_sticker_holder).centerCrop())
                .into(previewImage);

        PipDownloader.getInstance().downloadPipResource(info, new PipDownloader.DownloadCallback() {
            @Override
            public void onDownloadFailed(PIPResInfo info) {
                // Clearing the flag ends the progress thread's loop, which then posts the hide
                // message.
                downloading = false;
                hideProgress();
                if (isAdded()) {
                    Toast.makeText(getContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDownloadSuccess(PIPResInfo info) {
                downloading = false;
                // The flag is set before the loop notices the cleared downloading flag, so message
                // 1 fills the bar to 100. Rebinding makes every cell query the resource manager
                // again for an installed copy.
                downloaded = true;
                hideProgress();
                adapter.notifyDataSetChanged();

                sendDownloadedBroadcast();
            }
        });
    }

    /**
     * Runs on its own thread; every 100 ms it adds 3 while below 85. After 28 steps the value is
     * 84, the 29th step makes it 87, and it holds there (about 2.9 s in) until the download ends.
     */
    private void runProgress() {
        while (downloading) {
            try {
                if (progress < 85) {
                    progress += 3;
                }

                progressHandler.sendEmptyMessage(0);

                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        progressHandler.sendEmptyMessage(1);
    }


    // --------------------- Ads ---------------------

    private void showAdLock(PIPResInfo info) {
        // The dialog needs a BaseActivity's fragment manager. A non-null adDialog means one is
        // already showing, so repeated taps do not stack dialogs.
        if (!(getContext() instanceof BaseActivity)) return;

        if (adDialog != null) return;

        // Confirm logs an analytics event and tries the rewarded ad. Cancel dismisses the dialog
        // and clears the field so a later tap can open a new one.
        adDialog = UnlockDialog.showInternal(((BaseActivity) getContext()).getSupportFragmentManager(), "adlock", false, info.icon, info.getIconBitmap(), new UnlockDialog.UnlockListener() {
            @Override
            public void onConfirm() {
                Analytics.logEvent("SHOW_REWARD_VIDEO_AD", "where", "PIPLibFragment");
                showAdOrDownload(info);
            }

            @Override
            public void onCancel() {
                if (adDialog != null) {
                    adDialog.dismiss();
                    adDialog = null;
                }
            }
        });
    }


    private void showAdOrDownload(PIPResInfo info) {
        // A ready ad is shown at once. Otherwise the dialog switches to its waiting state while an
        // ad loads.
        if (RewardAdManager.getInstance().canShow()) {
            // 如果准备好了就直接显示
            showRewardAd3(info);
        } else {
            // 否则就展示loading动画
            if (adDialog != null) {
                adDialog.showWaitingVideo();
            }

            RewardAdManager.getInstance().loadRewardAd(new RewardAdManager.RewardedAdLoadListener() {

                @Override
                public void onRewardedAdLoaded() {
                    DebugLog2.logMessage("onRewardedAdLoaded ");

                    // A null dialog here means the user cancelled while the ad loaded, so the ad
                    // is not shown.
                    if (adDialog == null) {
                        return;
                    }

                    showRewardAd3(info);
                }

                @Override
                public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                    DebugLog2.logMessage("onRewardedAdFailedToLoad");

                    if (adDialog == null) {
                        return;
                    }

                    // 控制隐藏
                    adDialog.showNoAd();

                    startDownload(info);
                }
            });
        }
    }

    private void showRewardAd3(PIPResInfo info) {
        try {
            // Any exception, including a failed cast when the context is not a BaseActivity, is
            // printed and nothing further happens.
            RewardAdManager.getInstance().showRewardAd((BaseActivity) getContext(), "PIPLib", new RewardAdManager.RewardedAdActionListener() {
                @Override
                public void onRewardedAdFailedToShow(AdError adError) {
                    // A failure to show is only logged, so the unlock dialog stays open.
                    DebugLog2.logMessage("onRewardedAdFailedToShow ");
                }

                @Override
                public void onRewardedAdOpened() {
                    DebugLog2.logMessage("onRewardedAdOpened");
                    // The unlock dialog is closed once the ad is on screen, so only the ad remains
                    // visible.
                    if (adDialog != null) {
                        adDialog.dismiss();
                        adDialog = null;
                    }
                }

                @Override
                public void onRewardedAdClosed() {
                    DebugLog2.logMessage("onRewardedAdClosed");
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem reward) {
                    DebugLog2.logMessage("onUserEarnedReward = " + reward.getType());
                    if (info != null) {
                        // The reward is recorded for this resource id before the download starts;
                        // closing the ad without a reward downloads nothing.
                        AdUnlockManager.getInstance().addPipResAdId(info.resId);

                        // 直接开启下载
                        startDownload(info);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the copy held by the resource manager, never the remote list entry, and only from a
     * tap on an installed resource.
     */
    public interface ResSelectListener {
        void onResSelected(PIPResInfo info);
    }
}
