/*
 * Shows poster templates in a two-column staggered grid, read from a JSON string in Firebase
 * Remote Config, with pull-to-refresh fetching it again. A tap on a poster already in
 * PosterInfoManager's cache opens the photo selector with its image count. A VIP poster that is
 * still locked goes through an unlock dialog and a rewarded ad first; any other poster is
 * downloaded at once. During a download a preview overlay shows progress paced by a background
 * thread, which posts to ProgressHandler while loadingPoster stays true. When the download
 * succeeds, the grid rebinds so the cached poster shows its stored bitmap without a badge.
 */
package com.velritia.collage.ui.poster.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.velritia.collage.analytics.Analytics;
import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.model.GsonImplHelp;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.UnlockDialogFragment;
import com.velritia.collage.ui.main.fragment.BaseLibFragment;
import com.velritia.collage.ui.photoselector.NewPhotoSelectorActivity;
import com.velritia.collage.poster.cache.PosterInfoManager;
import com.velritia.collage.poster.cache.PosterInfoLoader;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;
import com.velritia.collage.ui.poster.view.PosterItemHolder;
import com.velritia.collagemaker.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class PosterFlowFragment extends BaseLibFragment implements SwipeRefreshLayout.OnRefreshListener {


    private static final String TAG = "HomePosterFragment";

    /**
     * Half the screen width minus 15dp; if dp2px(15) returns 45, a 1080-pixel screen gives 540 -
     * 45 = 495.
     */
    private int itemWidth;

    private FrameLayout progressLayout;
    private ImageView imageView;

    private ProgressBar progressBar;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private PosterAdapter adapter;

    private UnlockDialogFragment unlockDialog;

    /**
     * Null until the first successful fetch; getItemCount treats null as an empty grid.
     */
    private List<TPhotoComposeInfo> posterList;

    private int pageIndex = 0;

    private boolean pendingFlag = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Computed before any binding, since bindPoster sizes every cell from itemWidth.
        computeItemWidth();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_home_poster, container, false);

        initViews(view);
        // Must follow initViews, because the fetch uses refreshLayout and the adapter created
        // there.
        loadPosterConfig();
        return view;
    }

    private void computeItemWidth() {
        itemWidth = DensityUtil.getScreenWidth() / 2 - DensityUtil.dp2px(15.0F);
    }

    private void initViews(View view) {
        progressLayout = view.findViewById(R.id.ly_progress);
        imageView = view.findViewById(R.id.iv_image);
        progressBar = view.findViewById(R.id.pb_download);

        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.mid_blue);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = view.findViewById(R.id.recycler_view);
        adapter = new PosterAdapter();
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            private int spacing = DensityUtil.dp2px(5.0F);
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only a bottom gap is added; columns get no side spacing from this decoration.
                outRect.bottom = spacing;
            }
        });
    }

    private void loadPosterConfig() {
        // The spinner stays on until the completion listener clears it, whether the fetch
        // succeeded or failed.
        refreshLayout.setRefreshing(true);

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);

        remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                DebugLog2.logMessage("requestPosterInfo onComplete = " + task.isSuccessful());
                if (task.isSuccessful()) {
                    // Fetched values become readable only once activated, so this comes before
                    // getString.
                    remoteConfig.activateFetched();

                    try {
                        String config = remoteConfig.getString("json_poster_recommend_config");
                        // If parsing throws, posterList keeps its previous value and the catch
                        // below only prints the error.
                        posterList = GsonImplHelp.get().toList(config, TPhotoComposeInfo.class);
                        adapter.notifyDataSetChanged();
                        if (posterList != null && posterList.size() > 0) {
                            onPosterConfigLoaded();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void onPosterConfigLoaded() {

    }

    private void onPosterClicked(TPhotoComposeInfo posterInfo) {
        if (posterInfo == null) {
            return;
        }

        // A hit in the cache means the poster is already downloaded, so it opens directly without
        // the lock or download path.
        TPhotoComposeInfo cachedPosterInfo = PosterInfoManager.getInstance().findPosterById(posterInfo.resId);

        if (cachedPosterInfo != null) {
            NewPhotoSelectorActivity.startForPosterWithRes(getActivity(), cachedPosterInfo.imageCount, cachedPosterInfo.resId);

        } else {
            openOrUnlock(posterInfo);
        }
    }

    private void openOrUnlock(TPhotoComposeInfo posterInfo) {
        // A poster is locked only if it is VIP and not yet recorded as ad-unlocked; free or
        // already-unlocked posters go straight to download.
        if (posterInfo.isVip && !AdUnlockManager.getInstance().isPosterAdUnlocked(posterInfo.resId)) {
            // The dialog needs a BaseActivity's fragment manager; in any other context a locked
            // tap does nothing.
            if (getContext() instanceof BaseActivity) {

                // Only one unlock dialog at a time; the field is cleared on cancel or once the ad
                // has loaded.
                if (unlockDialog != null) {
                    return;
                }

                unlockDialog = UnlockDialogFragment.showDialog(
                        ((BaseActivity) getContext()).getSupportFragmentManager(),
                        "adlock",
                        posterInfo.icon,
                        posterInfo.getIconBitmap(),
                        new UnlockDialogFragment.Listener() {
                            @Override
                            public void onCancel() {
                                if (unlockDialog != null) {
                                    unlockDialog.dismiss();
                                    unlockDialog = null;
                                }
                            }

                            @Override
                            public void onConfirm() {
                                Analytics.logEvent("SHOW_REWARD_VIDEO_AD", "where", "HomePosterFlowLib");
                                // Confirm keeps the dialog open and switches it to a loading state
                                // until the ad load reports back.
                                showRewardThenOpen(posterInfo);
                            }
                        });

            }
        } else {
            downloadPoster(posterInfo);
        }
    }

    private void showRewardThenOpen(final TPhotoComposeInfo posterInfo) {

        if (unlockDialog != null) {
            unlockDialog.showLoadingState();
        }

        // On load, the dialog closes and the ad is shown; if loading fails, the dialog goes back
        // to its reward state and the poster is still downloaded, but no unlock is recorded.
        RewardAdManager.getInstance().loadRewardAd(new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                DebugLog2.logMessage("onRewardedAdLoaded ");
                if (unlockDialog != null) {
                    unlockDialog.dismiss();
                    unlockDialog = null;
                }

                try {
                    RewardedAdCallback adCallback = new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                            DebugLog2.logMessage("onRewardedAdOpened");
                        }

                        @Override
                        public void onRewardedAdClosed() {
                            DebugLog2.logMessage("onRewardedAdClosed");
                        }

                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                            DebugLog2.logMessage("onUserEarnedReward = " + rewardItem.getType());

                            if (posterInfo != null) {
                                // The unlock is recorded before the download, so later binds of
                                // this poster show the download badge instead of the lock.
                                AdUnlockManager.getInstance().addPosterAdId(posterInfo.resId);
                                downloadPoster(posterInfo);
                            }
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int i) {
                            DebugLog2.logMessage("onRewardedAdFailedToShow = " + i);
                        }
                    };

                    // Assumes the context is a BaseActivity; a failed cast or show is caught and
                    // only printed.
                    RewardAdManager.getInstance().showRewardAd((BaseActivity) getContext(), adCallback);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRewardedAdFailedToLoad(int i) {
                DebugLog2.logMessage("onRewardedAdFailedToLoad = " + i);
                if (unlockDialog != null) {
                    unlockDialog.showRewardState();
                }

                downloadPoster(posterInfo);
            }

        });


    }

    private void downloadPoster(final TPhotoComposeInfo posterInfo) {
        // Set before startProgress, because the progress thread loops only while this flag is
        // true.
        loadingPoster = true;
        startProgress();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        // Scales the preview to the poster's aspect ratio: a 600-pixel-wide preview of a 1000x1500
        // poster gets height 600 * 1500 / 1000 = 900.
        lp.height = (int) ((lp.width * posterInfo.height * 1.0f) / posterInfo.width);
        imageView.requestLayout();
        Glide.with(this).load(posterInfo.icon)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(RequestOptions.placeholderOf(R.mipmap.gr_sticker_holder).centerCrop())
                .into(imageView);

        // Both callbacks clear loadingPoster, which ends the progress loop; only success rebinds
        // the grid, so the downloaded poster now binds from the cache.
        PosterInfoLoader.getInstance().download(posterInfo, new PosterInfoLoader.DownloadCallback() {
            @Override
            public void onDownloadSucceeded(TPhotoComposeInfo cachedPosterInfo) {
                loadingPoster = false;

                posterDownloaded = true;

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onDownloadFailed(TPhotoComposeInfo cachedPosterInfo) {
                loadingPoster = false;

                posterDownloaded = false;
            }
        });
    }

    /**
     * Written here on the main thread and read by the worker thread in startProgress and by
     * ProgressHandler.
     */
    private int progress = 0;
    private boolean loadingPoster = false;
    private boolean posterDownloaded = false;

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that creates the
     * fragment.
     */
    private ProgressHandler progressHandler = new ProgressHandler(this);

    /**
     * Every 100ms the worker adds 3 while progress is below 85, so it climbs 0, 3, … 84, 87 and
     * then holds at 87 until the download ends.
     */
    private void startProgress() {
        progress = 0;
        progressLayout.setVisibility(View.VISIBLE);
        new Thread(() -> {
            while (loadingPoster) {
                try {
                    if (progress < 85) {
                        progress += 3;
                    }
                    // Message 0 copies the current progress to the bar on the handler's thread;
                    // views are not touched from the worker.
                    progressHandler.sendEmptyMessage(0);
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Sent once after the loop exits, telling the handler to finish the bar and fade the
            // overlay.
            progressHandler.sendEmptyMessage(1);
        }).start();

    }

    private void fadeOutProgress() {
        // Waits one second, then fades the overlay over 300ms.
        AlphaAnimation animation = new AlphaAnimation(1.0f,0.0f);
        animation.setDuration(300);
        animation.setStartOffset(1000);
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (progressLayout != null) {
                    progressLayout.setVisibility(View.INVISIBLE);

                    // Alpha, progress and image are reset so the next download starts with an
                    // opaque overlay, an empty bar and the placeholder.
                    progressLayout.setAlpha(1.0f);
                    progress = 0;
                    progressBar.setProgress(progress);
                    imageView.setImageResource(R.mipmap.gr_sticker_holder);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        progressLayout.startAnimation(animation);
    }

    private static class ProgressHandler extends Handler {

        /**
         * A weak reference, so pending messages do not keep a destroyed fragment alive; messages
         * arriving after it is collected are dropped.
         */
        private WeakReference<PosterFlowFragment> fragmentRef;

        public ProgressHandler(PosterFlowFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PosterFlowFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    fragment.progressBar.setProgress(fragment.progress);
                    break;
                case 1:

                    // The bar jumps to 100 only on success; after a failure it fades out at
                    // whatever value it had reached.
                    if (fragment.posterDownloaded) {
                        fragment.progressBar.setProgress(100);
                    }

                    fragment.fadeOutProgress();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        loadPosterConfig();
    }


    /**
     * A non-static inner class, so binding can read posterList and itemWidth and call
     * onPosterClicked.
     */
    private class PosterAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int vType) {
            return inflateHolder(viewGroup, vType);
        }

        @NonNull
        public PosterItemHolder inflateHolder(@NonNull ViewGroup viewGroup, int vType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.view_item_poster_res_holder, viewGroup, false);

            return new PosterItemHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            bindPoster((PosterItemHolder) viewHolder, i);
        }

        /**
         * Uncached posters load their remote icon with a lock or download badge; cached posters
         * show the stored bitmap with the badge hidden.
         */
        public void bindPoster(@NonNull PosterItemHolder holder, int i) {
            try {
                final TPhotoComposeInfo posterInfo = posterList.get(i);

                TPhotoComposeInfo cachedPosterInfo = PosterInfoManager.getInstance().findPosterById(posterInfo.resId);
                if (cachedPosterInfo == null) {
                    Glide.with(holder.getImageView()).load(posterInfo.icon).transition(DrawableTransitionOptions.withCrossFade()).into(holder.getImageView());
                    holder.getOnlineIcon().setVisibility(View.VISIBLE);
                    holder.setOnlineIconResource(posterInfo.isVip && !AdUnlockManager.getInstance().isPosterAdUnlocked(posterInfo.resId) ? R.mipmap.gr_lock : R.mipmap.gr_download);
                    // Lets the sizing below use the remote poster's dimensions when there is no
                    // cached copy.
                    cachedPosterInfo = posterInfo;

                } else {
                    // Cancels any Glide request still pending on this recycled view, so it cannot
                    // overwrite the cached bitmap.
                    Glide.with(holder.getImageView()).clear(holder.getImageView());
                    holder.getImageView().setImageBitmap(cachedPosterInfo.getIconBitmap());
                    holder.getOnlineIcon().setVisibility(View.INVISIBLE);
                }


                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.getContainer().getLayoutParams();
                lp.width = itemWidth;
                // With itemWidth 495 and a 1000x1500 poster, the cell is 495 * 1500 / 1000 = 742
                // pixels tall.
                lp.height = (int) (itemWidth * cachedPosterInfo.height * 1.0f / cachedPosterInfo.width);
                holder.getContainer().requestLayout();

                holder.getImageView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the list entry, not the cached copy; onPosterClicked repeats the
                        // cache lookup itself.
                        onPosterClicked(posterInfo);
                    }
                });

            } catch (Exception e) {
                // A bind failure is only printed, and the row keeps whatever it showed before.
                e.printStackTrace();
            }




        }


        @Override
        public int getItemCount() {
            if(posterList != null) {
                return posterList.size();
            } else {
                return 0;
            }

        }
    }



}
