/*
 * A FrameLayout that hosts one AdMob banner AdView kept in a static field, so the same loaded
 * banner moves to whichever instance of this view becomes visible. Before API 24, visibility
 * changes arrive through onVisibilityChanged, and from API 24 through onVisibilityAggregated.
 * Either way, addAdView creates and loads the banner on first need, takes it from any previous
 * parent and adds it here, at either the adaptive banner height or wrap_content. Static listeners
 * log load, impression, click and paid events through AdLogger and forward them to the Callback of
 * whichever instance currently parents the banner. While attached, the view observes a lifecycle,
 * and on create or a finishing pause it destroys or only detaches the shared banner, depending on
 * whether VellaRiaAd supplies a cache context.
 */
package com.vellaria.ad.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.vellaria.ad.admob.R;
import com.vellaria.ad.util.DebugLog;
import com.velritia.collagemaker.Labels;

public class AdBannerStaticView extends FrameLayout implements DefaultLifecycleObserver {

    /**
     * Receives load-fail, first-impression and click notifications only while this instance is the
     * banner's direct parent, because the static listener finds it through
     * admobAdView.getParent().
     */
    @Nullable
    private Callback callback;

    /**
     * Set true each time a new banner is created and loaded. The first impression after that
     * clears it and fires onFirstShowAd, so the callback fires once per AdView, not once per host
     * view.
     */
    public static boolean isFirstShow;

    /**
     * Time in milliseconds of the last request or load outcome. Listeners subtract it from now to
     * get latency and then reset it, so a later load or failure on the same AdView is measured
     * from the previous outcome: a request at 1000 and a load at 1800 log 800 and store 1800.
     */
    private static long requestTime = 0;

    /**
     * show entrance
     */
    private String entrance = Labels.decode("", "");

    /**
     * 是否使用固定高度的Banner
     */
    private boolean useFixedHeight = false;

    /**
     * Static copy of the entrance of the instance that last ran addAdView. Impression, click and
     * revenue logs read it, so they report the host that most recently took the banner.
     */
    public static String showEntrance = Labels.decode("", "");

    private static final int REFRESH_MODE = 1;

    /**
     * The single shared banner. It is null until the first visible host creates it, and null again
     * after removeAdView(true). A View has at most one parent, so only one host holds it at a
     * time.
     */
    public static AdView admobAdView;


