/*
 * Shows the fonts known to FontManager as a vertical list and turns a tap into a selected font for
 * the registered listener. A tap on a downloaded font reports it at once. Otherwise
 * handleFontClick either opens a reward-ad unlock dialog or a rate dialog, or starts a download
 * whose success reports the font. The adapter reads the shared fontList and each TextFontInfo's
 * isDownloading flag, which downloadFont toggles and follows with a full refresh. Rows switch
 * between a title, a preview with progress, and a preview with a lock, rate or download badge.
 * setSelectedId moves the highlight to a font by its resId and scrolls to it.
 */
package com.velritia.collage.ui.custom.text;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;

import com.velritia.collage.analytics.Analytics;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.settings.PreferenceHelper.RateMePrefs;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.ui.custom.text.helpr.FontManager;
import com.velritia.collage.ui.custom.text.helpr.TextFontDownloadManager;
import com.velritia.collage.ui.custom.text.helpr.TextFontInfo;
import com.velritia.collage.ui.main.RateDialogFragment;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字字体列表
 */
public class TextFontScrollView extends FrameLayout {

    private final String TAG = "TextFontScrollView";

    private RecyclerView recyclerView;
    private FontAdapter adapter;

    /**
     * Receives each font that becomes usable, either from a tap on a downloaded row or after a
     * download succeeds; with null, taps still open dialogs and download but report nothing.
     */
    private ItemClickedListener itemClickListener;

    /**
     * Filled once in initView from FontManager and not changed anywhere else in this class;
     * adapter positions and setSelectedId both index into it.
     */
    private List<TextFontInfo> fontList = new ArrayList<>();

    public TextFontScrollView(@NonNull Context context) {
        super(context);
        initView();
    }

    public TextFontScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TextFontScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public interface ItemClickedListener {
        void onFontSelected(TextFontInfo fontInfo);
    }

    /**
     * Checks run in a fixed order: a locked font opens the unlock dialog even if it also needs a
     * rating, and only a font that passes both checks is downloaded.
     */
    private void handleFontClick(TextFontInfo fontInfo) {
        if (isVipLocked(fontInfo)) {
            showAdLockDialog(fontInfo);
        } else if (needsRating(fontInfo)) {
            showVipDialog();
        } else {
            downloadFont(fontInfo);
        }


    }


    private void initView() {
        // Inflating with this as the root attaches the layout as a child, so the findViewById that
        // follows finds the list inside it.
        LayoutInflater.from(getContext()).inflate(R.layout.view_scroll_text_font, this);
        recyclerView = findViewById(R.id.recycler_view);


        adapter = new FontAdapter();

        // If FontManager returns null the list stays empty and the adapter shows no rows.
        if (FontManager.getInstance().getFonts() != null) {

            fontList.clear();
            fontList.addAll(FontManager.getInstance().getFonts());
        }


        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }


    private boolean needsRating(TextFontInfo fontInfo) {
        if (fontInfo == null) return false;
        // True only for fonts flagged needReviewing while RateMePrefs.shouldShowRate returns
        // false; null fonts never need it.
        return fontInfo.needReviewing && !RateMePrefs.shouldShowRate(getContext());
    }

    private boolean isVipLocked(TextFontInfo fontInfo) {
        if (fontInfo == null) return false;
        return fontInfo.isVipLocked();
    }


    private void showVipDialog() {
        // When the context is not a BaseActivity nothing is shown or recorded, and the tap is
        // dropped.
        if (getContext() instanceof BaseActivity) {
            RateDialogFragment.show(((BaseActivity) getContext()).getSupportFragmentManager());
            RateMePrefs.setRateMeShown(getContext());
        }
    }

