/*
 * Shows a downloadable font catalogue in a RecyclerView. The list starts from FontManager's local
 * fonts and is replaced by a list parsed from the "json_font_config" remote config, which
 * swipe-to-refresh fetches again. Tapping a downloaded row passes the font to the host's
 * FontItemListener, or opens a photo selector if there is no listener. Tapping any other row goes
 * through onFontClicked: an ad-locked font opens an unlock dialog whose confirm leads through
 * showRewardAdOrLoad to a rewarded ad and then a download, a rate-locked font opens the rate
 * dialog, and other fonts download at once. The rewardDialog field is shared by these ad
 * callbacks, and a remove-ad purchase event on RxBus rebinds the rows.
 */
package com.velritia.collage.ui.main.filter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.ui.custom.text.helpr.FontManager;
import com.velritia.collage.ui.custom.text.helpr.TextFontDownloadManager;
import com.velritia.collage.ui.custom.text.helpr.TextFontInfo;
import com.velritia.collage.ui.main.RateDialogFragment;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collage.ui.tusdk.adjust.EditActionIds;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.common.StorageUtils;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collagemaker.R;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.List;

/**
 * Registers itself as the refresh listener in initViews, so a swipe gesture arrives in onRefresh
 * and refetches the remote font config.
 */
public class FontLibFragment extends SelectableBaseFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "FontLibFragment";

    /**
     * Implemented by the host context. When it is absent, tapping a downloaded font opens the
     * photo selector instead.
     */
    public interface FontItemListener {
        void onFontItemClick(TextFontInfo info, int pos);
    }

    /**
     * Set in onAttach only when the context implements FontItemListener, and cleared in onDetach.
     */
    private FontItemListener listener;


    private RecyclerView fontRecyclerView;

    private FrameLayout progressLayout;
    private ImageView previewImage;
    private ProgressBar downloadProgress;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Backs the adapter and is replaced as a whole by refreshFontList and parseFontConfig. While
     * it is null, getItemCount reports zero rows.
     */
    private List<TextFontInfo> fontList;

    private FontAdapter adapter;
    private int spanCount = 3;

    /**
     * Holds the RxBus subscription from observePurchaseEvents so that onDetach can dispose it.
     */
    private Disposable eventDisposable;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FontItemListener)
            listener = (FontItemListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Disposing stops event delivery after detach, because the consumer calls
        // notifyDataSetChanged on this fragment's adapter.
        if (eventDisposable != null && !eventDisposable.isDisposed()) {
            eventDisposable.dispose();
            eventDisposable = null;
        }
    }

    private void prepareState() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View root = LayoutInflater.from(getContext())
                .inflate(R.layout.fragment_font_lib, container, false);
        prepareState();

        // initViews must run before refreshFontList, which calls notifyDataSetChanged on the
        // adapter created there. fetchFontConfig also needs refreshLayout, which initViews
        // assigns.
        initViews(root);

        refreshFontList();

        fetchFontConfig();

        observePurchaseEvents();

        return root;
    }

    private void refreshFontList(){
        // The local font list is shown at once, so rows appear before the remote config arrives.
        fontList = FontManager.getInstance().getFonts();
        adapter.notifyDataSetChanged();
    }

    private void hideProgressWithFade() {
        // Create a fade-out animation
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(300);
        // The fade waits 1000 ms so the finished progress stays visible, then runs for 300 ms,
        // about 1.3 s after the call.
        fadeOut.setStartOffset(1000);
        // With fill-after off, the view snaps back to full opacity when the fade ends, so
        // onAnimationEnd hides it to keep it from reappearing.
        fadeOut.setFillAfter(false);

        // Set an animation listener to hide the progress layout after the animation ends
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (progressLayout != null) {
                    // Resets the overlay to hidden, opaque, zero progress and the placeholder
                    // image, so the next download starts from a clean state.
                    progressLayout.setVisibility(View.INVISIBLE);
                    progressLayout.setAlpha(1.0f);
                    downloadProgress.setProgress(0);
                    previewImage.setImageResource(R.mipmap.gr_sticker_holder);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // Start the animation
        progressLayout.startAnimation(fadeOut);
    }

    private void initViews(View rootView) {

        progressLayout = rootView.findViewById(R.id.ly_progress);

        previewImage = rootView.findViewById(R.id.iv_image);

        downloadProgress = rootView.findViewById(R.id.pb_download);

        // The download overlay stays hidden until downloadFont calls showProgress.
        progressLayout.setVisibility(View.INVISIBLE);

        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.mid_blue);
        refreshLayout.setOnRefreshListener(this);

        fontRecyclerView = rootView.findViewById(R.id.font_recycle_view);
        fontRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        fontRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            // Converts 5 dp to pixels once per decoration. At a density of 2 this gives 10 px of
            // space above every row.
            int offset = DensityUtil.dp2px(5.0f);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = offset;
            }

        });
        adapter = new FontAdapter();
        fontRecyclerView.setAdapter(adapter);
    }

    /**
     * high priority for AD, if need AD to unlock, no need to rate
     *
     * @return true if need rate
     */
    private boolean needsRateUnlock(TextFontInfo item) {
        if (item == null) {
            return false;
        }

        // True only when the font is flagged for reviewing and the rate-prompt check returns
        // false.
        return item.needReviewing && !PreferenceHelper.RateMePrefs.shouldShowRate(getContext());
    }

    private boolean isAdLocked(TextFontInfo item) {
        if (item == null) {
            return false;
        }

        // Ad locking is read straight from the font's VIP lock flag.
        return item.isVipLocked();

    }

    private void observePurchaseEvents() {
        // No scheduler is applied here, so the consumer runs wherever the bus delivers the event.
        eventDisposable = RxBus.getInstance().toObservable(AppEvent.class)
                .subscribe(new Consumer<AppEvent>() {
                    @Override
                    public void accept(AppEvent appEvent) throws Exception {

                        // A remove-ad purchase rebinds every row so lock labels and icons update.
                        // The event name is compared ignoring case.
                        if (appEvent != null && "APP_EVENT_PURCHASE_REMOVE_AD".equalsIgnoreCase(appEvent.name)) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    private void fetchFontConfig() {

        // The spinner is turned on before the fetch and turned off in the callback whether the
        // fetch succeeds or not.
        refreshLayout.setRefreshing(true);
        RemoteConfigManager.getInstance().fetchConfig("json_font_config",
                new Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
                    @Override
                    public Boolean apply(RemoteConfigManager.RemoteConfigResult remoteConfigResult) throws Exception {
                        refreshLayout.setRefreshing(false);
                        // On failure the current list stays on screen unchanged.
                        if (remoteConfigResult.success) {
                            // Replaces the adapter's list with the parsed config, then passes the
                            // same JSON string to FontManager.
                            parseFontConfig(remoteConfigResult.value);

                            FontManager.getInstance().parseRemoteFonts(remoteConfigResult.value);
                        }

                        return null;
                    }
                });
    }

    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    private void showVipDialog() {

        // Only shown when hosted by a BaseActivity. Showing it records that the rate prompt was
        // displayed.
        if (getContext() instanceof BaseActivity) {
            RateDialogFragment.show(((BaseActivity) getContext()).getSupportFragmentManager());
            PreferenceHelper.RateMePrefs.setRateMeShown(getContext());
        }
    }

    /**
     * Non-null while an unlock dialog is open. A second tap is ignored, and the field is cleared
     * on cancel or when the ad opens.
     */
    private UnlockDialog rewardDialog;

    private void showAdUnlockDialog(TextFontInfo font) {
        if (getContext() instanceof BaseActivity) {

            if (rewardDialog != null) {
                return;
            }

            // The dialog is tagged "adlock" and shows the font's icon URL and bitmap. Its
            // callbacks capture this font.
            rewardDialog = UnlockDialog.showInternal(((BaseActivity) getContext()).getSupportFragmentManager(),
                    "adlock", true, font.icon, font.getIconBitmap(), new UnlockDialog.UnlockListener() {

                        @Override
                        public void onConfirm() {
                            com.velritia.collage.analytics.Analytics.logEvent("SHOW_REWARD_VIDEO_AD", "where", "HomeFontLib");
                            // Logs the reward-ad request with its source before trying to show or
                            // load an ad.
                            showRewardAdOrLoad(font);
                        }

                        @Override
                        public void onCancel() {

                            if (rewardDialog != null) {
                                rewardDialog.dismiss();
                                rewardDialog = null;
                            }
                        }
                    });
        }
    }

    /**
     * Shows a rewarded ad for the font. When the ad opens, the unlock dialog is dismissed. When
     * the reward is earned, the font is recorded as ad-unlocked and downloaded. A failure to show
     * is only logged, and an exception from the cast or the show call is caught and printed.
     */
    private void showRewardAd10(TextFontInfo font) {
        try {
            RewardAdManager.getInstance().showRewardAd((BaseActivity)getContext(), "FontLib", new RewardAdManager.RewardedAdActionListener() {
                @Override
                public void onRewardedAdFailedToShow(final AdError adError) {
                    DebugLog2.logMessage("onRewardedAdFailedToShow = " );
                }

                @Override
                public void onRewardedAdOpened() {
                    DebugLog2.logMessage("onRewardedAdOpened");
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
                    if (font != null) {
                        // The unlock is recorded by resId before the download starts.
                        AdUnlockManager.getInstance().addFontAdId(font.resId);
                        downloadFont(font);
                    }
                }

            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    private void downloadFont(TextFontInfo font) {
        // Ad and download callbacks can arrive after the fragment has left its activity.
        // Glide.with(this) and the overlay views need it attached.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // The isDownloading flag on the shared font object blocks a second download from repeated
        // taps. It is set before the request and cleared on both success and failure.
        if(font.isDownloading){
            return;
        }

        font.isDownloading = true;

        showProgress();

        // SIZE_ORIGINAL loads the icon at its source size instead of the view's size.
        RequestOptions options = new RequestOptions().override(Target.SIZE_ORIGINAL);
        Glide.with(this).load(font.icon).
                transition(DrawableTransitionOptions.withCrossFade()).apply(options).into(previewImage);

        TextFontDownloadManager.getInstance().downloadFont(font, new TextFontDownloadManager.DownloadListener() {
            @Override
            public void onDownloadSuccess(TextFontInfo item) {
                font.isDownloading = false;
                // Rebinding lets a successful row switch to the "use" layout once FontManager
                // reports the font as downloaded.
                adapter.notifyDataSetChanged();
                hideProgressWithFade();
            }

            @Override
            public void onProgress(TextFontInfo item, float process) {
                // Scales the fraction by 100 and truncates it, so 0.426 becomes 42.
                downloadProgress.setProgress((int)(process * 100));

            }

            @Override
            public void onDownloadFailed(TextFontInfo item) {
                font.isDownloading = false;
                adapter.notifyDataSetChanged();
                hideProgressWithFade();
            }
        });
    }

    private void openPhotoSelector(TextFontInfo info){
        // Starts the photo selector with the FONT action and the font's resId.
        NewSinglePhotoSelectorActivity.startWithFunction(getActivity(), EditActionIds.FONT, info.resId);
    }

    private void showRewardAdOrLoad(TextFontInfo font) {
        // Shows an ad at once when one is ready. Otherwise the dialog shows its waiting state
        // while an ad loads.
        if (RewardAdManager.getInstance().canShow()) {
            showRewardAd10(font);
        } else {
            if (rewardDialog != null) {
                rewardDialog.showWaitingVideo();
            }
            RewardAdManager.getInstance().loadRewardAd(new RewardAdManager.RewardedAdLoadListener() {


                @Override
                public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                    DebugLog2.logMessage("onRewardedAdFailedToLoad");

                    // If the dialog was cancelled during the load, nothing happens. Otherwise the
                    // dialog shows its no-ad state and the font downloads without being recorded
                    // as ad-unlocked.
                    if(rewardDialog == null) return;
                    rewardDialog.showNoAd();

                    downloadFont(font);
                }

                @Override
                public void onRewardedAdLoaded() {
                    DebugLog2.logMessage("onRewardedAdLoaded ");
                    // The ad is shown only if the unlock dialog is still open.
                    if(rewardDialog == null) return;

                    showRewardAd10(font);
                }
            });
        }
    }

    private void onFontClicked(TextFontInfo item) {
        // The ad lock is checked before the rate lock, so a font with both flags always goes to
        // the ad dialog.
        if (isAdLocked(item)) {
            showAdUnlockDialog(item);
            return;
        }

        if (needsRateUnlock(item)) {
            showVipDialog();
            return;
        }

        downloadFont(item);
    }

    @Override
    public void onRefresh() {

        fetchFontConfig();
    }

    private class FontAdapter extends RecyclerView.Adapter<FontViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull FontViewHolder holder, int position) {
            TextFontInfo font = fontList.get(position);
            // Whether the font is downloaded decides both the row layout and, through the click
            // listener below, what a tap does.
            boolean downloaded = FontManager.getInstance().isFontDownloaded(font);
            if (downloaded) {
                holder.icon.setVisibility(View.INVISIBLE);
                holder.fontNameText.setVisibility(View.VISIBLE);
                holder.fontNameText.setText(font.displayName);
                // A downloaded row previews the font's name in its own typeface in place of the
                // icon.
                holder.fontNameText.setTypeface(FontManager.loadTypeface(getContext(), font));

                holder.downloadButton.setBackgroundResource(R.drawable.filter_use_bg);
                holder.downloadText.setText(R.string.use);
                holder.downloadText.setTextColor(getResources().getColor(R.color.black_22));
                // Clears any video icon left over from a recycled, locked row.
                holder.downloadText.setCompoundDrawables(null, null, null, null);
            } else {

                RequestOptions options = new RequestOptions().override(Target.SIZE_ORIGINAL);
                // A row that is not downloaded shows the remote icon preview instead of the name.
                Glide.with(holder.icon).load(font.icon)
                        .apply(options).
                        transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.icon);

                holder.icon.setVisibility(View.VISIBLE);
                holder.fontNameText.setVisibility((View.INVISIBLE));

                holder.downloadButton.setBackgroundResource(R.drawable.gr_filter_download_bg);
                // Picks the label in priority order: ad unlock, then rate to unlock, then
                // download.
                holder.downloadText.setText(isAdLocked(font) ? R.string.unlock_ad : needsRateUnlock(font) ? R.string.rate_to_unlock : R.string.download);
                holder.downloadText.setTextColor(getResources().getColor(R.color.white));
                Drawable drawable = getResources().getDrawable(R.mipmap.gr_ad_video_w);
                // setCompoundDrawables draws nothing unless bounds are set, here a 16 dp square.
                drawable.setBounds(0,0,DensityUtil.dp2px(16.0f),DensityUtil.dp2px(16.0f));
                // The video icon appears only on ad-locked rows.
                holder.downloadText.setCompoundDrawables(isAdLocked(font) ? drawable : null, null, null, null);
            }

            // A size of zero hides the label, but its text is still set.
            holder.fileSizeText.setVisibility(font.size != 0 ? View.VISIBLE : View.INVISIBLE);
            holder.fileSizeText.setText(StorageUtils.formatSize(font.size));

            // A new listener is attached on every bind and keeps the downloaded flag from that
            // bind. The position is read when the click happens.
            holder.itemView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    if (downloaded) {
                        if (listener != null) {
                            listener.onFontItemClick(font, holder.getAdapterPosition());
                        } else {
                            openPhotoSelector(font);
                        }
                    } else {
                        onFontClicked(font);
                    }
                }
            });
        }

        @NonNull
        @Override
        public FontViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FontViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.holder_view_font_item, parent, false));
        }

        @Override
        public int getItemCount() {
            // Reports zero rows until a list has been assigned.
            return fontList != null ? fontList.size() : 0;
        }

    }

    private class FontViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private FrameLayout downloadButton;
        private TextView downloadText;
        private TextView fileSizeText;
        private TextView fontNameText;

        public FontViewHolder(View p) {
            super(p);

            icon = p.findViewById(R.id.iv_icon);
            downloadButton = p.findViewById(R.id.btn_download);
            downloadText = p.findViewById(R.id.tv_download);
            fontNameText = p.findViewById(R.id.tv_text_font);
            fileSizeText = p.findViewById(R.id.tv_font_file_size);
        }
    }


    /**
     * Turns off the refresh spinner, then parses the config as a JSON array of TextFontInfo. An
     * empty string returns early, and a parse exception is printed, leaving the list as it was.
     */
    public void parseFontConfig(String config) {

        refreshLayout.setRefreshing(false);
        try {
            if (TextUtils.isEmpty(config)) {
                return;
            }

            fontList = new Gson().fromJson(config,
                    new TypeToken<List<TextFontInfo>>() {
                    }.getType()
            );

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
