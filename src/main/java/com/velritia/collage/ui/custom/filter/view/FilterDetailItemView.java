/*
 * Shows one filter group's detail page: its name, filter count, a two-column grid of filter icons,
 * and buttons to download or use the group, unlock it (by rating or by a rewarded ad), go pro, or
 * close. setGroupInfo sets the group, asks FilterManager whether it is already installed, and
 * calls refreshList, which updates the labels and feeds the adapter. Button clicks pass through
 * one debounced listener, and any path that unlocks the group ends in startDownload. startDownload
 * races a simulated progress timer, a 15-second timeout and the real FilterGroupDownloader call,
 * using the shared downloading and downloaded flags. An RxBus subscription kept in downloadTask
 * follows attach and detach, and refreshes the labels when an ad-removal purchase event arrives.
 */
package com.velritia.collage.ui.custom.filter.view;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.App;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.filter.FilterGroup;
import com.velritia.collage.filter.FilterGroupDownloader;
import com.velritia.collage.filter.FilterInfo;
import com.velritia.collage.filter.FilterManager;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.ui.main.RateDialogFragment;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collagemaker.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class FilterDetailItemView extends FrameLayout {
    private final String TAG = "FilterDetailItemView";

    private RecyclerView recyclerView;

    private TextView nameView;
    private TextView numView;
    private TextView downloadTextView;
    private TextView rateTextView;

    private FrameLayout downloadButton;
    private FrameLayout rateButton;
    private FrameLayout proButton;

    private FrameLayout closeButton;


    private FilterGroup groupInfo;
    private FilterAdapter adapter;
    private OnFilterActionListener listener;

    /**
     * True once the group is installed. It changes the count label, the button text, which list
     * entries are shown and where the adapter gets icons from (a URL or a local bitmap).
     */
    private boolean downloaded = false;
    /**
     * Set only while startDownload's work is in flight. It stops a second download from starting
     * and lets a failure that comes after the timeout return early.
     */
    private boolean downloading = false;

    private ProgressBar progressBar;
    private Disposable downloadTask;
    /**
     * Holds the unlock dialog while it is open. A non-null value blocks a second dialog, and the
     * ad callbacks check it to see whether the user is still waiting.
     */
    private UnlockDialog rewardDialog;

    public FilterDetailItemView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public FilterDetailItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FilterDetailItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Safe to call before a group is set. It returns early, which matters because the RxBus
     * subscription may fire before setGroupInfo.
     */
    private void refreshViews() {
        if (groupInfo == null) {
            return;
        }
        nameView.setText(groupInfo.groupName);
        // An installed group shows one fewer filter than its list holds, to match refreshList
        // dropping the first entry. For example, 9 entries give "8" when downloaded and "9" when
        // not. A null list counts as 0.
        numView.setText(String.format(getResources().getString(R.string.filters_num), groupInfo.filterInfos == null ? 0 : (downloaded ? groupInfo.filterInfos.size() - 1 : groupInfo.filterInfos.size())));
        downloadTextView.setText(getResources().getString(downloaded? R.string.use : R.string.download));

        // The rate button is shown only while the group is not installed and is still locked,
        // either behind rating or behind an ad.
        rateButton.setVisibility(shouldShowDownloadButton(groupInfo)? View.VISIBLE : View.INVISIBLE);


        Drawable drawable = getResources().getDrawable(R.mipmap.gr_ad_video);
        drawable.setBounds(0, 0, DensityUtil.dp2px(16.0F), DensityUtil.dp2px(16.0F));

        final boolean isLocked = groupInfo.isLockedForUser();

        // The video icon is drawn to a 16dp square. It appears only when the group is ad-locked,
        // and null clears it otherwise.
        rateTextView.setCompoundDrawables(!isLocked? null :drawable, null, null, null );
        // The label is chosen in order: an ad lock wins, then a rating requirement, then a plain
        // download label.
        rateTextView.setText(getResources().getText( isLocked? R.string.unlock_ad : (groupInfo.needRate? R.string.rate_to_unlock : R.string.download)));


        // Requires both the global App.isEnabled flag and an ad lock. GONE, rather than INVISIBLE,
        // lets the layout reclaim the space.
        proButton.setVisibility(App.isEnabled && isLocked? VISIBLE : GONE);
    }


    private void onCloseClick() {
        if (listener != null) {
            listener.onClose();
        }
    }


    /**
     * Callers must have set a group whose filterInfos is non-null. Unlike refreshViews, this path
     * reads size() without a null check.
     */
    private void refreshList() {
        if (groupInfo == null) {
            return;
        }
        refreshViews();

        if (groupInfo.filterInfos.size() > 0) {
            if (downloaded) {
                // The list is copied before removing index 0, so the group's own filterInfos stays
                // whole for the count label and for other users of the group.
                ArrayList<FilterInfo> tempList = new ArrayList<>(groupInfo.filterInfos);
                tempList.remove(0);
                adapter.setItems(tempList);
            } else {
                adapter.setItems(groupInfo.filterInfos);
            }

        } else {
            adapter.setItems(groupInfo.filterInfos);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The listener always hears onFilterClick first, with the current downloaded state. Only after
     * that does the click either start a download or report the group as used.
     */
    private void onUseClick() {
        if (listener != null) {
            listener.onFilterClick(groupInfo.groupId, downloaded);
        }

        if (!downloaded) {
            startDownload();
        } else {
            Analytics.logEvent("Filter_Detail_Use_Event");
            if (listener != null) {
                listener.onFilterUsed(groupInfo.groupId);
            }
        }

    }

    private void onProClick() {
        if (listener != null) {
            listener.onProRequested();
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_icon_image);
        }
    }

    /**
     * Binds each cell from the outer downloaded flag. Before install, icons load from a URL
     * through Glide. After install, they come from the bitmap held by FilterInfo. Either way, the
     * holder image is the fallback when nothing is available.
     */
    private class FilterAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        ArrayList<FilterInfo> items = new ArrayList<>();

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            FilterInfo info = items.get(position);
            if (!downloaded) {

                if (!TextUtils.isEmpty(info.getIcon())) {
                    // Clears the recycled holder's previous image before the asynchronous load
                    // starts.
                    holder.imageView.setImageBitmap(null);

                    // Uses the application context, so the load follows the app's lifecycle rather
                    // than the hosting activity's.
                    Glide.with(App.getInstance().getApplicationContext())
                            .load(info.getIcon())
                            .apply(RequestOptions.placeholderOf(R.mipmap.gr_filter_holder_big))
                            .into(holder.imageView);
                } else {
                    holder.imageView.setImageResource(R.mipmap.gr_filter_holder_big);
                }


            } else {
                Bitmap bitmap = info.getIconImage();
                if (bitmap == null) {
                    holder.imageView.setImageResource(R.mipmap.gr_filter_holder_big);
                } else {
                    holder.imageView.setImageBitmap(bitmap);
                }
            }

        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent .getContext()).inflate(R.layout.view_holder_filter_detail_item, parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * Copies the entries into the adapter's own list, and treats null as empty. It does not
         * notify the RecyclerView; refreshList calls notifyDataSetChanged afterwards.
         */
        public void setItems(ArrayList<FilterInfo> filters) {
            items.clear();
            if (filters != null) {
                items.addAll(filters);
            }
        }

        @Override
        public int getItemCount() {
            return items != null? items.size() : 0;
        }
    }

    /**
     * Handles three cases. An ad-locked group opens the unlock dialog. A group with no rating
     * requirement, or one where shouldShowRate returns true, downloads at once. Any other group
     * shows the rate dialog and records that it was shown. The dialogs open only when the context
     * is a BaseActivity.
     */
    private void onRateClick()
    {
        if (isAdLocked(groupInfo)) {
            if (getContext() instanceof BaseActivity) {
                if (rewardDialog != null) {
                    return;
                }
                final FragmentManager fm = ((BaseActivity)getContext()).getSupportFragmentManager();
                rewardDialog = UnlockDialog.showSimple(fm, "adlock", groupInfo.bannerIcon, groupInfo.getBitmap(), new UnlockDialog.UnlockListener() {
                    @Override
                    public void onConfirm() {
                        Analytics.logEvent("SHOW_REWARD_VIDEO_AD","where", "FilterDetailView");
                        loadAndShowRewardAd();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling clears the reference, so the ad-load callbacks see null and
                        // neither show an ad nor start a download.
                        if (rewardDialog != null) {
                            rewardDialog.dismiss();
                            rewardDialog = null;
                        }
                    }
                });
            }
        } else if (!groupInfo.needRate || PreferenceHelper.RateMePrefs.shouldShowRate(getContext())) {

            // Hidden before startDownload so the unlock action cannot be tapped again during the
            // download.
            rateButton.setVisibility(View.INVISIBLE);
            startDownload();
        }
        else {
            Analytics.logEvent("ShowRate", "SaveTimes", "FilterDownload");
            DebugLog2.logMessage("name:" + getContext().getClass().getSimpleName());
            if (getContext() instanceof BaseActivity) {
                RateDialogFragment.show(((BaseActivity) getContext()).getSupportFragmentManager());
                PreferenceHelper.RateMePrefs.setRateMeShown(getContext());
            }
        }


    }

    private void startProgressFade() {

        // Holds the full bar for 1000 ms, then fades it to transparent over 300 ms. fillAfter
        // keeps it transparent until onAnimationEnd hides it.
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(300);
        animation.setStartOffset(1000);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                    // Restores the view alpha and zeroes the progress, so the next download starts
                    // at full opacity from 0.
                    progressBar.setAlpha(1);
                    resetProgress();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        progressBar.startAnimation(animation);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_page_filter_detail, this);
        recyclerView = findViewById(R.id.detail_recycler_view);
        nameView = findViewById(R.id.tv_name);
        numView = findViewById(R.id.tv_num);
        proButton = findViewById(R.id.btn_pro);
        downloadButton = findViewById(R.id.btn_download);
        rateButton = findViewById(R.id.btn_rate);

        downloadTextView = findViewById(R.id.tv_download);
        rateTextView = findViewById(R.id.tv_rate);


        closeButton = findViewById(R.id.btn_filter_close);
        progressBar = findViewById(R.id.pb_download);

        // Two columns. The decoration adds 8dp to the left and bottom of every cell.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        adapter = new FilterAdapter();
        recyclerView.setAdapter(adapter);
        final int offset = DensityUtil.dp2px(8.0F);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = outRect.left = offset;
            }
        });

        // clickListener is a field initializer. It runs after super() and before the constructor
        // body calls initViews, so it is already set here.
        downloadButton.setOnClickListener(clickListener);
        rateButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        proButton.setOnClickListener(clickListener);

        // Subscribed from the constructor, and again in onAttachedToWindow after a detach.
        subscribeAppEvents();
    }

    private void updateProgress(Long progress) throws Exception {
        // The timer emits 0 to 32, so the bar moves in steps of 3 up to 96. Only a successful
        // download sets it to 100.
        progressBar.setProgress(progress.intValue() * 3);
    }

    private boolean isAdLocked(FilterGroup group) {
        return group.isLockedForUser();
    }

    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            // The tapped view is matched by comparing resource ids with each button's id.
            if (v.getId() == downloadButton.getId()) {
                onUseClick();
            } else if (v.getId() == rateButton.getId()) {
                onRateClick();
            } else if (v.getId() == closeButton.getId()) {
                onCloseClick();
            } else if (v.getId() == proButton.getId()) {
                onProClick();
            }
        }
    };

    /**
     * Replaces downloadTask without disposing the old subscription. Callers only invoke it when
     * there is none, or when it has been disposed.
     */
    private void subscribeAppEvents() {

        downloadTask = RxBus.getInstance().toObservable(AppEvent.class).subscribe(new Consumer<AppEvent>() {
            @Override
            public void accept(AppEvent appEvent) throws Exception {
                // The event name is matched case-insensitively. Every other AppEvent is ignored.
                if (appEvent != null && "APP_EVENT_PURCHASE_REMOVE_AD".equalsIgnoreCase(appEvent.name)) {
                    refreshViews();
                }
            }
        });
    }

    private void resetProgress() {
        progressBar.setProgress(0);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * Casts the context to BaseActivity. The catch also absorbs the ClassCastException if the view
     * sits in another kind of activity. The group is unlocked only in onUserEarnedReward, which
     * records the group id with AdUnlockManager before downloading. A failure to show is only
     * logged.
     */
    private void showRewardAd8() {
        try {
            RewardAdManager.getInstance().showRewardAd((BaseActivity) getContext(), "Filter", new RewardAdManager.RewardedAdActionListener() {
                @Override
                public void onRewardedAdFailedToShow(AdError adError) {
                    DebugLog2.logMessage("onRewardedAdFailedToShow ");
                }

                @Override
                public void onRewardedAdOpened() {
                    DebugLog2.logMessage("onRewardedAdOpened");
                    // The dialog closes once the ad is on screen, which also frees the guard in
                    // onRateClick.
                    if (rewardDialog != null) {
                        rewardDialog.dismiss();
                        rewardDialog = null;
                    }
                }

                @Override
                public void onRewardedAdClosed() {
                    DebugLog2.logMessage("onRewardedAdClosed");
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    DebugLog2.logMessage("onUserEarnedReward = " + rewardItem.getType());

                    if (groupInfo != null) {
                        AdUnlockManager.getInstance().addFilterAdId(groupInfo.groupId);
                        startDownload();
                    }


                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the ad straight away if one is ready. Otherwise the dialog switches to its waiting
     * state and a load is requested. A null rewardDialog in either callback means the user
     * cancelled, so nothing further happens.
     */
    private void loadAndShowRewardAd() {

        if (RewardAdManager.getInstance().canShow()) {
            showRewardAd8();
        } else {
            if (rewardDialog != null) {
                rewardDialog.showWaitingVideo();
            }

            RewardAdManager.getInstance().loadRewardAd(new RewardAdManager.RewardedAdLoadListener() {

                @Override
                public void onRewardedAdFailedToLoad(LoadAdError errorCode) {
                    DebugLog2.logMessage("onRewardedAdFailedToLoad");
                    // Handle the error.
                    {
                        if (rewardDialog == null) {
                            return;
                        }
                        // When no ad can be loaded, the dialog shows its no-ad state and the group
                        // downloads anyway.
                        rewardDialog.showNoAd();
                        startDownload();

                    }
                }

                @Override
                public void onRewardedAdLoaded() {
                    DebugLog2.logMessage("onRewardedAdLoaded ");
                    if (rewardDialog == null) {
                        return;
                    }
                    showRewardAd8();
                }
            });
        }

    }

    /**
     * Returns without effect while a download is in flight, with no group, or with an empty
     * zipUrl. After that, three tasks start and whichever finishes first reports once through
     * onDownloadResult: success, a real failure, or the 15-second timeout.
     */
    private void startDownload()
    {
        if (downloading) {
            return;
        }
        if (groupInfo == null) {
            return;
        }

        if (TextUtils.isEmpty(groupInfo.zipUrl)) {
            return;
        }

        Analytics.logEvent("Filter_Download_Event", "groupId", String.valueOf(groupInfo.groupId));
        Analytics.logEvent("Filter_Detail_Download_Event");
        downloadTextView.setText(R.string.downloading);

        rateButton.setVisibility(View.INVISIBLE);

        downloading = true;

        showProgress();

        // Simulated progress: 33 ticks every 100 ms, 3% per tick
        final Disposable[] progressTimer = new Disposable[]{Observable.intervalRange(0, 33,
                0 /*delay*/ , 100 , TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(progress -> updateProgress(progress))
        };

        final Disposable[] timeoutTask = new Disposable[1];
        // interval first fires 15 seconds after subscription. That tick is treated as a failure:
        // it stops the progress timer, restores the idle UI, reports false, and then disposes the
        // interval itself so it never fires again.
        timeoutTask[0] = Observable.interval(15, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {

                        {
                            Analytics.logEvent("Filter_Download_Complete", "key", "TimeOut");
                        }
                        downloading = false;

                        if (progressTimer[0] != null) {
                            progressTimer[0].dispose();
                        }
                        resetProgress();
                        progressBar.setVisibility(View.INVISIBLE);

                        downloadTextView.setText(R.string.download);
                        rateButton.setVisibility(shouldShowDownloadButton(groupInfo)? View.VISIBLE : View.INVISIBLE);

                        if (listener != null)
                        {
                            listener.onDownloadResult(false, groupInfo.groupId);
                        }

                        if (timeoutTask[0] != null) {
                            timeoutTask[0].dispose();
                        }
                    }
                });

        DebugLog2.logMessage("download:" + groupInfo.zipUrl);


        FilterGroupDownloader.getInstance().downloadGroup(groupInfo, new FilterGroupDownloader.FilterGroupDownloadCallback() {
            @Override
            public void onDownloadSuccess(FilterGroup groupInfo) {
                DebugLog2.logMessage("onFilterDownloadSucceed:" + groupInfo.groupId);

                {
                    Analytics.logEvent("Filter_Download_Complete", "key", "Success");
                }

                if (timeoutTask[0] != null) {
                    timeoutTask[0].dispose();
                }


                downloaded = true;
                downloadTextView.setText(R.string.use);
                rateButton.setVisibility(View.INVISIBLE);
                // Switches to FilterManager's copy of the installed group, the same copy
                // setGroupInfo uses when the group is already downloaded. With downloaded now
                // true, refreshList drops the first entry and the adapter binds local bitmaps.
                FilterDetailItemView.this.groupInfo = FilterManager.getInstance().findGroupById(groupInfo.groupId);
                downloading = false;
                refreshList();

                if (listener != null) {
                    listener.onDownloadResult(true, FilterDetailItemView.this.groupInfo.groupId );
                }

                if (progressTimer[0] != null) {
                    progressTimer[0].dispose();
                }

                progressBar.setProgress(100);
                startProgressFade();
            }

            @Override
            public void onDownloadFailed(FilterGroup groupInfo) {

                DebugLog2.logMessage("onFilterDownloadFailed:" + groupInfo.groupId);

                {
                    Analytics.logEvent("Filter_Download_Complete", "key", "Failed");
                }

                // A false flag here means the timeout has already reported failure and restored
                // the UI, so this late failure is only logged.
                if (!downloading) {
                    return;
                }
                downloadTextView.setText(R.string.download);
                rateButton.setVisibility(shouldShowDownloadButton(groupInfo)? View.VISIBLE : View.INVISIBLE);

                if (timeoutTask[0] != null) {
                    timeoutTask[0].dispose();
                }

                if (listener !=null) {
                    listener.onDownloadResult(false, FilterDetailItemView.this.groupInfo.groupId );
                }

                downloading = false;

                if (progressTimer[0] != null) {
                    progressTimer[0].dispose();
                }
                resetProgress();
                progressBar.setVisibility(View.INVISIBLE);


            }
        });
    }

    /**
     * Despite its name, this decides the rate button's visibility. It returns false once the group
     * is installed or when there is no group. It returns true when the group needs rating and
     * shouldShowRate returns false. Otherwise it returns whether the group is ad-locked.
     */
    public boolean shouldShowDownloadButton(FilterGroup groupInfo) {
        if (downloaded) {
            return false;
        }

        if (groupInfo == null) {
            return false;
        }

        if (groupInfo.needRate && !PreferenceHelper.RateMePrefs.shouldShowRate(getContext())) {
            return true;
        } else {
            return isAdLocked(groupInfo);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor already subscribed, so the first attach adds nothing. Only a re-attach
        // after onDetachedFromWindow disposed the subscription creates a new one.
        if (downloadTask == null || downloadTask.isDisposed()) {
            subscribeAppEvents();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulling the field as well lets onAttachedToWindow tell that it must subscribe again.
        if (downloadTask != null && !downloadTask.isDisposed()) {
            downloadTask.dispose();
            downloadTask = null;
        }
    }

    /**
     * The group must be non-null, because groupId is read straight away. When the group is already
     * installed, FilterManager's copy replaces the one passed in, so the list and count reflect
     * the installed filters.
     */
    public void setGroupInfo(FilterGroup groupInfo) {
        this.groupInfo = groupInfo;
        downloaded = FilterManager.getInstance().hasGroup(groupInfo.groupId);

        if (downloaded) {
            this.groupInfo = FilterManager.getInstance().findGroupById(groupInfo.groupId);
        }

        refreshList();
    }

    public void setListener(OnFilterActionListener listener) {
        this.listener = listener;
    }


    /**
     * onFilterClick fires on every tap of the download/use button, before the download starts or
     * the group is used. onDownloadResult fires once per startDownload that gets past its checks,
     * with the group id.
     */
    public interface OnFilterActionListener {
        void onFilterClick(int groupId, boolean isDownloaded);
        void onDownloadResult(boolean downloadSuccess, int groupID);
        void onFilterUsed(int groupId);
        void onProRequested();
        void onClose();
    }
}
