/*
 * Shows a sticker picker with up to three tabs, each listing the sticker categories of one sticker
 * type in a four-column sectioned grid. The type list is supplied through setStickerTypes before
 * the views are set up. A tab click refills the one shared category list in place and refreshes
 * the adapter. Picking a sticker forwards it to the registered listener and then leaves the
 * fragment. A reward-ad unlock flow records the category's group id with AdUnlockManager and then
 * downloads that category, refreshing the grid when the download finishes.
 */
package com.velritia.collage.stickers.activity;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.truizlop.sectionedrecyclerview.SectionedSpanSizeLookup;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.velritia.collage.analytics.Analytics;
import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.download.StickerDownloadManager;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.stickers.info.StickerTypeInfo;
import com.velritia.collage.stickers.view.StickerSectionAdapter;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.BaseEditFragment;
import com.velritia.collage.ui.common.UnlockDialogFragment;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

public class CustomStickerChooseFragment extends BaseEditFragment implements StickerSectionAdapter.OnStickerClickListener{

    /**
     * Starts empty rather than null, so the size checks in initViews and the tab listener are safe
     * even if setStickerTypes is never called.
     */
    private ArrayList<StickerTypeInfo> stickerTypes = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * The same list object is handed to the adapter and later cleared and refilled in place by the
     * tabs, so it must not be reassigned after initViews.
     */
    private ArrayList<StickerCategoryInfo> categoryList;

    private StickerSectionAdapter stickerAdapter;
    private UnlockDialogFragment unlockDialog;

    private TextView btnSticker1;
    private TextView btnSticker2;
    private TextView btnSticker3;
    private View indicator1;
    private View indicator2;
    private View indicator3;

    private ImageView btnBack;

    /**
     * Builds a fresh fragment with no sticker types, so every tab shows an empty grid until
     * setStickerTypes is called on it.
     */
    public CustomStickerChooseFragment newInstance(){
        return new CustomStickerChooseFragment();
    }

