/*
 * Hosts one collapsible AdMob adaptive banner that is shared across every instance of this view
 * through static fields. When a view becomes visible, addAdView builds or refreshes the banner and
 * moves it into that view. Afterwards the static load, impression, click and revenue listeners log
 * to AdLogger and find the hosting view through the banner's parent to fire its Callback. A
 * RateLimiter decides when a visible view may throw the current banner away and request a new one.
 * Lifecycle hooks come from the context passed to setCurrentContext, so that call must happen
 * before the view is attached for them to take effect.
 */
package com.vellaria.ad.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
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

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.vellaria.ad.admob.R;
import com.vellaria.ad.util.DebugLog;
import com.vellaria.ad.util.RateLimiter;
import com.velritia.collagemaker.Labels;

import java.util.UUID;

public class AdBannerCollapsibleView extends FrameLayout implements DefaultLifecycleObserver {

    private static final int REFRESH_MODE = 2;

    private static final String TAG = Labels.decode("","");

    private static final String COLLAPSIBLE_BANNER_KEY = Labels.decode("","");

    /**
     * The XML banner_entrance attribute or setEntrance overrides this default; addAdView copies it
     * into showEntrance.
     */
    private String entrance = Labels.decode("","");
    private Callback callback;

    /**
     * This is shared by all instances. It is both the source of the Lifecycle that views observe
     * and the preferred context for building the AdView.
     */
    private static Context currentContext;

    /**
     * This is true from loadAd until onAdLoaded or onAdFailedToLoad. While it is set, addAdView
     * will not tear down the banner for a refresh.
     */
    private static boolean isAdLoading;

    public AdBannerCollapsibleView(Context context) {
        this(context, null);
    }

