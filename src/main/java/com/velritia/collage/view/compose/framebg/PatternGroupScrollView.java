/*
 * A horizontal strip of pattern groups. Each row shows the group icon, a badge (lock, rate or
 * download) chosen from the group's resource type and flags, and a spinner while the group
 * downloads. Tapping a group that is the mosaic entry, or that BackgroundGridsManager finds by
 * resId, reports it and its position to the listener. Any other group is gated: locked groups go
 * through an unlock dialog, then a rewarded ad, then a download; groups needing review open the
 * rating dialog; the rest download directly. The unlockDialog field links the dialog callbacks to
 * the ad callbacks, and clickIndex remembers the last tapped row so it can be refreshed later.
 */
package com.velritia.collage.view.compose.framebg;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velritia.collage.analytics.Analytics;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.artstyle.PatternDownloader;
import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.model.EResType;
import com.velritia.collage.model.PatternGroupInfo;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.ui.main.RateDialogFragment;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.view.StatusImageView;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

public class PatternGroupScrollView extends FrameLayout {
    private RecyclerView recyclerView;
    private GroupAdapter adapter;

    /**
     * Read by position in the adapter. indexOf on it is used to find a group's row again when a
     * download changes state.
     */
    List<PatternGroupInfo> groups = new ArrayList<>();

    /**
     * Non-null only while the unlock dialog is open. It is cleared when the user cancels or when
     * the ad opens, and ad-load callbacks do nothing once it is null.
     */
    private UnlockDialog unlockDialog;

