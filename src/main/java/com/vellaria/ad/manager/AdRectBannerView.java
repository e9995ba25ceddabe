/*
 * Shows an AdMob banner whose single AdView is held in a static field, so every instance in the
 * process shares one view and the static loaded and failed flags. Layout attributes give the unit
 * id, slot id, entrance, auto-request and can-show values. A request does nothing until a size is
 * known, so the first real load usually comes from onSizeChanged, or from the size setters
 * followed by requestAdBanner. The first instance to request creates and loads the view, and later
 * instances pull it into themselves 150 ms after they become visible. Listener callbacks update
 * the shared flags, show or hide the optional RelativeLayout container, notify the Callback and
 * log to AdLogger and BigQueryLogger.
 */
package com.vellaria.ad.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.vellaria.ad.admob.R;
import com.vellaria.ad.event.BigQueryLogger;
import com.vellaria.ad.util.DPUtils;
import com.vellaria.ad.util.DebugLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AdRectBannerView extends FrameLayout {

    private String admobId;   //admob广告ID
    /**
     * Shared by every instance; it is set to null only in removeAdView, after which the next
     * request builds a new view.
     */
    public static AdView admobAdView;

    /**
     * Static like the view, so isAdLoaded and the reload decision reflect the shared view, not
     * this instance.
     */
    private static boolean admobLoaded = false;
    private static boolean admobLoadFailed = false;

    private String slotId; //logEvent中的slotid
    private String entrance = "";
    private boolean isAutoRequest = true;
    /**
     * When false, requests and loads take this instance's copy of the shared view out of its
     * layout and keep it alive instead of showing it.
     */
    private boolean canShowAd = true;  //在pro页面不显示
    private RelativeLayout adContainer;
    private Callback callback;
    /**
     * Stays null until onSizeChanged or a setter fills it, and requestAdMobAd returns early while
     * it is null.
     */
    private AdSize mAdSize = null;

    public AdRectBannerView(@NonNull Context context) {
        this(context, null);
    }

    public AdRectBannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdRectBannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initAttrs must run first, because init reads isAutoRequest and the ids that it sets.
        initAttrs(attrs);
        init();
    }

    public interface Callback {
        void onClickedAd();

        void onAdLoadFail();

        void onFirstShowAd();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private void init() {
        if (isAutoRequest) {
            this.requestAdMobAd();
        }
    }

    private void initAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.AdRectBannerView);
        this.admobId = typedArray.getString(R.styleable.AdRectBannerView_rect_ad_id);
        this.slotId = typedArray.getString(R.styleable.AdRectBannerView_rect_slot_id);
        String entranceAttr = typedArray.getString(R.styleable.AdRectBannerView_rect_entrance);
        // A missing attribute leaves entrance as set above, so the logging calls never receive
        // null from here.
        if (entranceAttr != null) this.entrance = entranceAttr;
        this.isAutoRequest = typedArray.getBoolean(R.styleable.AdRectBannerView_auto_request, true);
        this.canShowAd = typedArray.getBoolean(R.styleable.AdRectBannerView_can_show, true);

        typedArray.recycle();
    }

    /**
     * Converts the screen width to dp and truncates it, e.g. 1080 px at density 2.75 gives 392.7,
     * passed as 392.
     */
    private static AdSize getFullWidthAdSize(Context context) {
        // Determine the screen width (less decorations) to use for the ad
        // width.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidthPixels = displayMetrics.widthPixels;
        float widthDp = screenWidthPixels / displayMetrics.density;

        // Get the anchored adaptive ad size for the current orientation
        // and full width for the adWidth.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) widthDp);
    }

    /**
     * 请求admob广告
     */
    private void requestAdMobAd() {
        try {
            // With no unit id the view tree is left untouched.
            if (TextUtils.isEmpty(admobId)) {
                return;
            }
            // Blocked ads destroy the shared view for every instance, not just this one.
            if (VellaRiaAd.isBlockAds()) {
                this.removeAdView();
                return;
            }
            if (!canShowAd) {
                this.hideAdView();
                return;
            }
            // Size is set only when the shared view is first created, so a later size has no
            // effect on an existing AdView; listeners follow the view into each container.
            if (mAdSize == null) {
                return;
            }

            // The first instance to request creates, attaches and loads the view; later calls load
            // it again only if the last load failed, and try to move it into this container.
            if (admobAdView == null) {
                //第一次请求广告
                admobAdView = new AdView(VellaRiaAd.getCacheContext() != null ? VellaRiaAd.getCacheContext() : this.getContext());
                admobAdView.setAdSize(mAdSize);
                admobAdView.setAdUnitId(this.admobId);
                admobAdView.setAdListener(admobListener);
                admobAdView.setOnPaidEventListener(paidListener);

                // Blocking descendant focus keeps the ad's inner views from taking focus from the
                // surrounding layout.
                admobAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                this.addView(admobAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                AdRequest adRequest = new AdRequest.Builder().build();
                admobAdView.loadAd(adRequest);
            } else {
                //Ad可以被重复使用
                if (admobLoadFailed) {
                    admobLoadFailed = false;
                    admobAdView.setAdListener(admobListener);
                    admobAdView.setOnPaidEventListener(paidListener);
                    admobAdView.loadAd(new AdRequest.Builder().build());
                }
                reAddBannerView();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each paid event reports the same AdValue through several logging calls; the adapter name
     * falls back to "unknown" when no response info is present.
     */
    private OnPaidEventListener paidListener = adValue -> {
        try {
            AdLogger.logRevenueEvent(admobAdView.getResponseInfo(), "BannerAd", slotId, admobId, adValue);

            AdLogger.logAdPaidEvent(adValue, admobAdView != null && admobAdView.getResponseInfo() != null ? admobAdView.getResponseInfo().getMediationAdapterClassName() : "unknown");
            AdLogger.loadPurchaseAdPaidEvent(adValue, 0.0);
            logBigQueryEvent("AdRevenue", entrance, adValue, "广告收益");
        } catch (Exception e) {
            e.printStackTrace();
        }
    };


    /**
     * The shared view holds only one listener, so only the instance that last set it, on creation,
     * reload or re-add, receives these callbacks and logs with its own slot and entrance.
     */
    private AdListener admobListener = new AdListener() {
        @Override
        public void onAdClicked() {// Code to be executed when the user clicks on an ad.
            logBigQueryEvent("ClickAd", entrance, "点击横幅广告");
            if (callback != null) {
                callback.onClickedAd();
            }
            try {
                AdLogger.logClickEvent(admobAdView.getResponseInfo(), "BannerAd", slotId, admobId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdClosed() {// Code to be executed when the user is about to return
            // to the app after tapping on an ad.

        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {// Code to be executed when an ad request fails.
            DebugLog.logD("zzz rect banner onAdFailedToLoad...");
            // Setting the failed flag makes the next requestAdMobAd from any instance load the
            // shared view again.
            admobLoaded = false;
            admobLoadFailed = true;
            if (adContainer != null) {
                adContainer.setVisibility(GONE);
            }
            if (callback != null) {
                callback.onAdLoadFail();
            }
            try {
                AdLogger.logLoadFailEvent("BannerAd", slotId, admobId, adError.getCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdImpression() {// Code to be executed when an impression is recorded
            // for an ad.

            try {
                AdLogger.logShowEvent(admobAdView.getResponseInfo(), "BannerAd", slotId, admobId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdLoaded() {// Code to be executed when an ad finishes loading.
            DebugLog.logD("zzz rect banner adloaded...");
            // A load that arrives after ads were blocked destroys the view instead of showing it.
            if (VellaRiaAd.isBlockAds()) {
                removeAdView();
                return;
            }

            if (!canShowAd) {
                hideAdView();
                return;
            }

            // Set only after the block and can-show checks pass, so a load that arrives while
            // blocked or hidden does not mark the banner loaded.
            admobLoaded = true;

            if (admobAdView != null) {
                admobAdView.setVisibility(View.VISIBLE);
            }

            if (adContainer != null) {
                adContainer.setVisibility(VISIBLE);
            }
            // Runs on every onAdLoaded call the view delivers, not only the first one.
            if (callback != null) {
                callback.onFirstShowAd();
            }

            logBigQueryEvent("ShowAdBegin", entrance, "展示横幅广告");

            try {
                AdLogger.logLoadSucEvent(admobAdView.getResponseInfo(), "BannerAd", slotId, admobId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onAdOpened() {// Code to be executed when an ad opens an overlay that
            // covers the screen.
        }
    };

    /**
     * Unlike removeAdView, keeps the shared view alive so a later request or re-add can show it
     * again.
     */
    private void hideAdView() {
        if (adContainer != null) {
            adContainer.setVisibility(GONE);
        }

        if (admobAdView != null && admobAdView.getParent() != null) {
            this.removeView(admobAdView);
        }

    }

    /**
     * Detaches the view from whichever container holds it before destroying it, then clears the
     * static field.
     */
    private void removeAdView() {
        if (adContainer != null) {
            adContainer.setVisibility(GONE);
        }

        if (admobAdView != null) {
            if (admobAdView.getParent() != null) {
                ((ViewGroup) admobAdView.getParent()).removeView(admobAdView);
            }
            admobAdView.destroy();
            admobAdView = null;
        }
    }

    /**
     * A screen that finishes while it holds the shared view releases it; the next request builds a
     * new one.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only when this instance holds the view and its activity is finishing; a detach while the
        // activity stays alive keeps the view.
        if (admobAdView != null && admobAdView.getParent() == this
                && getContext() instanceof Activity && ((Activity) getContext()).isFinishing()) {
            removeAdView();
        }
    }

    /**
     * Applies the same block and can-show checks as requestAdMobAd before moving the view.
     */
    private void reAddBannerView() {
        if (VellaRiaAd.isBlockAds()) {
            removeAdView();
            return;
        }
        if (!canShowAd) {
            hideAdView();
            return;
        }

        // Move the shared ad view into this container after a short delay
        new Handler().postDelayed(() -> {
            try {
                // Checked again inside the delayed task because removeAdView may have destroyed
                // the view during the delay.
                if (admobAdView != null) {
                    // A view held by another container or by none is moved here; if it already
                    // sits here, nothing happens.
                    if (admobAdView.getParent() != AdRectBannerView.this) {
                        if (admobAdView.getParent() != null) {
                            ((ViewGroup) admobAdView.getParent()).removeView(admobAdView);
                        }
                        // Rebinding the listeners makes this instance the receiver of later
                        // callbacks and paid events.
                        admobAdView.setAdListener(admobListener);
                        admobAdView.setOnPaidEventListener(paidListener);
                        admobAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                        AdRectBannerView.this.addView(admobAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 150);

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Caps size-driven requests at five per instance; each one rebuilds mAdSize, but the size
        // reaches the AdView only when no shared view exists yet.
        if (changeCount < 5) {//该参数并非准确的,需要控制重新请求的次数,待考虑!
            changeCount++;

            // AdSize takes dp, so the pixel sizes from layout go through DPUtils.px2dip first.
            w = DPUtils.px2dip(getContext(), w);
            h = DPUtils.px2dip(getContext(), h);

            mAdSize = new AdSize(w, h);

            requestAdMobAd();
        }

    }

    private int changeCount = 0;

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (isVisible) {
                reAddBannerView();
            }
        }

    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            if (visibility == View.VISIBLE) {
                reAddBannerView();
            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public void setAId(String id) {
        this.admobId = id;
    }

    public void setCanShowAd(boolean canShowAd) {
        this.canShowAd = canShowAd;
    }

    public void setmAdSize(AdSize mAdSize) {
        this.mAdSize = mAdSize;
    }

    /**
     * Because the flag is static, this can be true while the shared view sits in another instance.
     */
    public boolean isAdLoaded() {
        return admobAdView != null && admobLoaded;
    }

    /**
     * The values are in dp and take effect only if no shared view has been created yet.
     */
    public void setAdSizeWH(int width, int height) {
        mAdSize = new AdSize(width, height);
    }

    /**
     * Removes every child of the current parent, not just this view, and hides that parent. It
     * then fills the given container with this view, showing it now only if a load already
     * succeeded; otherwise onAdLoaded shows it.
     */
    public void setAdContainer(RelativeLayout container) {

        this.adContainer = container;
        //兼容
        if (this.getParent() != null) {
            ViewGroup oldParent = (ViewGroup) this.getParent();
            oldParent.removeAllViews();
            oldParent.setVisibility(GONE);
        }

        if (isAdLoaded()) {
            adContainer.setVisibility(View.VISIBLE);
        }

        adContainer.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void requestAdBanner() {
        requestAdMobAd();
    }

    private void logBigQueryEvent(String event, String entrance, String remark) {
        this.logBigQueryEvent(event, entrance, null, remark);
    }

    /**
     * Returns when no view exists, so events that arrive after removeAdView are not logged here.
     */
    private void logBigQueryEvent(String event, String entrance, AdValue adValue, String remark) {
        try {
            if (admobAdView == null) return;
            String adType = AdLogger.getNetworkFromAd(admobAdView.getResponseInfo());
            //get valueMicros
            String revenue = "";
            String precisionType = "";
            if (adValue != null) {
                // Micros become currency units with six fixed decimals, e.g. 1234 micros gives
                // 0.001234, formatted as "0.001234". Locale.US keeps the decimal separator a dot
                // on any device locale. Events without an AdValue leave the revenue and precision
                // fields empty.
                double valueMicros = adValue.getValueMicros() / 1000000.0;
                DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance(Locale.US);
                DecimalFormat df = new DecimalFormat("0.000000", otherSymbols);
                double result = valueMicros;
                revenue = df.format(result);
                precisionType = String.valueOf(adValue.getPrecisionType());
            }

            BigQueryLogger.getInstance().logEvent(event, "BannerAd", revenue, remark, AdBaseEvent.getAdExtension(entrance, adType, admobAdView.getAdUnitId(), precisionType));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