    public AdBannerCollapsibleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdBannerCollapsibleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
    }

    /**
     * This is the single banner moved between host views. Null means none has been built yet or
     * the last one was destroyed, and the next addAdView then creates a new one.
     */
    public static AdView admobAdView = null;
    /**
     * Set to true for each newly built AdView and cleared on its first impression, so
     * onFirstShowAd and the rate-limiter record fire once per banner.
     */
    public static boolean isFirstShow = false;
    /**
     * Holds the entrance of whichever view last ran addAdView. The impression, click and revenue
     * logs use it, not the entrance of the current parent.
     */
    public static String showEntrance = Labels.decode("","");

    /**
     * Marks the start of a request. Both load callbacks subtract it to get the load time, then
     * reset it to now.
     */
    private static long requestTime = 0;

    /**
     * This listener is static and shared, so it finds the affected view only through admobAdView's
     * parent. If the banner is detached or sits in another kind of ViewGroup, no Callback fires.
     */
    private static final AdListener admobListener = new AdListener() {

        @Override
        public void onAdLoaded() {
            isAdLoading = false;
            DebugLog.logD(Labels.decode("",""), Labels.decode("","") + VellaRiaAd.sCollapsibleBannerAdId);

            try {
                long requestSpend = System.currentTimeMillis() - requestTime;

                AdLogger.logLoadSucEvent(admobAdView.getResponseInfo(), Labels.decode("",""), VellaRiaAd.sCollapsibleBannerAdName, VellaRiaAd.sCollapsibleBannerAdId, requestSpend);

                // Resetting here means a later load or failure on the same AdView measures from
                // this point, not from the original request.
                requestTime = System.currentTimeMillis();

                DebugLog.logD(Labels.decode("",""),
                        Labels.decode("","") + admobAdView.isCollapsible());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdImpression() {
            try {
                AdLogger.logShowEvent(admobAdView.getResponseInfo(), Labels.decode("",""), VellaRiaAd.sCollapsibleBannerAdName, VellaRiaAd.sCollapsibleBannerAdId, showEntrance);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (admobAdView != null && admobAdView.getParent() instanceof AdBannerCollapsibleView) {
                AdBannerCollapsibleView parent = (AdBannerCollapsibleView) admobAdView.getParent();
                // Only the first impression of a given AdView counts. Later impressions still log
                // but skip the callback and the record.
                if (isFirstShow) {
                    isFirstShow = false;
                    if (parent.callback != null) {
                        parent.callback.onFirstShowAd();
                    }
                    if (VellaRiaAd.sCollapsibleBannerRateLimiter != null) {
                        // Recording here starts the limiter's window that shouldFetch in addAdView
                        // later checks before forcing a refresh.
                        VellaRiaAd.sCollapsibleBannerRateLimiter.record(Labels.decode("",""));
                    }
                }

            }
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            isAdLoading = false;
            DebugLog.logD(Labels.decode("",""), Labels.decode("","") + VellaRiaAd.sCollapsibleBannerAdId);
            try {
                long currentTime = System.currentTimeMillis();
                long timeSpend = currentTime - requestTime;
                AdLogger.logLoadFailEvent(Labels.decode("",""), VellaRiaAd.sCollapsibleBannerAdName, VellaRiaAd.sCollapsibleBannerAdId, loadAdError.getCode(), timeSpend);
                requestTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (admobAdView != null && admobAdView.getParent() instanceof AdBannerCollapsibleView) {
                AdBannerCollapsibleView parent = (AdBannerCollapsibleView) admobAdView.getParent();
                // The failure is reported to the current host view only. The banner object is
                // kept, so the next addAdView reattaches it unless the limiter allows a refresh.
                if (parent.callback != null) {
                    parent.callback.onAdLoadFail();
                }
            }
        }

        @Override
        public void onAdOpened() {

        }

        @Override
        public void onAdClicked() {
            try {
                AdLogger.logClickEvent(admobAdView.getResponseInfo(), Labels.decode("",""), VellaRiaAd.sCollapsibleBannerAdName, VellaRiaAd.sCollapsibleBannerAdId, showEntrance);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (admobAdView != null && admobAdView.getParent() instanceof AdBannerCollapsibleView) {
                AdBannerCollapsibleView parent = (AdBannerCollapsibleView) admobAdView.getParent();
                if (parent.callback != null) {
                    parent.callback.onClickedAd();
                }
            }
        }

        @Override
        public void onAdClosed() {
        }

    };

    /**
     * This is shared by every banner. It logs revenue twice, once with the adapter class name and
     * once as a purchase-style event with a sale amount of zero.
     */
    private static final OnPaidEventListener paidListener = new OnPaidEventListener() {

        @Override
        public void onPaidEvent(@NonNull AdValue adValue) {
            try {
                AdLogger.logRevenueEvent(admobAdView.getResponseInfo(), Labels.decode("",""),
                        VellaRiaAd.sCollapsibleBannerAdName, VellaRiaAd.sCollapsibleBannerAdId, showEntrance, adValue);
                double sale = 0;
                // Falls back to a decoded label when there is no banner or response info to read a
                // mediation adapter class from.
                String adapterName = Labels.decode("","");

                if (admobAdView != null && admobAdView.getResponseInfo() != null) {
                    adapterName = admobAdView.getResponseInfo().getMediationAdapterClassName();
                }
                AdLogger.logAdPaidEvent(adValue, adapterName);

                AdLogger.loadPurchaseAdPaidEvent(adValue, sale);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private boolean useFixedHeight=false;
    /**
     * Reads the entrance and fixed-height flags from XML. The TypedArray is recycled after
     * reading, as the framework requires.
     */
    private void initAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.AdBannerCollapsibleView);
        if (typedArray.hasValue(R.styleable.AdBannerCollapsibleView_banner_entrance)) {
            entrance = typedArray.getString(R.styleable.AdBannerCollapsibleView_banner_entrance);
        }
        useFixedHeight = typedArray.getBoolean(R.styleable.AdBannerCollapsibleView_banner_fixed_height,false);
        typedArray.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration depends on the static currentContext, not this view's own context. If it is
        // unset or is not a LifecycleOwner, no lifecycle callbacks arrive.
        registerLifecycler();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        unregisterLifecycler();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        //note: 24 below
        if (Build.VERSION.SDK_INT < 24 && visibility == View.VISIBLE) {
            addAdView();
        }
    }


    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        //note: 24 above
        if (Build.VERSION.SDK_INT >= 24 && isVisible) {
            addAdView();
        }
    }

    /**
     * Runs on every visibility gain. It may destroy the current banner for a refresh, builds one
     * if none exists, then reparents the shared banner into this view.
     */
    private void addAdView() {
        if (VellaRiaAd.isBlockAds()) {
            removeAdView(true);
            // Clearing the minimum height drops any space reserved by an earlier fixed-height
            // attach.
            setMinimumHeight(0);
            return;
        }

        // A refresh requires no load in flight, a configured limiter, and permission from the
        // limiter. Destroying the banner here sets admobAdView to null, so the block below
        // requests a new ad.
        if (!isAdLoading && VellaRiaAd.sCollapsibleBannerRateLimiter != null && VellaRiaAd.sCollapsibleBannerRateLimiter.shouldFetch(COLLAPSIBLE_BANNER_KEY)) {
            DebugLog.logD(TAG,Labels.decode("",""));
            removeAdView(true);
        } else {
            DebugLog.logD(TAG,Labels.decode("",""));
        }

        if (admobAdView == null) {
            DebugLog.logD(TAG,
                    Labels.decode("",""));
            initAdmobAdView();
        } else {
            DebugLog.logD(TAG, Labels.decode("",""));
        }
        // Set before attaching, so later impression and click logs use this view's entrance.
        showEntrance = entrance;

        if(useFixedHeight){
            // Reserving the full adaptive height before the ad loads keeps the layout from
            // jumping. For example, a 165 px height gives a 165 px minimum even while the view is
            // empty.
            int height = getMaxHeightWhenFullWidth(getContext());
            setMinimumHeight(height);
            // A View can have only one parent, so the banner is first removed from any previous
            // host. Otherwise addView throws IllegalStateException.
            if (admobAdView != null && admobAdView.getParent() != this) {
                if (admobAdView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) admobAdView.getParent()).removeView(admobAdView);
                }
                try {
                    addView(admobAdView,LayoutParams.MATCH_PARENT,height);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else{
            if (admobAdView != null && admobAdView.getParent() != this) {
                if (admobAdView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) admobAdView.getParent()).removeView(admobAdView);
                }
                try {
                    // Without a fixed height, the container sizes to the banner's own measured
                    // height.
                    addView(admobAdView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static AdSize getFullWidthAdSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Converts pixels to dp. For example, 1080 px at density 2.75 gives 392.7, which the cast
        // truncates to 392 dp.
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) screenWidthDp);
    }

    /**
     * Returns the adaptive anchored banner height for the full screen width, in pixels. For
     * example, with width 392 dp and density 2.75, a 60 dp ad height becomes (int) 165.0 = 165 px.
     */
    public static int getMaxHeightWhenFullWidth(Context context){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) screenWidthDp);
        return (int) (adSize.getHeight() * displayMetrics.density);
    }

    private void initAdmobAdView() {

        // Prefers the shared currentContext over this view's context, so the banner may be created
        // with a context other than its first host's.
        Context context = currentContext != null ? currentContext : getContext();

        admobAdView = new AdView(context);
        admobAdView.setAdSize(getFullWidthAdSize(context));
        admobAdView.setAdUnitId(VellaRiaAd.sCollapsibleBannerAdId);
        admobAdView.setAdListener(admobListener);
        admobAdView.setOnPaidEventListener(paidListener);

        // Blocking descendant focus stops the ad's child views from taking focus away from the
        // host screen.
        admobAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        requestTime = System.currentTimeMillis();

        // Arms the one-time first-impression handling in the listener for this new banner.
        isFirstShow = true;

        Bundle extras = new Bundle();
        extras.putString(Labels.decode("",""), Labels.decode("",""));
        // Each request carries a fresh random UUID in the AdMob network extras, so no two requests
        // share that value.
        extras.putString(Labels.decode("",""), UUID.randomUUID().toString());

        AdRequest request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

        admobAdView.loadAd(request);

        AdLogger.logAdRequestEvent(Labels.decode("",""), VellaRiaAd.sCollapsibleBannerAdName, VellaRiaAd.sCollapsibleBannerAdId);

        // The flag is set only after loadAd returns, so a load callback that ran synchronously
        // would have its cleared flag overwritten here.
        isAdLoading = true;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        // Because isEnableGlobalCache returns false, this always destroys any existing banner when
        // the observed lifecycle is created.
        if(!isEnableGlobalCache()){
            removeAdView(true);
        }
    }


    @Override
    public void onResume(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // Acts only when this view's own context is a finishing Activity. Given the false cache
        // flag, it then always takes the destroy branch.
        if (getContext() instanceof Activity && ((Activity)getContext()).isFinishing()) {
            if(isEnableGlobalCache()){
                removeAdView(false);
            }else{
                removeAdView(true);
            }
        }
    }

    /**
     * With isDestroy set to false, the banner is only detached and kept for reuse. With true, it
     * is also destroyed and nulled, so the next addAdView must build and load a new one.
     */
    private static void removeAdView(boolean isDestroy) {
        if (admobAdView == null) {
            return;
        }

        if (admobAdView.getParent() instanceof ViewGroup) {
            ((ViewGroup) admobAdView.getParent()).removeView(admobAdView);
        }

        if (isDestroy) {
            admobAdView.destroy();
            admobAdView = null;
        }
    }

    /**
     * Calls getCacheContext but ignores its result and always returns false, so every caller takes
     * the destroy path.
     */
    private boolean isEnableGlobalCache(){
        VellaRiaAd.getCacheContext();
        return false;
    }


    /**
     * Callbacks are delivered to whichever instance currently parents the shared banner, through
     * its callback field.
     */
    public interface Callback {
        void onAdLoadFail();

        void onClickedAd();

        void onFirstShowAd();
    }


    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    private void registerLifecycler(){
        try {
            Lifecycle lifecycle =getLifecycle();
            if(lifecycle!=null){
                lifecycle.addObserver(this);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterLifecycler(){
        try {
            Lifecycle lifecycle =getLifecycle();
            if(lifecycle!=null){
                lifecycle.removeObserver(this);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when currentContext is unset or not a LifecycleOwner. The callers treat null as
     * meaning no observer to add or remove.
     */
    private static Lifecycle getLifecycle(){
        Lifecycle lifecycle=null;
        if(currentContext instanceof LifecycleOwner){
            lifecycle = ((LifecycleOwner)currentContext).getLifecycle();
        }
        return lifecycle;
    }

    /**
     * Must be set before views attach, or lifecycle registration does nothing. It also decides
     * which context later AdViews are created with.
     */
    public static void setCurrentContext(Context context) {
        currentContext = context;
    }
}
