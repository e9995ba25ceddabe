/*
 * Shows a horizontal strip of art styles and routes each tap: a free style is passed straight to
 * the host, a style needing a rating opens the rate prompt, and a VIP style must be unlocked with
 * a rewarded ad. The host fills the strip with setArtStyleInfos and listens through
 * OnStyleClickListener, while the adapter binds icons, lock or rate flags and the selected state
 * from the shared styleInfos list. A VIP tap opens an UnlockDialog whose UnlockCallback either
 * shows a ready ad through showRewardAd6 or loads one through RewardLoadCallback. The unlockDialog
 * field is shared with those helpers, which read it to tell whether the unlock flow is still live
 * and clear it when the flow ends.
 */
package com.velritia.collage.ui.artlab.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.analytics.Analytics;
import com.bumptech.glide.Glide;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.artstyle.ArtStyleConfig;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.model.ArtStyleInfo;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.ui.main.RateDialogFragment;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collagemaker.R;

import java.util.ArrayList;

public class ArtStyleInfoScrollView  extends FrameLayout {
    private final String TAG = "ArtStyleInfoScrollView";
    /**
     * Package-private so RewardLoadCallback can notify the host after a fallback unlock; it stays
     * null until setItemClickListener runs, and every caller checks for null first.
     */
    OnStyleClickListener itemClickListener;
    /**
     * setArtStyleInfos copies entries into this list instead of keeping the caller's list, but
     * getStyleInfos hands out this same list, so changes made through it appear only after
     * notifyAdapter.
     */
    private ArrayList<ArtStyleInfo> styleInfos = new ArrayList<>();

    /**
     * Non-null only while an unlock dialog is open for this view; showUnlockDialog uses it to
     * avoid a second dialog, and the callbacks set it back to null on cancel, on ad open, or after
     * the interstitial fallback.
     */
    UnlockDialog unlockDialog;
    private RecyclerView recyclerView;
    private StyleAdapter adapter;

    /**
     * Linear search by resource id; when nothing matches or the list is empty it returns 0, so
     * scrolling falls back to the first item.
     */
    private int indexOfResId(int resId){
        for(int i = 0;i < styleInfos.size(); i++){
            if(resId == styleInfos.get(i).resId){
                return i;
            }
        }

        return 0;
    }
    public ArtStyleInfoScrollView(Context context) {
        super(context);
        initView();
    }

    public ArtStyleInfoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ArtStyleInfoScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initExtras() {

    }

    /**
     * The layout must be inflated into this view before findViewById, or the lookup would return
     * null; the adapter is created here so notifyAdapter and setItemSelectedById have one to act
     * on once the constructor ends.
     */
    private void initView() {
        inflate(getContext(), R.layout.view_folder_filter_scroll, this);

        initExtras();

        adapter = new StyleAdapter();

        recyclerView = findViewById(R.id.folder_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);

    }

    /**
     * The dialog needs a fragment manager, so nothing is shown, and nothing is recorded in
     * preferences, unless the view sits in a BaseActivity.
     */
    private void showRateDialog() {
        if (getContext() instanceof BaseActivity) {
            RateDialogFragment.show(((BaseActivity) getContext()).getSupportFragmentManager());
            PreferenceHelper.RateMePrefs.setRateMeShown(getContext());
        }

    }