    public PatternGroupScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_bg_scroll_view, this, true);

        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@androidx.annotation.NonNull Rect outRect, @androidx.annotation.NonNull View view, @androidx.annotation.NonNull RecyclerView parent, @androidx.annotation.NonNull RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount()-1) {
                    outRect.right = DensityUtil.dp2px(8);
                }
            }
        });

        adapter = new GroupAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * True only when the group is flagged needReviewing and shouldShowRate returns false; a null
     * group never needs rating.
     */
    private boolean needsRating(PatternGroupInfo group) {
        if (group == null) {
            return false;
        }
        return group.needReviewing && !PreferenceHelper.RateMePrefs.shouldShowRate(getContext());
    }
    /**
     * A null group counts as unlocked; otherwise the group's own isVipLocked decides.
     */
    private boolean isLocked(PatternGroupInfo group) {
        if (group == null) {
            return false;
        }

        return group.isVipLocked();
    }

    /**
     * Shows the rating dialog and records that it was shown. A context that is not a BaseActivity
     * has no fragment manager to use, so nothing happens.
     */
    private void showVipDialog() {
        if (getContext() instanceof BaseActivity) {
            RateDialogFragment.show((((BaseActivity) getContext()).getSupportFragmentManager()));
            PreferenceHelper.RateMePrefs.setRateMeShown(getContext());
        }
    }

    /**
     * Adapter position of the last tapped row, or -1 for none; refreshItem falls back to it for
     * negative indexes.
     */
    private int clickIndex = -1;

    /**
     * Any exception is printed and swallowed, so a failure here leaves the group untouched, with
     * no dialog and no download.
     */
    private void unlockByAd(PatternGroupInfo group) {
        try {
            Analytics.logEvent("SHOW_REWARD_VIDEO_AD", "where", "PatternGroupScrollView");

            showUnlockDialog(group);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirm starts the ad path and cancel clears the field. Without a BaseActivity no dialog can
     * be shown, so the group downloads immediately without an ad.
     */
    private void showUnlockDialog(PatternGroupInfo group) {
        if (getContext() instanceof BaseActivity) {
            unlockDialog = UnlockDialog.showSimple(((BaseActivity) getContext()).getSupportFragmentManager(), "unlockAd", group.previewUrl, null, new UnlockDialog.UnlockListener() {
                @Override
                public void onConfirm() {
                    loadRewardAd2(group);
                }

                @Override
                public void onCancel() {
                    unlockDialog = null;
                }
            });
        } else {
            downloadGroup(group);
        }
    }

    /**
     * Shows an ad that is already loaded; it returns silently when the context is not a
     * BaseActivity. Opening the ad dismisses the unlock dialog. Only the earned-reward callback
     * records the group's resId with AdUnlockManager and starts the download, so closing the ad
     * early or a failed show leaves the group locked.
     */
    private void showRewardAd13(PatternGroupInfo group) {
        try {
            if (!(getContext() instanceof BaseActivity)) {
                return;
            }
            RewardAdManager.getInstance().showRewardAd((BaseActivity)getContext(), "Pattern", new RewardAdManager.RewardedAdActionListener() {
                @Override
                public void onRewardedAdOpened() {
                    DebugLog2.logMessage("onRewardedAdOpened");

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

                    if (group != null) {
                        AdUnlockManager.getInstance().addPatternAdId(group.resId);
                        downloadGroup(group);
                    }
                }

                @Override
                public void onRewardedAdFailedToShow(AdError adError) {
                    DebugLog2.logMessage("onRewardedAdFailedToShow = ");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting isDownloading makes the row show its spinner and makes its click handler return
     * early; both outcomes reset the flag and refresh the row. If setData has replaced the list
     * since then, indexOf returns -1, and refreshItem redraws the last clicked row instead.
     */
    private void downloadGroup(PatternGroupInfo group) {
        group.isDownloading = true;
        refreshItem(groups.indexOf(group));

        PatternDownloader.getInstance().downloadGroup(group, new PatternDownloader.PatternDownloadListener() {

            @Override
            public void onProgress(float progress) {

            }

            @Override
            public void onSuccess3(PatternGroupInfo g) {
                group.isDownloading = false;

                refreshItem(groups.indexOf(group));
            }

            @Override
            public void onFailure3(PatternGroupInfo g) {
                DebugLog2.logMessage("onPatternDownloadFailed");

                // The failure toast is shown in addition to clearing the spinner.
                Toast.makeText(getContext(), R.string.download_failed, Toast.LENGTH_LONG).show();

                group.isDownloading = false;

                refreshItem(groups.indexOf(group));
            }
        });
    }

    /**
     * An ad that is already loaded is shown at once. Otherwise the dialog switches to its waiting
     * state while an ad loads.
     */
    private void loadRewardAd2(PatternGroupInfo group) {

        if (RewardAdManager.getInstance().canShow()) {
            showRewardAd13(group);
        } else {
            if (unlockDialog != null) {
                unlockDialog.showWaitingVideo();
            }

            RewardAdManager.getInstance().loadRewardAd(new RewardAdManager.RewardedAdLoadListener() {
                @Override
                public void onRewardedAdLoaded() {
                    DebugLog2.logMessage("onRewardedAdLoaded ");

                    // A null dialog means the user cancelled while the ad was loading, so the
                    // loaded ad is not shown.
                    if (unlockDialog == null) {
                        return;
                    }

                    showRewardAd13(group);
                }

                @Override
                public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                    DebugLog2.logMessage("onRewardedAdFailedToLoad = ");

                    if (unlockDialog == null) {
                        return;
                    }

                    // When no ad can be loaded, the group is downloaded anyway, so a missing ad
                    // never blocks the user.
                    unlockDialog.showNoAd();

                    downloadGroup(group);
                }
            });
        }
    }

    public interface GroupSelectListener {
        /**
         * iconPosition holds the row's on-screen x in [0] and its y relative to the list in [1].
         */
        void onGroupSelected(PatternGroupInfo group, int[] iconPosition);
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        private StatusImageView image;
        private ImageView lockIcon;
        private ProgressBar progressBar;

        public GroupViewHolder(View view) {
            super(view);

            image = view.findViewById(R.id.collage_bg_view);
            lockIcon = view.findViewById(R.id.iv_lock);
            progressBar = view.findViewById(R.id.pb_download);


            // Tint lists for the progress bar need API 21; older devices keep the default spinner
            // colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                int color = getResources().getColor(R.color.mid_blue);
                // Colours pair with states by index. ColorStateList uses the first matching entry,
                // so an enabled bar is tinted mid_blue, and otherwise the first empty state set,
                // which matches anything, gives 0.
                int[] colors = {color, 0, 0, 0, 0, 0};

                int[][] states = {
                        {android.R.attr.state_enabled}, // enabled
                        new int[]{}
                        ,
                        new int[]{}
                        ,
                        new int[]{}
                        ,
                        new int[]{}
                        ,
                        new int[]{}
                };

                progressBar.setIndeterminateTintMode(PorterDuff.Mode.SRC_ATOP);
                progressBar.setIndeterminateTintList(new ColorStateList(states, colors));
            }
        }
    }

    public class GroupAdapter extends RecyclerView.Adapter<GroupViewHolder> {
        GroupSelectListener listener;
        /**
         * -1 means none; the mosaic row compares against 0 instead of its own position.
         */
        int selectedPosition = -1; // -1:none

        @Override
        public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
            PatternGroupInfo group = groups.get(position);

            // NETWORK and ASSET groups get no badge. Other types show a lock when locked,
            // otherwise a rate badge when rating is needed, otherwise a download badge.
            if (group.getResType() == EResType.NETWORK || group.getResType() == EResType.ASSET) {
                holder.lockIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.lockIcon.setVisibility(View.VISIBLE);
                holder.lockIcon.setImageResource(isLocked(group) ? R.mipmap.gr_lock : (needsRating(group) ? R.mipmap.gr_rate : R.mipmap.gr_download));
            }

            if (group.isMosaic()) {
                // Clearing Glide first stops an earlier load on this recycled holder from
                // replacing the fixed image later.
                Glide.with(holder.image).clear(holder.image);
                holder.image.setImageResource(R.mipmap.btn_blur);
                // The mosaic row shows as selected whenever position 0 is selected, regardless of
                // where it actually sits.
                holder.image.setSelected(this.selectedPosition == 0);
                holder.lockIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.image.setSelected(this.selectedPosition == position);

                // An icon string containing "http", or an ONLINE type, is loaded by Glide. A local
                // bitmap is set directly, after clearing any pending Glide load for the same
                // reason as above.
                if (group.getIcon().contains("http") || group.getResType() == EResType.ONLINE) {
                    Glide.with(holder.image).load(group.getIcon()).into(holder.image);
                } else {
                    Glide.with(holder.image).clear(holder.image);
                    holder.image.setImageBitmap(group.getIconBitmap());
                }
            }

            holder.progressBar.setVisibility(group.isDownloading ? View.VISIBLE : View.INVISIBLE);

            holder.image.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(@NonNull View view) {
                    // This check uses the group captured at bind time; everything after it
                    // re-reads the group at the current adapter position.
                    if (group.isDownloading) {
                        return;
                    }

                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    clickIndex = position;

                    PatternGroupInfo clickedGroup = groups.get(position);
                    // The mosaic entry is used as is. Other groups are looked up by resId, and
                    // null sends the tap through the lock, rating or download branch.
                    PatternGroupInfo localGroup = clickedGroup.isMosaic() ? clickedGroup : BackgroundGridsManager.getInstance().findGroupById(clickedGroup.resId);
                    if (localGroup == null) {
                        if (isLocked(clickedGroup)) {
                            unlockByAd(clickedGroup);
                        } else if (needsRating(clickedGroup)) {
                            showVipDialog();
                        } else {
                            downloadGroup(clickedGroup);
                        }
                    } else {
                        // clickIndex is already updated even when there is no listener to notify.
                        if (listener == null) {
                            return;
                        }

                        int[] iconLocation = new int[2];
                        holder.itemView.getLocationOnScreen(iconLocation);

                        // x stays in screen coordinates, but y is replaced by the row's offset
                        // inside the RecyclerView; for example, screen (300, 1500) with getY() = 0
                        // becomes {300, 0}.
                        iconLocation[1] = (int) holder.itemView.getY();

                        listener.onGroupSelected(localGroup, iconLocation);
                    }
                }
            });
        }

        @NonNull
        @Override
        public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.view_holder_collage_bg, parent, false);
            GroupViewHolder holder = new GroupViewHolder(itemView);
            return holder;
        }

        public void setListener(GroupSelectListener l) {
            this.listener = l;
        }
        public void setSelectedPosition(int p) {
            // Does not redraw on its own; callers such as setPositionSelected and setSelectedId
            // notify the adapter afterwards.
            this.selectedPosition = p;
        }
        @Override
        public int getItemCount() {
            return groups == null ? 0 : groups.size();
        }
    }

    public int getClickIndex() {
        return this.clickIndex;
    }

    /**
     * Guards against being called before initView has created the adapter.
     */
    public void refresh() {
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
    }
    // A negative index refreshes the last clicked item
    public void refreshItem(int index) {
        // For example, when indexOf returns -1 after a list swap, the row at clickIndex is redrawn
        // instead.
        if (index < 0) {
            index = clickIndex;
        }

        adapter.notifyItemChanged(index);
    }
    public void setData(List<PatternGroupInfo> bgList) {
        this.groups = bgList;
        adapter.notifyDataSetChanged();
    }

    public void setItemClickListener(GroupSelectListener l) {
        adapter.setListener(l);
    }
    public void setPositionSelected(int p) {
        // No range check: an out-of-range value simply leaves no row selected (the mosaic row only
        // when the value is 0).
        adapter.setSelectedPosition(p);
        adapter.notifyDataSetChanged();
    }
    /**
     * The first group whose resId matches is selected and scrolled to the start edge. When nothing
     * matches, the previous selection is kept unchanged.
     */
    public void setSelectedId(int tid) {

        if (groups != null) {
            for (int i=0; i<groups.size(); i++) {
                if (groups.get(i).resId == tid) {
                    adapter.setSelectedPosition(i);
                    adapter.notifyDataSetChanged();

                    if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                        ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(i, 0);
                    } else {
                        recyclerView.scrollToPosition(i);
                    }

                    break;
                }
            }
        }
    }

    public void setViewHeight(int height) {
        // The view must already have layout params from its parent, since they are mutated in
        // place.
        getLayoutParams().height = height;

        requestLayout();
    }

    public void clearSelection() {
        // Resets both the tap memory and the highlighted row, so a later negative refreshItem
        // index no longer points at an old row.
        this.clickIndex = -1;
        this.adapter.setSelectedPosition(-1);
        adapter.notifyDataSetChanged();
    }

}