    /**
     * Copies the given types into a new fragment; the result must be created this way, or have
     * setStickerTypes called, before its views are set up to show any stickers.
     */
    public CustomStickerChooseFragment newInstance(ArrayList<StickerTypeInfo> types){
        CustomStickerChooseFragment fragment = new CustomStickerChooseFragment();
        fragment.setStickerTypes(types);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Sets this fragment's layout resource before handing view creation to the base fragment.
        setLayoutId(R.layout.custom_sticker_choose_fragment);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setupViews(ViewGroup rootView) {
        // The category list has to exist before initViews, because initViews passes it to the
        // adapter.
        initCategoryList();
        initViews();
    }

    private void initCategoryList(){
        categoryList = new ArrayList<>();
        // Loads the first type's categories so the first tab, whose indicator initViews marks as
        // selected, has content on open; with no types the grid starts empty.
        if(stickerTypes != null && stickerTypes.size() > 0){
            categoryList.addAll(stickerTypes.get(0).typeArray);
        }
    }

    private void initViews(){
        recyclerView = (RecyclerView) findView(R.id.recycler_view);

        btnSticker1 = (TextView) findView(R.id.btn_sticker1);
        btnSticker2 = (TextView) findView(R.id.btn_sticker2);
        btnSticker3 = (TextView) findView(R.id.btn_sticker3);
        indicator1 = findView(R.id.indicator1);
        indicator2 = findView(R.id.indicator2);
        indicator3 = findView(R.id.indicator3);

        btnBack = (ImageView) findView(R.id.btn_back);

        btnSticker1.setOnClickListener(tabClickListener);
        btnSticker2.setOnClickListener(tabClickListener);
        btnSticker3.setOnClickListener(tabClickListener);
        indicator1.setVisibility(View.VISIBLE);
        indicator2.setVisibility(View.INVISIBLE);
        indicator3.setVisibility(View.INVISIBLE);

        // Each tab is labelled from the type at its index, so with two types the third tab keeps
        // its layout text, and types past the third get no tab.
        if(stickerTypes.size() > 0)
            btnSticker1.setText(stickerTypes.get(0).typeNameEN);
        if(stickerTypes.size() > 1)
            btnSticker2.setText(stickerTypes.get(1).typeNameEN);
        if(stickerTypes.size() > 2)
            btnSticker3.setText(stickerTypes.get(2).typeNameEN);

        btnBack.setOnClickListener(tabClickListener);

        stickerAdapter = new StickerSectionAdapter(categoryList);
        stickerAdapter.setOnStickerClickListener(this);
        // Four columns per row; the sectioned span lookup lets the library's section rows fill the
        // whole row while each sticker takes one cell.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4);
        gridLayoutManager.setSpanSizeLookup(
                new SectionedSpanSizeLookup(stickerAdapter, gridLayoutManager)
        );

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(stickerAdapter);
        stickerAdapter.notifyDataSetChanged();
    }

    /**
     * One listener serves all three tabs and the back button, telling them apart by comparing the
     * clicked view with the stored fields.
     */
    private DebouncedClickListener tabClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if(v == btnSticker1){
                indicator1.setVisibility(View.VISIBLE);
                indicator2.setVisibility(View.INVISIBLE);
                indicator3.setVisibility(View.INVISIBLE);
                // The list is emptied first so the tab shows only its own type; then the grid is
                // refreshed and scrolled to the top, since the old scroll position may not fit the
                // new content.
                categoryList.clear();
                // With no types this tab shows an empty grid.
                if(stickerTypes.size() > 0)
                    categoryList.addAll(stickerTypes.get(0).typeArray);
                stickerAdapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
            }else if(v == btnSticker2){
                indicator1.setVisibility(View.INVISIBLE);
                indicator2.setVisibility(View.VISIBLE);
                indicator3.setVisibility(View.INVISIBLE);
                categoryList.clear();
                if(stickerTypes.size() > 1)
                    categoryList.addAll(stickerTypes.get(1).typeArray);
                stickerAdapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
            }else if(v == btnSticker3){
                indicator1.setVisibility(View.INVISIBLE);
                indicator2.setVisibility(View.INVISIBLE);
                indicator3.setVisibility(View.VISIBLE);
                categoryList.clear();
                if(stickerTypes.size() > 2)
                    categoryList.addAll(stickerTypes.get(2).typeArray);
                stickerAdapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
            }else if(v == btnBack){
                onBackClicked();
            }
        }
    };

    /**
     * Both the back button and a sticker pick end here, so both leave through the base fragment's
     * back handling.
     */
    private void onBackClicked(){
        this.handleBack();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Replaces the contents of the existing list instead of the reference, so any list already
     * passed on stays the same object; a null argument would make addAll throw.
     */
    public void setStickerTypes(List<StickerTypeInfo> list){
        if(stickerTypes == null){
            stickerTypes = new ArrayList<>();
        }

        stickerTypes.clear();
        stickerTypes.addAll(list);
    }

    private StickerSectionAdapter.OnStickerClickListener stickerListener;
    public void setStickerListener(StickerSectionAdapter.OnStickerClickListener listener){
        stickerListener = listener;
    }

    @Override
    public void onStickerClicked(StickerInfo sticker) {
        if(stickerListener != null){
            stickerListener.onStickerClicked(sticker);
        }
        onBackClicked();
    }

    /**
     * Opens the unlock prompt only when hosted by a BaseActivity, and at most one at a time: while
     * unlockDialog is set, later calls return at once.
     */
    private void showUnlockDialog(final StickerCategoryInfo category){
        if(getContext() instanceof BaseActivity){
            if(unlockDialog != null){
                return;
            }

            unlockDialog = UnlockDialogFragment.showDialog(((BaseActivity) getContext()).getSupportFragmentManager(), "adlock", category.getGroupIcon(), null, new UnlockDialogFragment.Listener() {
                @Override
                public void onCancel() {
                    // Clearing the field after dismissing is what allows a later call to open a
                    // new prompt.
                    if(unlockDialog != null){
                        unlockDialog.dismiss();
                        unlockDialog = null;
                    }
                }

                @Override
                public void onConfirm() {
                    Analytics.logEvent("SHOW_REWARD_VIDEO_AD", "where", "StickerChooseLib");
                    loadRewardAd2(category);
                }
            });
        }
    }


    /**
     * The prompt stays open in a loading state while the ad loads; it is dismissed and cleared
     * only once an ad has loaded.
     */
    private void loadRewardAd2(final StickerCategoryInfo category){
        if(unlockDialog != null){
            unlockDialog.showLoadingState();
        }
        RewardAdManager.getInstance().loadRewardAd(new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                DebugLog2.logMessage("onRewardedAdLoaded ");
                if(unlockDialog != null){
                    unlockDialog.dismiss();
                    unlockDialog = null;
                }

                try {
                    // The context cast and the show call sit inside the try, so a host that is not
                    // a BaseActivity, or any failure while showing, is printed instead of
                    // propagating.
                    RewardAdManager.getInstance().showRewardAd(((BaseActivity)getContext()), new RewardedAdCallback() {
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
                            // Only an earned reward records the category's group id as unlocked,
                            // followed by the download; closing the ad early does neither.
                            if(category != null){
                                AdUnlockManager.getInstance().addStickerAdId(category.groupId);
                                downloadCategory(category);
                            }
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int errorCode) {
                            DebugLog2.logMessage("onRewardedAdFailedToShow = " + errorCode);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                DebugLog2.logMessage("onRewardedAdFailedToLoad = " + errorCode);
                // The prompt is not cleared here, so it returns to its reward state and stays open
                // for another try.
                if(unlockDialog != null){
                    unlockDialog.showRewardState();
                }

                // The category is downloaded even when no ad could be loaded
                downloadCategory(category);
            }
        });
    }

    /**
     * One progress listener per call; only onFinish touches the UI.
     */
    private void downloadCategory(StickerCategoryInfo category){
        StickerDownloadManager.CategoryDownloader.getInstance().downloadCategory(category, new StickerDownloadManager.CategoryDownloader.ProgressListener() {
            @Override
            public void onStart(int cid) {
                DebugLog2.logMessage("downloadStart cid = " + cid);
            }

            @Override
            public void onFinish(boolean suc , int cid) {
                DebugLog2.logMessage("downloadFinished suc = " + suc + " cid = " + cid);
                // Refreshes the grid whether or not the download succeeded, so the cells redraw
                // from the current download state either way.
                stickerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onProgress(StickerInfo sticker , float progress) {
                DebugLog2.logMessage("downloadProgress id = "  + " progress = " + progress);
            }
        });
    }

}