    /**
     * Exceptions from logging or from opening the dialog are caught and printed, so a failure here
     * does not escape the click handler.
     */
    private void requestUnlock(ArtStyleInfo artStyleInfo) {
        try {
            Analytics.logEvent("SHOW_REWARD_VIDEO_AD", "where", "ArtStyleScrollView");
            showUnlockDialog(artStyleInfo);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private because UnlockCallback and RewardLoadCallback call it; outside a
     * BaseActivity it returns without showing anything.
     */
    final void showRewardAd6(ArtStyleInfo style) {
        try {
            if (!(getContext() instanceof BaseActivity)) {
                return;
            }
            RewardAdManager.getInstance().showRewardAd((BaseActivity) getContext(), "Art", new RewardAdManager.RewardedAdActionListener() {
                @Override
                public void onRewardedAdOpened() {
                    DebugLog2.logMessage("onRewardedAdOpened");

                    // Closing the dialog and clearing the field once the ad opens lets a later VIP
                    // tap open a fresh dialog instead of being blocked by the guard in
                    // showUnlockDialog.
                    if (unlockDialog != null) {
                        unlockDialog.dismiss();
                        unlockDialog = null;
                    }
                }

                @Override
                public void onRewardedAdClosed() {
                    DebugLog2.logMessage("onRewardedAdClosed");
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    DebugLog2.logMessage("onUserEarnedReward = " + rewardItem.getType());
                    // The unlock is recorded with AdUnlockManager under the style's resId before
                    // the host is told, so the style is already marked unlocked when the host
                    // handles the selection.
                    if (style != null) {
                        AdUnlockManager.getInstance().addArtStyleAdId(style.resId);

                        if (itemClickListener != null) {
                            itemClickListener.onStyleSelected(style);
                        }
                    }
                }

                @Override
                public void onRewardedAdFailedToShow(AdError adError) {
                    DebugLog2.logMessage("onRewardedAdFailedToShow = " + adError.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUnlockDialog(ArtStyleInfo artStyleInfo) {
        // While a dialog is open, further VIP taps are ignored, even taps on a different style.
        if (unlockDialog == null) {
            if (!(getContext() instanceof BaseActivity)) {
                return;
            }

            unlockDialog = UnlockDialog.showSimple(((BaseActivity) getContext()).getSupportFragmentManager(),
                    "unlockAd",
                    artStyleInfo.getIcon(),
                    artStyleInfo.getIconBitmap(),
                    new UnlockCallback(this, artStyleInfo));
        }
    }

    public ArrayList<ArtStyleInfo> getStyleInfos() {
        return styleInfos;
    }

    public void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void notifyAdapterIfReady() {
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Negative indexes are clamped to 0; indexes past the end are passed on unchanged.
     */
    public void refreshItem(int index) {
        if (index < 0) {
            index = 0;
        }
        adapter.notifyItemChanged(index);
    }

    public void scrollToStyle(int resId) {
        // Ids of 0 or less are ignored; an unknown id scrolls to index 0.
        if (recyclerView != null && resId > 0) {
            int index = indexOfResId(resId);
            recyclerView.scrollToPosition(index);
            LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
            // With offset 0 the item lines up with the start edge; for example, a resId found at
            // index 5 puts item 5 first in view rather than merely somewhere on screen.
            layoutManager.scrollToPositionWithOffset(index,0);
        }
    }

    public void setArtStyleInfos(ArrayList<ArtStyleInfo> artStyleInfos) {
        this.styleInfos.clear();
        // A null argument leaves the strip empty.
        if (artStyleInfos != null) {
            this.styleInfos.addAll(artStyleInfos);
        }

        notifyAdapter();
    }

    public void setItemClickListener(OnStyleClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemSelectedById(int selectedResId) {
        if (adapter != null) {
            // A full rebind is used because the previously selected item also has to lose its
            // highlight.
            adapter.selectedResId = selectedResId;
            adapter.notifyDataSetChanged();
        }
    }

    private class StyleViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        ImageView flagView;
        ProgressBar downloadProgress;

        public StyleViewHolder(View view) {
            super(view);

            iconView = view.findViewById(R.id.icon_view);
            flagView = view.findViewById(R.id.iv_flag);
            downloadProgress = view.findViewById(R.id.pb_download);
        }
    }

    private class StyleAdapter extends RecyclerView.Adapter<StyleViewHolder> {
        /**
         * Defaults to 0 until setItemSelectedById is called.
         */
        int selectedResId;

        /**
         * Example: a style that is not downloaded, has needReviewing set and gets false from
         * shouldShowRate returns true; the same style with shouldShowRate true falls through and
         * returns true only if it is VIP.
         */
        private boolean shouldShowFlag(ArtStyleInfo styleInfo, boolean isExist) {
            if (isExist) {
                return false;
            }

            if (styleInfo == null) {
                return false;
            }
            // need to rate unlock
            if (styleInfo.needReviewing && !PreferenceHelper.RateMePrefs.shouldShowRate(getContext())) {
                return true;
            }

            return  isVipStyle(styleInfo);
        }

        private boolean isVipStyle(ArtStyleInfo styleInfo) {
            return styleInfo.isVip();
        }

        @Override
        public void onBindViewHolder(@NonNull StyleViewHolder holder, int position) {
            ArtStyleInfo style = styleInfos.get(position);
            // Computed once per bind and captured by the click listener below, so the logged value
            // reflects the state at bind time, not at tap time.
            boolean isExist = ArtStyleConfig.getInstance().isDownloaded(style);

            Glide.with(holder.iconView)
                    .load(style.icon)
                    .into(holder.iconView);

            if (isExist) {
                holder.flagView.setVisibility(View.INVISIBLE);
            } else {
                if (shouldShowFlag(style, isExist)) {
                    holder.flagView.setVisibility(VISIBLE);
                    // A style that both needs reviewing and is VIP shows the lock icon, because
                    // the VIP check comes first here.
                    if (isVipStyle(style)) {
                        holder.flagView.setImageResource(R.mipmap.gr_lock);
                    } else {
                        holder.flagView.setImageResource(R.mipmap.gr_rate);
                    }

                } else {
                    holder.flagView.setVisibility(View.INVISIBLE);
                }

            }

            // style selected
            holder.iconView.setSelected(style.resId == selectedResId);

            // A new listener is set on every bind because holders are reused across positions.
            // Routing uses needRate and isVip rather than the flag shown, checking the rating case
            // before the VIP case.
            holder.iconView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    DebugLog2.logMessage("onArtItemClicked isexist = " + isExist);

                    if (style.needRate()) {
                        showRateDialog();
                    } else if (style.isVip()) {
                        requestUnlock(style);
                    } else {
                        if (itemClickListener != null) {
                            itemClickListener.onStyleSelected(style);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            if (styleInfos != null) {
                return styleInfos.size();
            }

            return 0;
        }

        @NonNull
        @Override
        public StyleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passing the parent with attachToRoot false gives the item layout params from the
            // RecyclerView while letting the RecyclerView attach it itself.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.art_style_item_view,
                    parent, false);
            return new StyleViewHolder(view);
        }
    }

    /**
     * Fired for a free style tap, after a reward is earned, and after the interstitial fallback in
     * RewardLoadCallback.
     */
    public interface OnStyleClickListener {
        void onStyleSelected(ArtStyleInfo artStyleInfo);
    }
}
