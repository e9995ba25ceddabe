/*
 * Shows downloadable poster templates in a two-column grid split into nine sections by photo count
 * (1 to 9), with a row of numbered tabs kept in step with scrolling. onCreateView first fills
 * posterList from the local cache and counts each section, then builds the views, then asks remote
 * config for a fresh list that replaces the local one. Tapping a poster opens the photo selector
 * if it is already stored locally. Otherwise the tap goes through an unlock dialog and rewarded
 * ad, a rate prompt, or a direct download. While a download runs, an overlay shows a preview and a
 * timer-driven progress bar.
 */
package com.velritia.collage.ui.poster.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.velritia.collage.analytics.Analytics;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.config.NewFlagManager;
import com.velritia.collage.model.GsonImplHelp;
import com.velritia.collage.poster.cache.PosterInfoLoader;
import com.velritia.collage.poster.cache.PosterInfoManager;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.ui.main.RateDialogFragment;
import com.velritia.collage.ui.main.filter.SelectableBaseFragment;
import com.velritia.collage.ui.photoselector.NewPhotoSelectorActivity;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;
import com.velritia.collage.ui.poster.model.TPosterListModel;
import com.velritia.collage.ui.poster.view.PosterItemHolder;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.view.TabItemView;
import com.velritia.collagemaker.R;

import io.reactivex.Observable;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.truizlop.sectionedrecyclerview.SectionedSpanSizeLookup;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnRefreshListener so that a pull-to-refresh reloads the remote poster list.
 */