    /**
     * Shared by every banner created here. Callbacks reach a host only through the AdView's
     * current parent, so events fired while the banner is detached reach no callback.
     */
    private static final AdListener admobListener = new AdListener() {

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            DebugLog.logD(Labels.decode("", ""));
            try {
                // Latency from the request, or the previous outcome, to this failure. The logging
                // is wrapped so that an exception there cannot stop the callback dispatch below.
                long requestFail = System.currentTimeMillis()-AdBannerStaticView.requestTime;
                AdLogger.logLoadFailEvent(Labels.decode("", ""),VellaRiaAd.sBannerAdName,VellaRiaAd.sBannerAdId,loadAdError.getCode(),requestFail);
                AdBannerStaticView.requestTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(admobAdView!=null && admobAdView.getParent() instanceof AdBannerStaticView){
                AdBannerStaticView adBannerView = (AdBannerStaticView)admobAdView.getParent();
                if(adBannerView.callback!=null){
                    adBannerView.callback.onAdLoadFail();
                }
            }
        }

        @Override
        public void onAdLoaded() {
            DebugLog.logD(Labels.decode("", ""));
            try {
                long requestSuccess = System.currentTimeMillis()-AdBannerStaticView.requestTime;
                // admobAdView is dereferenced inside the try, so a NullPointerException here is
                // caught and only the log is skipped.
                AdLogger.logLoadSucEvent(admobAdView.getResponseInfo(),Labels.decode("", ""),VellaRiaAd.sBannerAdName,VellaRiaAd.sBannerAdId,requestSuccess);
                AdBannerStaticView.requestTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdImpression() {
            try {
                AdLogger.logShowEvent(admobAdView.getResponseInfo(),Labels.decode("", ""),VellaRiaAd.sBannerAdName,VellaRiaAd.sBannerAdId, AdBannerStaticView.showEntrance);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(admobAdView!=null && admobAdView.getParent() instanceof AdBannerStaticView){
                AdBannerStaticView adBannerView = (AdBannerStaticView)admobAdView.getParent();
                if(isFirstShow){
                    isFirstShow = false;
                    if(adBannerView.callback!=null){
                        adBannerView.callback.onFirstShowAd();
                    }
                }

            }
        }

        @Override
        public void onAdClicked() {
            try {
                AdLogger.logClickEvent(admobAdView.getResponseInfo(),Labels.decode("", ""),VellaRiaAd.sBannerAdName,VellaRiaAd.sBannerAdId, AdBannerStaticView.showEntrance);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(admobAdView!=null && admobAdView.getParent() instanceof AdBannerStaticView){
                AdBannerStaticView adBannerView = (AdBannerStaticView)admobAdView.getParent();
                if(adBannerView.callback!=null){
                    adBannerView.callback.onClickedAd();
                }
            }
        }

        @Override
        public void onAdOpened() {

        }

        @Override
        public void onAdClosed() {

        }
    };


    /**
     * Sends each paid event to three AdLogger calls: a revenue event with the current entrance, an
     * ad-paid event tagged with the mediation adapter class name, and a purchase-style event with
     * 0.0 as its second argument.
     */
    private static final OnPaidEventListener paidListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(@NonNull AdValue adValue) {
            try {
                AdLogger.logRevenueEvent(admobAdView.getResponseInfo(),Labels.decode("", ""),VellaRiaAd.sBannerAdName,VellaRiaAd.sBannerAdId, AdBannerStaticView.showEntrance,adValue);

                // Falls back to a fixed string when there is no banner or no response info, so
                // looking up the adapter name cannot throw here.
                String adSource = (admobAdView==null || admobAdView.getResponseInfo()==null)?Labels.decode("", ""):admobAdView.getResponseInfo().getMediationAdapterClassName();
                AdLogger.logAdPaidEvent(adValue,adSource);

                AdLogger.loadPurchaseAdPaidEvent(adValue,0.0);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    public AdBannerStaticView(Context context) {
        this(context,null);
    }

    public AdBannerStaticView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdBannerStaticView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
    }

    private void initAttrs(@Nullable AttributeSet attrs){
        // An absent banner_entrance leaves entrance at its default, banner_fixed_height defaults
        // to false, and the array is recycled as TypedArray requires.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.AdBannerStaticView);
        if(typedArray.hasValue(R.styleable.AdBannerStaticView_banner_entrance)){
            entrance = typedArray.getString(R.styleable.AdBannerStaticView_banner_entrance);
        }
        useFixedHeight = typedArray.getBoolean(R.styleable.AdBannerStaticView_banner_fixed_height,false);
        typedArray.recycle();
    }

    /**
     * Prefers a LifecycleOwner parent, then a LifecycleOwner context. With neither, it returns
     * null, no observer is registered, and onCreate and onPause never run for this view.
     */
    private Lifecycle getLifecycle(){
        if(getParent() instanceof LifecycleOwner){
            return ((LifecycleOwner)getParent()).getLifecycle();
        }else if(getContext() instanceof LifecycleOwner){
            return ((LifecycleOwner)getContext()).getLifecycle();
        }
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new observer is brought up to the lifecycle's current state, so registering on an
        // already-created owner delivers onCreate right away; removal on detach keeps a moved view
        // from leaving a stale observer.
        registerLifecycler();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterLifecycler();
    }

    /**
     * A non-null cache context means the banner is built on that context and can be kept when a
     * host Activity finishes.
     */
    private boolean isEnableGlobalCache(){
        return VellaRiaAd.getCacheContext()!=null;
    }

    private void registerLifecycler(){
        try {
            Lifecycle lifecycle = getLifecycle();
            if(lifecycle!=null){
                lifecycle.addObserver(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterLifecycler(){
        try {
            Lifecycle lifecycle = getLifecycle();
            if(lifecycle!=null){
                lifecycle.removeObserver(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The SDK checks split the work between this method and onVisibilityAggregated, so each
        // visibility change triggers addAdView through only one of them.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N){
            if(visibility==VISIBLE){
                addAdView();
            }
        }
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            if(isVisible){
                addAdView();
            }
        }
    }

    private void addAdView(){
        // When ads are blocked, the shared banner is destroyed and this view collapses to zero
        // minimum height, even in fixed-height mode.
        if(VellaRiaAd.isBlockAds()){
            removeAdView(true);
            setMinimumHeight(0);
            return;
        }

        // The first visible host creates the banner and starts its load. Later hosts reuse the
        // existing one whatever its load state.
        if(admobAdView ==null){
            Labels.decode("", "");
            Labels.decode("", "");
            initAdmobAdView();
        }else{
            Labels.decode("", "");
            Labels.decode("", "");
        }

        // Recorded before attaching, so logs for the impressions that follow carry this host's
        // entrance.
        showEntrance = entrance;


        if(useFixedHeight){
            // Reserves the adaptive banner height in pixels before the ad loads, so the layout
            // does not shift when it arrives.
            int maxHeight = getMaxHeightWhenFullWidth(getContext());
            setMinimumHeight(maxHeight);

            // The banner must leave its previous parent first, because addView throws
            // IllegalStateException for a child that already has a parent. If it is already here,
            // nothing changes.
            if(admobAdView !=null && admobAdView.getParent()!=this){
                if(admobAdView.getParent() instanceof ViewGroup){
                    ((ViewGroup)admobAdView.getParent()).removeView(admobAdView);
                }

                try {
                    addView(admobAdView,LayoutParams.MATCH_PARENT,maxHeight);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }else{
            // The same move as above, but the banner sizes itself, so this view reserves no height
            // until the ad loads.
            if(admobAdView !=null && admobAdView.getParent()!=this){
                if(admobAdView.getParent() instanceof ViewGroup){
                    ((ViewGroup)admobAdView.getParent()).removeView(admobAdView);
                }
                try {
                    addView(admobAdView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }



    }



    /**
     * Static because it acts on the shared banner. With doDestroy false it only detaches the
     * banner, keeping the loaded ad for the next host. With true it also destroys it and clears
     * the field, so the next addAdView builds and requests a new one.
     */
    private static void removeAdView(boolean doDestroy){
        if(admobAdView !=null){
            if(admobAdView.getParent() instanceof ViewGroup){
                ((ViewGroup)admobAdView.getParent()).removeView(admobAdView);
            }
            if(doDestroy){
                admobAdView.destroy();
                admobAdView =null;
            }
        }

    }



    /**
     * Converts the screen width from pixels to dp and asks for the anchored adaptive size in the
     * current orientation; 1080 px at density 2.75 gives 392 dp after truncation.
     */
    private static AdSize getFullWidthAdSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;

        int adWidthPixels = displayMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    /**
     * Uses the same width calculation, then converts the adaptive dp height back to pixels by
     * multiplying by density and truncating; a 61 dp height at 2.75 gives 167 px.
     */
    public static int getMaxHeightWhenFullWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        int adWidthPixels = displayMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context,adWidth);
        return (int)(adSize.getHeight()*density);
    }

    private void initAdmobAdView(){
        // With a cache context, the AdView is built on that context instead of this view's
        // context, which is what lets onPause keep it after the hosting Activity finishes.
        Context applyContext = isEnableGlobalCache()? VellaRiaAd.getCacheContext():getContext();
        admobAdView = new AdView(applyContext);
        admobAdView.setAdSize(getFullWidthAdSize(applyContext));
        admobAdView.setAdUnitId(VellaRiaAd.sBannerAdId);
        admobAdView.setAdListener(admobListener);
        admobAdView.setOnPaidEventListener(paidListener);
        // Blocking descendant focus keeps the banner's inner views from taking focus away from the
        // host screen.
        admobAdView.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        // The latency baseline and first-impression flag are reset before loadAd, so the listener
        // measures and fires relative to this banner.
        requestTime = System.currentTimeMillis();
        isFirstShow = true;

        AdRequest adRequest = new AdRequest.Builder().build();

        admobAdView.loadAd(adRequest);

        AdLogger.logAdRequestEvent(Labels.decode("", ""),VellaRiaAd.sBannerAdName,VellaRiaAd.sBannerAdId);
    }


    /**
     * Without a cache context, any existing shared banner is destroyed, so the next addAdView
     * requests a fresh one on the current context.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner lifecycleOwner) {
        if(!isEnableGlobalCache()){
            removeAdView(true);
        }

    }

    /**
     * Only a finishing Activity context releases the banner: it is detached and kept when there is
     * a cache context, and destroyed otherwise. Pauses of an Activity that is not finishing leave
     * it in place.
     */
    @Override
    public void onPause(@NonNull LifecycleOwner lifecycleOwner) {
        if(getContext() instanceof Activity){
            if(((Activity)getContext()).isFinishing()){
                if(isEnableGlobalCache()){
                    removeAdView(false);
                }else{
                    removeAdView(true);
                }
            }
        }
    }

    /**
     * Invoked on the instance that currently parents the shared banner.
     */
    public interface Callback{
        /**
         * called when the banner ad is shown for the first time
         */
        void onFirstShowAd();
        void onAdLoadFail();
        void onClickedAd();
    }

    public void setCallback(@Nullable Callback callback) {
        this.callback = callback;
    }

    /**
     * Takes effect at the next addAdView, which copies it into showEntrance.
     */
    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }
}
