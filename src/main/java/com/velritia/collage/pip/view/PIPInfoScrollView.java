/*
 * Shows the picture-in-picture resources as a horizontal row of icons, marks one as selected and
 * reports taps to an ItemClickListener. On construction the row is filled from PipResourceManager
 * before the layout and adapter exist, and setInfos can later replace its contents. A tap on an
 * unlocked item goes straight to the listener, while a VIP-locked item opens an UnlockDialog whose
 * confirm button shows or loads a rewarded ad through RewardAdManager. When the reward is earned,
 * or when no ad loads while the dialog is still open, the resource id is recorded with
 * AdUnlockManager, the listener is called and the item becomes selected.
 */
package com.velritia.collage.pip.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.analytics.Analytics;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.App;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.model.EResType;
import com.velritia.collage.model.PIPResInfo;
import com.velritia.collage.pip.PipResourceManager;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.ui.custom.filter.view.FilterItemView;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collagemaker.R;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class PIPInfoScrollView extends FrameLayout {
    private final String TAG = "PIPInfoScrollView";
    private RecyclerView recyclerView;
    private InfoAdapter adapter;

    /**
     * Parallel lists: index i of holderInfos is built from index i of pipInfos in setInfos, and
     * the adapter reads both by the same position, so they must only change together.
     */
    private ArrayList<PIPResInfo> pipInfos = new ArrayList<>();
    private ArrayList<ResInfoHolder> holderInfos = new ArrayList<>();
    private ItemClickListener itemClickListener;
    /**
     * The open unlock dialog, or null when none is showing; it keeps a second dialog from opening,
     * and the ad callbacks check it to learn whether the user has cancelled.
     */
    private UnlockDialog adLockDialog;


    /**
     * Linear search by resId that returns 0 when nothing matches or the list is empty, so a
     * missing id falls back to the first position rather than -1.
     */
    private int indexOfResId(int resId) {
        for (int i = 0; i < pipInfos.size(); i++) {
            if (resId == pipInfos.get(i).resId) {
                return i;
            }
        }
        return 0;
    }

    public interface ItemClickListener {
        void onItemClick(PIPResInfo info, int pos);
    }

    public PIPInfoScrollView(@NonNull Context context) {
        super(context);
        initView();
    }

    public PIPInfoScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PIPInfoScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Runs while adapter and recyclerView are still null, so setInfos only fills the lists
        // here and skips its selection, notify and scroll steps; the first row is still marked
        // through the position-0 rule in onBindViewHolder.
        loadInfos();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_pip_scroll_view, this, true);
        recyclerView = findViewById(R.id.recycle_view);
        adapter = new InfoAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        // Adds 5dp to the left and right of every item, so two neighbours sit 10dp apart and the
        // first and last items are inset 5dp from the edges.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            final int spacing = DensityUtil.dp2px(getContext(), 5.0f);
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.set(spacing, 0, spacing, 0);
            }
        });


    }

    private boolean isVipLocked(PIPResInfo info) {
        return info.isVipLocked();
    }

    private void loadInfos() {
        // Any exception from the resource manager is printed and swallowed; setInfos is then never
        // reached and the row shows no items.
        try {
            List<PIPResInfo> infos = PipResourceManager.getInstance().getInfos();

            setInfos(infos);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAdLockDialog(final PIPResInfo info, final int pos) {
        // The dialog needs the activity's fragment manager, so nothing happens unless the context
        // is a BaseActivity; nothing happens either while a dialog is already open.
        if(getContext() instanceof BaseActivity) {
            if (adLockDialog != null) return;
            adLockDialog = UnlockDialog.showInternal(((BaseActivity) getContext()).getSupportFragmentManager(), "adlock", false, info.icon, info.getIconBitmap(), new UnlockDialog.UnlockListener() {
                @Override
                public void onConfirm() {
                    Analytics.logEvent("SHOW_REWARD_VIDEO_AD", "where", "PIPInfoScrollView");
                    loadAndShowRewardAd(info, pos);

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

    /**
     * Shows an already loaded rewarded ad; any exception, including a ClassCastException when the
     * context is not a BaseActivity, is printed and ignored.
     */
    private void showRewardAd2(final PIPResInfo info, final int pos) {
        try {
            RewardAdManager.getInstance().showRewardAd((BaseActivity) getContext(), "PIP", new RewardAdManager.RewardedAdActionListener() {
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
                    if (adLockDialog != null) {
                        adLockDialog.dismiss();
                        adLockDialog = null;
                    }
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Handle the reward.
                    DebugLog2.logMessage("onUserEarnedReward = " + rewardItem.getType());

                    if(info != null) {
                        AdUnlockManager.getInstance().addPipResAdId(info.resId);
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(info, pos);
                        }
                        if (adapter != null) {
                            adapter.selectedId = info.resId;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the ad at once if one is ready; otherwise puts the dialog into its waiting state and
     * requests an ad, continuing in the load callbacks.
     */
    private void loadAndShowRewardAd(final PIPResInfo info, final int pos) {
        if(RewardAdManager.getInstance().canShow()) {
            showRewardAd2(info, pos);
        } else {
            if (adLockDialog != null) {
                adLockDialog.showWaitingVideo();
            }

            RewardAdManager.getInstance().loadRewardAd(new RewardAdManager.RewardedAdLoadListener() {
                @Override
                public void onRewardedAdFailedToLoad(LoadAdError adError) {
                    DebugLog2.logMessage("onRewardedAdFailedToLoad");
                    if (adLockDialog == null) return;

                    adLockDialog.showNoAd();

                    // No ad available: unlock the item anyway.
                    AdUnlockManager.getInstance().addPipResAdId(info.resId);
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(info, pos);
                    }
                    if (adapter != null) {
                        adapter.selectedId = info.resId;
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onRewardedAdLoaded() {
                    DebugLog2.logMessage("onRewardedAdLoaded ");
                    if (adLockDialog == null) return;

                    showRewardAd2(info, pos);

                }
            });
        }
    }


    /**
     * Holds the views of one row; the lock image is set once here because every row uses the same
     * lock icon and only its visibility changes per binding.
     */
    private class InfoViewHolder extends RecyclerView.ViewHolder {

        ImageView iconImage;
        ImageView selectedImage;
        ImageView downloadImage;
        TextView nameText;
        public InfoViewHolder(View itemView) {
            super(itemView);
            iconImage = itemView.findViewById(R.id.iv_icon_image);
            iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            selectedImage = itemView.findViewById(R.id.iv_selected);
            downloadImage = itemView.findViewById(R.id.iv_download);
            downloadImage.setImageResource(R.mipmap.gr_lock);
            nameText = itemView.findViewById(R.id.tv_name);
        }

        /**
         * Uses the given bitmap when non-null, otherwise loads the icon path from assets through
         * BitmapUtils, and clears the image when the path is null or empty.
         */
        public void bindIcon(ResInfoHolder itemHolderInfo, @Nullable Bitmap bmp) {
            if(bmp != null) {
                iconImage.setImageBitmap(bmp);
            } else {
                if(itemHolderInfo.getIcon() != null && !itemHolderInfo.getIcon().isEmpty()) {
                    Bitmap bitmap = BitmapUtils.loadAssetBitmap(itemHolderInfo.getIcon());
                    iconImage.setImageBitmap(bitmap);
                } else {
                    iconImage.setImageBitmap(null);
                }
            }
        }
    }

    private class InfoAdapter extends RecyclerView.Adapter<InfoViewHolder> {
        /**
         * resId of the selected item; 0 means nothing chosen yet, which onBindViewHolder treats as
         * selecting position 0.
         */
        int selectedId = 0;
        Handler handler = new Handler();

        @NonNull
        @Override
        public InfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View iv = LayoutInflater.from(getContext()).inflate(R.layout.view_item_pip_info, parent, false);
            InfoViewHolder holder = new InfoViewHolder(iv);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull InfoViewHolder holder, int position) {
            final ResInfoHolder holderInfo = holderInfos.get(position);
            final PIPResInfo info = pipInfos.get(position);
            Bitmap iconBitmap = info.getIconBitmap();

            // Example: with selectedId 0 only the row at position 0 shows the mark; after a tap
            // sets selectedId to 12, only the row whose resId is 12 shows it.
            holder.selectedImage.setVisibility((selectedId == holderInfo.resId) || (position == 0 && selectedId == 0)? VISIBLE : INVISIBLE);
            holder.iconImage.setImageBitmap(iconBitmap);
            // The lock mark follows the current VIP state of the PIPResInfo, so an unlocked item
            // loses it on the next rebind.
            holder.downloadImage.setVisibility(isVipLocked(info) ? VISIBLE : INVISIBLE);
            holder.iconImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection moves to the tapped item before the lock check, so a locked item
                    // is already marked selected while its unlock dialog is open.
                    selectedId = holderInfo.resId;
                    if(v instanceof FilterItemView) {
                        ((FilterItemView)v).showSelected();
                    }
                    if(isVipLocked(info)) {
                        showAdLockDialog(info, position);
                    } else {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(info, position);
                        }
                    }

                    // Rebinds every row so the old selection mark clears and the new one appears.
                    notifyDataSetChanged();
                }
            });

        }

        @Override
        public int getItemCount() {
            return holderInfos != null ? holderInfos.size() : 0;
        }
    }

    /**
     * Rebinds all rows so the lock marks, icons and selection reflect the current state of the
     * PIPResInfo objects.
     */
    public void refresh() {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces both lists, with null giving an empty row, then rebinds and scrolls back to the
     * start.
     */
    public void setInfos(@Nullable List<PIPResInfo> infos) {
        pipInfos.clear();
        holderInfos.clear();

        if (infos != null) {
            pipInfos.addAll(infos);

            int count = infos.size();
            ResInfoHolder holder;
            for (int i = 0; i < count; i++) {
                PIPResInfo info = infos.get(i);
                holder = new ResInfoHolder(
                        info.resId,
                        info.getName(),
                        info.getIcon(),
                        info.getResType() == EResType.NETWORK);

                // When nothing is selected yet, the first item's resId becomes the selection; this
                // only happens once the adapter exists.
                if(adapter != null && i == 0 && adapter.selectedId == 0) {
                    adapter.selectedId = info.resId;
                }

                holderInfos.add(holder);
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if(recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setSelectInfoId(int id) {
        // An id missing from the list gives index 0; since selectedId is then a nonzero id that no
        // row carries, no row is marked.
        int index = indexOfResId(id);
        if(adapter != null) {
            adapter.selectedId = id;
            adapter.notifyDataSetChanged();
        }
        // Example: for id 7 at index 3 the row scrolls so item 3 sits at the left edge; an id of 0
        // or less leaves the scroll position unchanged, and 0 marks position 0.
        if(recyclerView != null && id > 0) {
            recyclerView.scrollToPosition(index);
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(index, 0);
        }
    }

    /**
     * Per-item display data copied from a PIPResInfo in setInfos; network is true when the
     * resource type is EResType.NETWORK.
     */
    private class ResInfoHolder {
        private int resId;
        private String name;
        private String icon;
        private boolean network = false;

        public ResInfoHolder(int resId, String name, String icon, boolean isNetworkRes) {
            this.resId = resId;
            this.icon = icon;
            this.network = isNetworkRes;
            this.name = name;
        }


        public String getIcon() {
            return icon;
        }

        public boolean isNetwork() {
            return network;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNetwork(boolean network) {
            this.network = network;
        }
    }
}