public class PosterMaterialFragment extends SelectableBaseFragment  implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "PosterMaterialActivity";

    /**
     * Cell width in pixels: half the screen width minus 15dp. It is set in loadLocalData and used
     * to size every grid cell.
     */
    private int itemWidth;

    /**
     * Full poster list across all sections. Every section lookup filters this list by imageCount,
     * so replacing it requires calling rebuildSectionCounts.
     */
    private List<TPhotoComposeInfo> posterList;
    private RecyclerView recyclerView ;

    private PosterSectionAdapter adapter;
    /**
     * Maps a photo count (key 1 to 9) to the number of posters with that count; adapter section s
     * reads key s+1.
     */
    private SparseIntArray sectionCounts = new SparseIntArray();

    private LinearLayout tabContainer;
    private FrameLayout progressLayout;
    private ImageView previewImage;
    private ProgressBar downloadProgress;

    /**
     * Zero-based index of the highlighted section, which is also the index of its tab in
     * tabContainer.
     */
    private int currentSection   = 0 ;
    /**
     * Set when a tab tap scrolls the grid, so onScrolled does not move the tab highlight during
     * that programmatic scroll; cleared on the next scroll state change.
     */
    private boolean ignoreScroll = false;
    /**
     * True only between the start of a download and its callback, so that timer ticks arriving
     * afterwards cannot overwrite the final progress.
     */
    private boolean downloading  = false;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Non-null while the unlock dialog is open. It blocks a second dialog and tells the ad
     * callbacks whether the user is still waiting.
     */
    private UnlockDialog adDialog;

    /**
     * Linear search by resource id that returns the list index, or 0 when no poster matches.
     */
    private int indexOfResId(int rid) {

        for (int i = 0; i < posterList.size(); i++) {
            TPhotoComposeInfo info = posterList.get(i);
            if (rid == info.resId) {
                return  i ;
            }
        }

        return 0 ;
    }

    /**
     * Returns the adapter position of section row's header. Each earlier section takes its items
     * plus one header, and there are no footers. With 3 one-photo and 5 two-photo posters, row 1
     * gives 3+1=4 and row 2 gives 4+5+1=10.
     */
    private int getPositionForRow(int row){
        int position = 0 ;
        if (row > 0 ){
            for (int i = 1 ; i < (row+1); i++){
                position += sectionCounts.get(i)+1;
            }

            DebugLog2.logMessage( " row " + row + " is postion of " + position);
        }

        return position;
    }

    /**
     * Maps an adapter position back to its section by comparing it against each section's header
     * position in turn. With header starts 0, 4 and 10, position 6 is not below 4 but is below 10,
     * so it returns section 1.
     */
    private int getSectionForPosition(int position){
        if (position>0){
            if ( position < getSectionStartPosition(1) ){
                return 0 ;
            }
            else if ( position < getSectionStartPosition(2) ){
                return 1 ;
            }
            else if (position < getSectionStartPosition(3)) {
                return 2;
            }
            else if (position < getSectionStartPosition(4)) {
                return 3;
            }
            else if (position < getSectionStartPosition(5)) {
                return 4;
            }
            else if (position < getSectionStartPosition(6)) {
                return 5;
            }
            else if (position < getSectionStartPosition(7)) {
                return 6;
            }
            else if (position < getSectionStartPosition(8)) {
                return 7;
            }
            else if (position < getSectionStartPosition(9)) {
                return 8;
            }
            else {
                return 9;
            }
        }

       return 0 ;
    }

    /**
     * Sums items plus one header for sections 1..pos, which gives the adapter position where
     * zero-based section pos begins. pos 0 gives 0.
     */
    private int getSectionStartPosition(int pos){
        int section = 0 ;
        for ( int i=1 ;i <= pos ;  i++ ) {
            section += sectionCounts.get(i)+1;
        }

        return section;
    }


    /**
     * Fades the overlay out over 300ms after a 1s delay, so the final progress stays visible
     * briefly.
     */
    private void fadeOutProgress(){
        AlphaAnimation fadeOut = new AlphaAnimation(1f,0f);
        fadeOut.setDuration(300);
        fadeOut.setStartOffset(1000);
        // Without fill-after the view returns to full opacity when the animation ends; the
        // listener then hides it and resets it for the next download.
        fadeOut.setFillAfter(false);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Restores progress to 0 and the placeholder image so that the next download
                // starts from a blank overlay.
                if ( progressLayout!=null) {
                    progressLayout.setVisibility(View.INVISIBLE);
                    progressLayout.setAlpha(1f);
                    downloadProgress.setProgress(0 );
                    previewImage.setImageResource(R.mipmap.gr_sticker_holder);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        progressLayout.startAnimation(fadeOut);
    }

    /**
     * Called on the main thread for each timer tick.
     */
    private void updateProgress(Long progress) throws Exception {
        if (downloading) {
            // The timer emits 0 to 32, so the bar climbs in steps of 3 up to 96; only a successful
            // download sets it to 100.
            downloadProgress.setProgress( (  progress.intValue() ) * 3  );
        }
    }


    /**
     * A null poster never needs review.
     */
    private boolean needsReview(TPhotoComposeInfo info){
        if (info == null){
            return false;
        }

        // True only when the poster is flagged for review and shouldShowRate reports false for
        // this context.
        return  info.needReviewing==true && (! PreferenceHelper.RateMePrefs.shouldShowRate(getContext()) );
    }

    /**
     * Decides what a tap on a grid poster does, based on whether a local copy exists and on the
     * poster's lock and review flags.
     */
    private void onPosterClicked(TPhotoComposeInfo onlineInfo){

        if (onlineInfo == null){
            return ;
        }

        // 这个资源已经下载了
        TPhotoComposeInfo info = PosterInfoManager.getInstance().findPosterById(onlineInfo.resId) ;
        // A local copy exists, so its new flag is recorded and the selector opens with its photo
        // count.
        if ( info!=null ){
            NewFlagManager.getInstance().addPosterNewFlag(info.resId);
            NewPhotoSelectorActivity.startForPosterWithRes(getActivity(),info.imageCount,info.resId);

            // 使用这个贴纸
            try {
                Analytics.logEvent("Story_Use_Event","resId",String.valueOf( info.resId ));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 这个资源没下载，尝试下载
        else{
            // 检测是否需要VIP
            if(  onlineInfo.isVipLocked() ){
                if ( getContext() instanceof BaseActivity ){
                    // A dialog is already showing, so the repeated tap is ignored.
                    if ( adDialog!=null ){
                        return ;
                    }

                    // Confirm starts the ad flow; cancel dismisses the dialog and clears adDialog,
                    // which also makes any pending ad-load callbacks return early.
                    adDialog = UnlockDialog.showSimple(((BaseActivity) getContext()).getSupportFragmentManager(),"adlock",onlineInfo.icon ,onlineInfo.getIconBitmap(), new UnlockDialog.UnlockListener() {
                        @Override
                        public void onConfirm() {
                            Analytics.logEvent("SHOW_REWARD_VIDEO_AD","where","HomeMainPosterLib");
                            showRewardAdOrLoad( onlineInfo );
                        }

                        @Override
                        public void onCancel() {
                            if ( adDialog!=null ){
                                adDialog.dismiss();
                                adDialog = null  ;
                            }
                        }
                    });
                }
            }
            // 评分
            else if ( needsReview(onlineInfo)  ){
                // Shows the rate dialog instead of downloading. The poster downloads only on a
                // later tap, once needsReview returns false.
                showVipDialog();
            }
            else{
                // Neither locked nor in need of review, so the download starts immediately.
                downloadPoster(onlineInfo);
            }
        }
    }

    /**
     * Must run before initViews, because the adapter reads posterList and sectionCounts as soon as
     * it is attached.
     */
    private void loadLocalData(){
        // Two columns with 15dp taken off each for padding. For example, on a 1080px screen with
        // 15dp = 45px, each cell is 540 - 45 = 495px wide.
        itemWidth = DensityUtil.getScreenWidth() /2 - DensityUtil.dp2px(15.0F );
        posterList = PosterInfoManager.getInstance().getPosters();
        rebuildSectionCounts();
    }


    /**
     * Shows the refresh spinner, then fetches the remote poster list. A successful, non-empty
     * result replaces the local list.
     */
    private void loadRemoteData(){
        refreshLayout.setRefreshing(true);

        RemoteConfigManager.getInstance().fetchConfig( "json_poster_material" , new Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
            @Override
            public Boolean apply(RemoteConfigManager.RemoteConfigResult remoteConfigResult) throws Exception {
                if ( remoteConfigResult.success == true ){
                    String json = remoteConfigResult.value;
                    List<TPosterListModel> list = GsonImplHelp.get().toList(json,TPosterListModel.class);

                    // Only the first model's array is used. A failed fetch, null list or empty
                    // list keeps the current posters.
                    if( list!=null && list.size() > 0 ){
                        posterList  =  list.get(0).getMagsArray();
                        rebuildSectionCounts();
                        adapter.notifyDataSetChanged();

                        scrollToSelectedPoster();
                    }
                }

                // Stops the spinner whether or not the fetch succeeded.
                refreshLayout.setRefreshing(false);
                return null;
            }
        });
    }

    /**
     * Recounts posters for photo counts 1 to 9. Posters with any other count belong to no section.
     */
    private void rebuildSectionCounts(){
        sectionCounts.clear();

        for ( int i=1;i<10;i++){
            sectionCounts.put(i,countByImageCount(i));
        }
    }
    /**
     * scrollToPositionWithOffset with offset 0 puts the target at the top of the grid, rather than
     * just bringing it into view.
     */
    private void scrollGridTo(int position ){
        recyclerView.scrollToPosition( position);
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(position,0);
    }

    /**
     * Highlights the tab at the given index if it exists; out-of-range indexes are ignored.
     */
    private void selectTab(int iindex){
        if ( iindex < tabContainer.getChildCount()){

            TabItemView tabItemView = (TabItemView) tabContainer.getChildAt(iindex);
            tabItemView.setSelected( true);
        }
    }

    private void showProgress(){
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the rate dialog and records it as shown. Only a BaseActivity host provides the
     * fragment manager it needs.
     */
    private  void showVipDialog(){
        if ( getContext() instanceof BaseActivity ){
            RateDialogFragment.show( ((BaseActivity) getContext()).getSupportFragmentManager()  );
            PreferenceHelper.RateMePrefs.setRateMeShown(getContext());
        }
    }

    /**
     * Shows a loaded rewarded ad. Any exception, including a host that is not a BaseActivity, is
     * printed and the flow stops there.
     */
    private void showRewardAd12(TPhotoComposeInfo info){

        try {
            RewardAdManager.getInstance().showRewardAd((BaseActivity) getContext(),"Poster", new RewardAdManager.RewardedAdActionListener() {
                @Override
                public void onRewardedAdClosed() {
                    DebugLog2.logMessage("onRewardedAdClosed");
                }

                @Override
                public void onRewardedAdFailedToShow(AdError error) {
                    DebugLog2.logMessage("onRewardedAdFailedToShow");
                }

                @Override
                public void onRewardedAdOpened() {
                    DebugLog2.logMessage("onRewardedAdOpened");

                    // The ad covers the unlock dialog once it opens, so the dialog is dismissed
                    // and cleared.
                    if ( adDialog!=null ){
                        adDialog.dismiss();
                        adDialog = null  ;
                    }
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    DebugLog2.logMessage("onUserEarnedReward = " + rewardItem.getType());

                    // Records the unlock for this resource id before downloading, so the grant is
                    // stored even if the download fails.
                    if ( info!=null ){
                        AdUnlockManager.getInstance().addPosterAdId(info.resId);
                        downloadPoster(info);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the download, shows the overlay with the poster icon, runs a simulated progress timer
     * and starts the real download. The download callbacks stop the timer and fade the overlay.
     */
    private void downloadPoster(  TPhotoComposeInfo info){
        try {
            // 下载这个贴纸
            Analytics.logEvent("Story_Download_Event","resId",String.valueOf( info.resId ));
        } catch (Exception e) {

            e.printStackTrace();
        }

        downloading = true;

        showProgress();

        // update image height
        ViewGroup.MarginLayoutParams linearLayout =  (ViewGroup.MarginLayoutParams) previewImage.getLayoutParams();
        // Keeps the preview at the poster's aspect ratio. For example, a 300px-wide preview of a
        // 1080x1920 poster becomes 300*1920/1080 = 533px tall.
        linearLayout.height =   (int) (linearLayout.width * info.height * 1.f / info.width  );
        previewImage.requestLayout();

        Glide
                .with(this)
                .load(info.icon)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(RequestOptions.placeholderOf(R.mipmap.gr_sticker_holder).centerCrop())
                .into(previewImage);

        // Emits 33 ticks 100ms apart starting at once, about 3.3s in total, observed on the main
        // thread. It is kept in a final array so the download callbacks can dispose it.
        final Disposable timer[] = new Disposable[]{ Observable.intervalRange(0L  , 33L, 0L, 100L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe( aLong -> updateProgress(  aLong))};



        // 下载这个贴纸
        PosterInfoLoader.getInstance().download(info, new PosterInfoLoader.DownloadCallback() {
            @Override
            public void onDownloadFailed(TPhotoComposeInfo groupInfo) {
                // Clearing the flag first stops any tick that is already queued from changing the
                // bar.
                downloading = false;
                if ( timer[0]!=null){
                    timer[0].dispose();
                }

                if ( isAdded() ){
                    Toast.makeText(getContext(), R.string.download_failed,Toast.LENGTH_LONG).show();
                }


                fadeOutProgress();

            }

            @Override
            public void onDownloadSucceeded(TPhotoComposeInfo groupInfo) {

                downloading = false;
                // Rebinds the grid so the poster now shows its local bitmap without the download
                // badge.
                adapter.notifyDataSetChanged();

                if ( timer[0] !=null){
                    timer[0].dispose();
                }

                // Jumps to 100 because the simulated progress stops at 96 at most.
                downloadProgress.setProgress( 100 );
                fadeOutProgress();

            }
        });


    }

    /**
     * Shows the rewarded ad if one is ready. Otherwise it puts the dialog into a waiting state and
     * loads an ad, continuing only if the dialog is still open when loading finishes.
     */
    private  void showRewardAdOrLoad(TPhotoComposeInfo info) {

        // A ready ad skips loading entirely.
        if ( RewardAdManager.getInstance().canShow() ){
            showRewardAd12(info);
        }
        else{
            if ( adDialog!=null ){
                adDialog.showWaitingVideo();
            }

            RewardAdManager.getInstance().loadRewardAd(new RewardAdManager.RewardedAdLoadListener() {
                @Override
                public void onRewardedAdFailedToLoad(LoadAdError error) {
                    DebugLog2.logMessage("onRewardedAdFailedToLoad");
                    // A null dialog means the user cancelled while waiting, so nothing else
                    // happens.
                    if ( adDialog ==null ){
                        return ;
                    }
                    // When no ad can be loaded, the dialog reports it and the poster is downloaded
                    // without the reward step or an unlock record.
                    adDialog.showNoAd();

                    // 广告加载失败，那就下载 无广告
                    downloadPoster(info);

                }

                @Override
                public void onRewardedAdLoaded() {
                    DebugLog2.logMessage("onRewardedAdLoaded ");
                    // A null dialog means the user cancelled while loading, so the loaded ad is
                    // not shown.
                    if ( adDialog ==null ){
                        return ;
                    }
                    showRewardAd12(info);
                }
            });
        }
    }

    /**
     * Rebinds all cells so local-copy and flag state are read again from the managers.
     */
    @Override
    public void reset(){
        if ( adapter!=null ){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scrolls toward the poster whose id is in selectedId; only positive ids are used.
     */
    private void scrollToSelectedPoster(){

        try{
            int id = this.selectedId ;

            // An id missing from posterList makes findInfoByResId return null. Reading imageCount
            // then throws, and the catch below swallows it.
            if ( id > 0 ){
                TPhotoComposeInfo info = findInfoByResId(id) ;
                int imageCount = info.imageCount ;

                // Target position is the photo count plus the poster's index in posterList. For
                // example, a 2-photo poster at index 7 scrolls to position 9.
                scrollGridTo(   imageCount  + indexOfResId( id  ) );
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pull-to-refresh always fetches the remote list again.
     */
    @Override
    public void onRefresh() {
        loadRemoteData();
    }

    /**
     * Must run before currentSection changes, since it clears the tab at the old index.
     */
    private void deselectTab(){
        if ( currentSection < tabContainer.getChildCount() ){
            TabItemView tabItemView = (TabItemView) tabContainer.getChildAt(currentSection);
            tabItemView.setSelected( false );
        }
    }
    /**
     * Sectioned adapter with one header per photo count and no footers; the grid's span lookup
     * makes headers span both columns.
     */
    private class PosterSectionAdapter extends SectionedRecyclerViewAdapter<HeaderViewHolder,PosterItemHolder,RecyclerView.ViewHolder>{

        public PosterSectionAdapter() {
        }

        @Override
        protected int getSectionCount() {
            return 9 ;
        }

        /**
         * Section s reads the count for s+1 photos. The size check returns 0 before the counts are
         * built.
         */
        @Override
        protected int getItemCountForSection(int section) {
            if(sectionCounts.size() > section){
                return sectionCounts.get(section+1);
            }
            return 0;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
             return null;
        }

        @Override
        protected HeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_header_stickerinfo,null,false);
            return new HeaderViewHolder(view);
        }

        @Override
        protected PosterItemHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_poster_res_holder,parent,false);
            return new PosterItemHolder(view);
        }

        @Override
        protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section) {

        }

        @Override
        protected void onBindSectionHeaderViewHolder(HeaderViewHolder holder, int section) {

             // Header text is singular for the first section only, for example "1 Photo" and then
             // "3 Photos".
             holder.setTitle(String.format("%d %s", section+1 , (section==0?"Photo" : "Photos")));
        }

        /**
         * Filters posterList on every bind to find this section's posters, then binds the cell
         * with either the local or the online version.
         */
        @Override
        protected void onBindItemViewHolder(PosterItemHolder holder, int section, int position) {
            try {
                List<TPhotoComposeInfo> list = getInfosByImageCount(section+1) ;
                TPhotoComposeInfo info = list.get(position);

                // When a local copy exists it supplies the bitmap, size and new-flag id; otherwise
                // the online entry is used for all three.
                TPhotoComposeInfo localInfo = PosterInfoManager.getInstance().findPosterById(info.resId);
                if (   localInfo== null ) {
                    localInfo = info ;
                    Glide.with(holder.getImageView()).load(info.icon).transition(DrawableTransitionOptions.withCrossFade()).into(holder.getImageView());
                    holder.getOnlineIcon().setVisibility(View.VISIBLE);

                    // Badge priority is lock first, then rate, then download.
                    holder.setOnlineIconResource(info.isVipLocked() ? R.mipmap.gr_lock:
                            needsReview(info) ?  R.mipmap.gr_rate : R.mipmap.gr_download );
                } else {

                    // Cancels any earlier Glide request into this recycled view, so it cannot
                    // overwrite the local bitmap.
                    Glide.with(holder.getImageView()).clear(holder.getImageView());
                    holder.getImageView().setImageBitmap(localInfo.getIconBitmap());
                    holder.getOnlineIcon().setVisibility(View.INVISIBLE);
                }

                // 设置有新标签
                holder.setNewFlagVisible( info.isHot  && (!NewFlagManager.getInstance().isPosterNewFlagShown(localInfo.resId) ) );

                // 设置真实宽高
                ViewGroup.MarginLayoutParams linearLayout =  (ViewGroup.MarginLayoutParams) holder.getContainer().getLayoutParams();
                // Width is fixed to itemWidth, and height follows the poster's aspect ratio. For
                // example, 495px wide with a 1080x1920 poster gives 880px.
                linearLayout.width = itemWidth;
                linearLayout.height =   (int) (itemWidth * localInfo.height * 1.f / localInfo.width  );
                holder.getContainer().requestLayout();

                holder.getImageView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPosterClicked(info);
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected boolean hasFooterInSection(int section) {
            return false;
        }
    }

    /**
     * Returns the first poster with this resource id, or null when none matches.
     */
    private TPhotoComposeInfo findInfoByResId(int rid) {

        for (int i = 0; i < posterList.size(); i++) {
            TPhotoComposeInfo info = posterList.get(i);
            if (info.resId == rid) {
                return info;
            }
        }

        return null;
    }

    /**
     * Returns a new list of posters with exactly imgCount photos, in posterList order.
     */
    private List<TPhotoComposeInfo> getInfosByImageCount(int imgCount) {

        List<TPhotoComposeInfo> list = new ArrayList<>();

        for (int i = 0; i < posterList.size(); i++) {
            TPhotoComposeInfo info = posterList.get(i);
            if (info.imageCount == imgCount) {
                list.add( info );
            }
        }

        return list;
    }
    /**
     * Counts posters with exactly imgCount photos; an empty list gives 0.
     */
    private int countByImageCount(int imgCount) {

        int count = 0  ;

        for (TPhotoComposeInfo info : posterList){
            if (info.imageCount == imgCount ){
                count ++;
            }
        }

        return count ;
    }
    /**
     * Binds the overlay views, sets up the grid with its adapter and spacing, tracks scrolling for
     * tab sync, and builds nine numbered tabs.
     */
    protected void initViews(View view) {
        progressLayout = view.findViewById(R.id.ly_progress);
        previewImage = view.findViewById(R.id.iv_image);
        downloadProgress = view.findViewById(R.id.pb_download);

        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.mid_blue);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = view.findViewById(R.id.recycler_view);
        adapter = new PosterSectionAdapter();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        gridLayoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(adapter,gridLayoutManager));
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        // 7dp padding on the list plus 7dp item offsets on the left, right and bottom give the
        // gaps between cells.
        final int padding = DensityUtil.dp2px(7.0F);
        recyclerView.setPadding(padding,padding,padding,padding);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            private int spacing = DensityUtil.dp2px(10.0F);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.bottom = padding;
                    outRect.left = padding;
                    outRect.right = padding;
            }
        });


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                             @Override
                                             public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                                 super.onScrollStateChanged(recyclerView, newState);

                                                 // Any scroll state change ends the suppression
                                                 // started by a tab tap.
                                                 ignoreScroll = false;
                                             }

                                             @Override
                                             public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                                 super.onScrolled(recyclerView, dx, dy);

                                                 // Skipped while a tab-driven scroll is running, so
                                                 // the tapped tab stays highlighted.
                                                 if ( ignoreScroll ){
                                                     return;
                                                 }

                                                 int position =((GridLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                                                 int section = getSectionForPosition( position  );

                                                 // Updates the tab highlight only when the top
                                                 // visible row moves into a different section.
                                                 if ( section != currentSection ){
                                                     deselectTab();
                                                     selectTab(section);
                                                     currentSection =  section;
                                                 }
                                             }
                                         }
        );

        tabContainer = view.findViewById(R.id.tab_container);
        int tabWidth = DensityUtil.dp2px(50.0F);
        // Tabs are labelled 1 to 9 to match photo counts, with the first selected at start. Each
        // tag holds its number.
        for ( int i=1 ;i<10; i++  ) {
            TabItemView tabItemView = new TabItemView( getContext() );
            tabItemView.getTitleView().setText(String.valueOf( i));
            tabItemView.setSelected(  i == 1 );
            tabItemView.setTag(i);
            tabItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deselectTab();

                    v.setSelected(true);

                    // Converts the tab's photo count into a zero-based section index before
                    // scrolling to that section's header.
                    currentSection = ( Integer) v.getTag() -1 ;
                    // Set before scrolling so the scroll listener does not change the selection to
                    // a neighbouring section.
                    ignoreScroll = true;
                    scrollGridTo( getPositionForRow(currentSection) );
                }
            });

            tabItemView.setMinimumWidth(tabWidth);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(  tabWidth,ViewGroup.LayoutParams.MATCH_PARENT);


            tabContainer.addView(tabItemView,lp );
        }


    }

    /**
     * Loads local data, builds the views, then starts the remote fetch. The fetch uses
     * refreshLayout and adapter, so it has to come last.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        loadLocalData();

        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_poster_material,container,false);
        initViews(view);


        loadRemoteData();

        return view;
    }


    /**
     * Rebinds on return, so downloads or unlock changes made on other screens show up.
     */
    @Override
    public void onResume() {
        super.onResume();

        if ( adapter!=null ){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the header's title view for a section.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
        }

        public void setTitle(String string){
            titleView.setText(string);
        }
    }
}