    private void showAdLockDialog(TextFontInfo fontInfo) {
        if (getContext() instanceof BaseActivity) {
            // A non-null adLockDialog stops a second tap from stacking another dialog; the field
            // is cleared on cancel or when the reward ad opens, which lets a later tap open one
            // again.
            if (adLockDialog != null) return;
            adLockDialog = UnlockDialog.showInternal(((BaseActivity) getContext()).getSupportFragmentManager(), "adlock", true, fontInfo.icon, fontInfo.getIconBitmap(), new UnlockDialog.UnlockListener() {

                @Override
                public void onConfirm() {
                    // Confirming starts the ad flow but leaves the dialog open, so
                    // loadAndShowRewardAd can switch it to its waiting or no-ad state.
                    Analytics.logEvent("SHOW_REWARD_VIDEO_AD", "where", "HomeFontLib");
                    loadAndShowRewardAd(fontInfo);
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
    }


    private UnlockDialog adLockDialog;

    /**
     * The font is recorded with AdUnlockManager and downloaded only in onUserEarnedReward, so
     * closing the ad or a failure to show grants nothing. A non-BaseActivity context makes the
     * cast throw, which is caught and printed.
     */
    private void showRewardAd9(TextFontInfo fontInfo) {
        try {
            RewardAdManager.getInstance().showRewardAd((BaseActivity) getContext(), "Font", new RewardAdManager.RewardedAdActionListener() {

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
                    // The unlock dialog is dismissed as soon as the ad is on screen, and the field
                    // is cleared so later taps can open a new one.
                    if (adLockDialog != null) {
                        adLockDialog.dismiss();
                        adLockDialog = null;
                    }

                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    DebugLog2.logMessage("onUserEarnedReward = " + rewardItem.getType());
                    if (fontInfo != null) {
                        // Records the unlock by resId, then downloads through the same path as an
                        // unlocked tap.
                        AdUnlockManager.getInstance().addFontAdId(fontInfo.resId);
                        downloadFont(fontInfo);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * isDownloading is both a guard and a display flag: a second tap during a download returns
     * here, and the refreshes before and after switch the row between preview-with-progress and
     * its resting state. The listener is called only on success, with the info passed back by the
     * download manager.
     */
    private void downloadFont(TextFontInfo fontInfo) {
        // 正在下载中
        if (fontInfo.isDownloading) {
            return;
        }
        fontInfo.isDownloading = true;
        adapter.notifyDataSetChanged();

        TextFontDownloadManager.getInstance().downloadFont(fontInfo, new TextFontDownloadManager.DownloadListener() {
            // Progress values are ignored; the row's progress bar is only shown or hidden by
            // isDownloading.
            @Override
            public void onProgress(TextFontInfo downloadedInfo, float progress) {

            }

            @Override
            public void onDownloadSuccess(TextFontInfo downloadedInfo) {
                fontInfo.isDownloading = false;
                adapter.notifyDataSetChanged();
                if (itemClickListener != null) {
                    itemClickListener.onFontSelected(downloadedInfo);
                }
            }

            @Override
            public void onDownloadFailed(TextFontInfo downloadedInfo) {
                // On failure the flag is cleared so the row returns to its badge and another tap
                // can retry; the listener is not called.
                fontInfo.isDownloading = false;
                adapter.notifyDataSetChanged();

            }
        });
    }


    private void loadAndShowRewardAd(TextFontInfo fontInfo) {
        // An ad that is already available is shown right away; otherwise the dialog shows its
        // waiting state while one loads.
        if (RewardAdManager.getInstance().canShow()) {
            showRewardAd9(fontInfo);

        } else {
            if (adLockDialog != null) {
                adLockDialog.showWaitingVideo();
            }
            RewardAdManager.getInstance().loadRewardAd(new RewardAdManager.RewardedAdLoadListener() {

                @Override
                public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                    DebugLog2.logMessage("onRewardedAdFailedToLoad ");
                    // A null dialog here means it was cancelled or already dismissed while
                    // loading, so the result is dropped.
                    if (adLockDialog == null) return;
                    // When no ad loads, the dialog switches to its no-ad state and the font is
                    // still downloaded.
                    adLockDialog.showNoAd();
                    downloadFont(fontInfo);
                }

                @Override
                public void onRewardedAdLoaded() {
                    DebugLog2.logMessage("onRewardedAdLoaded ");
                    if (adLockDialog == null) return;
                    showRewardAd9(fontInfo);
                }
            });
        }

    }


    private class FontAdapter extends RecyclerView.Adapter<FontViewHolder> {

        /**
         * Index of the highlighted row, starting at 0; onItemClick and setSelectedId update it.
         */
        private int selectedPosition = 0; // 默认选中第一个字体

        @NonNull
        @Override
        public FontViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.view_item_text_font, parent, false);
            return new FontViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TextFontScrollView.FontViewHolder holder, int position) {
            TextFontInfo fontInfo = fontList.get(position);

            holder.title.setText(fontInfo.displayName);

            holder.title.setTextColor(getResources().getColor(selectedPosition == position ? R.color.font_item_select_color : R.color.font_item_color));

            // Three row states: downloaded shows the title in its own typeface, downloading shows
            // the preview with the progress bar, and anything else shows the preview with a badge.
            if (FontManager.getInstance().isFontDownloaded(fontInfo)) {
                Typeface typeface = FontManager.loadTypeface(getContext(), fontInfo);
                holder.title.setTypeface(typeface);
                //已下载的， 不展示View
                holder.onlineIcon.setVisibility(INVISIBLE);
                holder.previewImage.setVisibility(INVISIBLE);
                holder.title.setVisibility(VISIBLE);


                holder.downloadProgress.setVisibility(INVISIBLE);
            } else {
                if (fontInfo.isDownloading) {
                    holder.onlineIcon.setVisibility(INVISIBLE);
                    holder.title.setVisibility(INVISIBLE);
                    holder.previewImage.setVisibility(VISIBLE);

                    holder.downloadProgress.setVisibility(VISIBLE);
                    Glide.with(holder.previewImage).load(fontInfo.icon).into(holder.previewImage);
                } else {

                    //未下载的，展示View
                    Glide.with(holder.previewImage).load(fontInfo.icon).into(holder.previewImage);

                    // The badge checks lock, then rating, then download, in the same order
                    // handleFontClick uses, so the icon matches what a tap will do.
                    holder.onlineIcon.setImageResource(isVipLocked(fontInfo)
                            ? R.mipmap.gr_lock
                            : needsRating(fontInfo)
                            ? R.mipmap.gr_rate
                            : R.mipmap.gr_download);
                    holder.onlineIcon.setVisibility(VISIBLE);
                    holder.previewImage.setVisibility(VISIBLE);
                    holder.title.setVisibility(INVISIBLE);
                    holder.downloadProgress.setVisibility(INVISIBLE);
                }
            }


            // 点击事件
            holder.itemView.setOnClickListener((v) -> {
                // The lambda captures this binding's fontInfo and holder; since every refresh
                // rebinds the rows, the captured font matches the row's current content.
                onItemClick(fontInfo, holder, v);

            });
        }

        /**
         * The row is highlighted whether the tap reported a font, started a download or only
         * opened a dialog.
         */
        private void onItemClick(TextFontInfo fontInfo, FontViewHolder holder, View v) {

            //已下载则直接回调
            if (FontManager.getInstance().isFontDownloaded(fontInfo)) {
                if (itemClickListener != null) {
                    itemClickListener.onFontSelected(fontInfo);
                }

            } else {
                handleFontClick(fontInfo);
            }

            // 更新选中背景色
            int adapterPosition = holder.getAdapterPosition();
            notifyDataSetChanged();
            selectedPosition = adapterPosition;
        }

        @Override
        public int getItemCount() {
            return fontList.size();
        }
    }


    private class FontViewHolder extends RecyclerView.ViewHolder {

        /**
         * Child views are looked up once per holder, so binding does not search the row layout
         * again.
         */
        TextView title;
        View selectFlag;
        ImageView previewImage;
        ProgressBar downloadProgress;

        ImageView onlineIcon;

        public FontViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_text_font);
            selectFlag = itemView.findViewById(R.id.view_select_flag);
            previewImage = itemView.findViewById(R.id.iv_preview);
            onlineIcon = itemView.findViewById(R.id.iv_online);
            downloadProgress = itemView.findViewById(R.id.pb_download);
        }
    }


    public void setItemClickedListener(ItemClickedListener listener) {
        // Replaces any earlier listener.
        this.itemClickListener = listener;
    }


    /**
     * 刷新字体列表（主要在字体下载完成后刷新）
     */
    public void refresh() {
        // Only rebinds rows so download and lock state is redrawn; fontList is not reloaded from
        // FontManager.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * 指定字体选中
     */
    public void setSelectedId(int fontid) {
        // 遍历 fontList，找到匹配的 resId 并设置选中的 position
        for (int i = 0; i < fontList.size(); i++) {
            // Only the first font with a matching resId is selected; if none matches, selection
            // and scroll stay as they were.
            if (fontid == fontList.get(i).resId) {
                adapter.selectedPosition = i;
                adapter.notifyDataSetChanged();  // 刷新选中的字体
                recyclerView.scrollToPosition(i); // 滚动到选中的字体
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(i, 0); // 显示在顶部
                break;
            }
        }
    }

}
