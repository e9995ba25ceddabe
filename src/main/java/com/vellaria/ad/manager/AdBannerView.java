/*
 * Hosts one AdMob banner that all instances share through static fields, so a single loaded ad
 * moves between screens instead of being reloaded for each. The first requestAdMobAd creates the
 * AdView, adds it to this view and loads it; later requests reuse it, reloading only after a
 * failed load, and reattach it through reAddBannerView. When an instance becomes visible, it also
 * pulls the banner into itself and points the banner's listeners at itself, so load, click,
 * impression and paid callbacks reach that instance's Callback and the AdLogger and BigQueryLogger
 * calls. The block flag and canShowAd are checked on every path.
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
import com.vellaria.ad.util.DebugLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 封装AdView
 */
public class AdBannerView extends FrameLayout {
    /**
     * Default size; requestAdMobAd replaces it with the adaptive full-width size when isFullWidth
     * is true, and it is only applied when the shared AdView is first created.
     */
    private AdSize mAdSize = AdSize.BANNER;
    private RelativeLayout adContainer;
    private Callback callback;
    private String entrance = "";//入口
    private boolean isFullWidth = true;//是否是满屏宽度
    /**
     * The one AdView shared by every instance; whichever instance last attached it is its parent
     * and owns its listeners.
     */
    public static AdView admobAdView;
    /**
     * Static like the AdView, so these flags describe the shared banner's latest load, not this
     * instance.
     */
    private static boolean admobLoaded = false;//AdMob广告是否加载成功
    /**
     * Set on a failed load so the next requestAdMobAd reloads the existing AdView instead of only
     * reattaching it.
     */
    private static boolean admobLoadFailed = false;
    private String admobId;
    private boolean isAutoRequest = true;//是否进来就请求广告，默认请求广告
    private boolean canShowAd = true;//是否能显示广告
    private String slotId;
    public AdBannerView(Context context) {
        this(context, null);
    }

    public AdBannerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes are read before init, so XML values for the ad unit id, auto_request and can_show
     * decide whether the constructor loads at once; with no ad unit id the request returns early,
     * and a later requestAdBanner after setAId is needed.
     */
    public AdBannerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
        init();
    }

    private void initAttrs(AttributeSet attrs) {
        // With null attrs (code-only constructors) every lookup falls back to its default.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.AdBannerView);
        admobId = typedArray.getString(R.styleable.AdBannerView_banner_ad_id);
        slotId = typedArray.getString(R.styleable.AdBannerView_banner_slot_id);
        isFullWidth = typedArray.getBoolean(R.styleable.AdBannerView_full_width, true);
        // If the attribute is absent the "" default is kept.
        String entranceAttr = typedArray.getString(R.styleable.AdBannerView_banner_entrance);
        if (entranceAttr != null) entrance = entranceAttr;
        isAutoRequest = typedArray.getBoolean(R.styleable.AdBannerView_auto_request, true);
        canShowAd = typedArray.getBoolean(R.styleable.AdBannerView_can_show, true);
        typedArray.recycle();
    }

    /**
     * Captures this instance; because the AdView is shared, callbacks go to whichever instance set
     * this listener last.
     */
    private AdListener admobListener = new AdListener() {

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            DebugLog.logD("zzz banner onAdFailedToLoad...");
            // Clearing admobLoaded makes isAdLoaded false for every instance, and admobLoadFailed
            // arms the reload path in requestAdMobAd.
            admobLoaded = false;
            admobLoadFailed = true;
            //Admob广告是否加载成功
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
            if (callback != null) {
                callback.onAdLoadFail();
            }
            try {
                AdLogger.logLoadFailEvent(AdBaseEvent.AD_TYPE_BANNER, slotId, admobId, loadAdError.getCode());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onAdClicked() {
            logBigQueryEvent(AdBaseEvent.ClickAd, entrance, "点击横幅广告");
            if (callback != null) {
                callback.onClickedAd();
            }
            try {
                AdLogger.logClickEvent(admobAdView.getResponseInfo(), AdBaseEvent.AD_TYPE_BANNER, slotId, admobId);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onAdLoaded() {
            DebugLog.logD("zzz banner adloaded...");
            // Checked again on load because blocking may have started while the request was
            // pending; removeAdView destroys the banner, so the next request builds a new one.
            if (VellaRiaAd.isBlockAds()) {
                removeAdView();
                return;
            }
            // Only detaches and hides; the AdView survives and admobLoaded is left as it was, so a
            // later visible instance can reattach it.
            if (!canShowAd) {
                hideAdView();
                return;
            }
            admobLoaded = true;
            if (admobAdView != null) {
                admobAdView.setVisibility(View.VISIBLE);
            }
            if (adContainer != null) {
                adContainer.setVisibility(View.VISIBLE);
            }
            if (callback != null) {
                // Runs on every successful load that reaches this listener, including reloads
                // after a failure.
                callback.onFirstShowAd();
            }
            logBigQueryEvent(AdBaseEvent.ShowAdBegin, entrance, "展示横幅广告");
            try {
                AdLogger.logLoadSucEvent(admobAdView.getResponseInfo(), AdBaseEvent.AD_TYPE_BANNER, slotId, admobId);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onAdImpression() {
            try {
                AdLogger.logShowEvent(admobAdView.getResponseInfo(), AdBaseEvent.AD_TYPE_BANNER, slotId, admobId);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    private OnPaidEventListener paidListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(@NonNull AdValue adValue) {
            try {
                AdLogger.logRevenueEvent(admobAdView.getResponseInfo(), AdBaseEvent.AD_TYPE_BANNER, slotId, admobId, adValue);
                // Passes the mediation adapter class name, or "unknown" when the banner or its
                // response info is missing.
                AdLogger.logAdPaidEvent(adValue, admobAdView == null || admobAdView.getResponseInfo() == null ? "unknown" : admobAdView.getResponseInfo().getMediationAdapterClassName());
                AdLogger.loadPurchaseAdPaidEvent(adValue, 0.0);
                logBigQueryEvent(AdBaseEvent.AdRevenue, entrance, adValue, "广告收益");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Converts the screen width from pixels to dp, truncating, before asking for an anchored
     * adaptive size; for example 1080 px at density 2.75 gives 392 dp.
     */
    private static AdSize getFullWidthAdSize(Context context) {
        int adWidth;
        DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    /**
     * 隐藏广告
     */
    private void hideAdView() {
        // Unlike removeAdView this keeps the AdView alive, so reAddBannerView can show it again
        // without a new request.
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
        if (admobAdView != null && admobAdView.getParent() != null) {
            removeView(admobAdView);
        }

    }

    private void init() {
        if (isAutoRequest) {
            requestAdMobAd();
        }

    }

    public boolean isAdLoaded() {
        // Also false after removeAdView has nulled the banner, even though admobLoaded may still
        // be true.
        return admobAdView != null && admobLoaded;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // On API 24 and above this callback drives reattachment; below it, onVisibilityChanged
        // does, and the opposite guards make only one of the two act.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        if (isVisible) {
            reAddBannerView();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return;
        }
        if (visibility == View.VISIBLE) {
            reAddBannerView();
        }
    }

    /**
     * A screen that finishes while it holds the shared banner releases it; the next request builds a
     * new one.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only releases the banner when this view holds it and its activity is finishing; detaches
        // that do not end the activity leave the banner for reuse.
        if (admobAdView != null && admobAdView.getParent() == this
                && getContext() instanceof Activity && ((Activity) getContext()).isFinishing()) {
            removeAdView();
        }
    }

    public void requestAdBanner() {
        requestAdMobAd();
    }

    private void logBigQueryEvent(String event, String entrance, String type) {
        logBigQueryEvent(event, entrance, null, type);
    }

    private void logBigQueryEvent(String event, String entrance, AdValue adValue, String type) {
        try {
            // With no banner there is no response info or ad unit id to report, so nothing is
            // logged.
            if (admobAdView == null) return;
            String adSource = AdLogger.getNetworkFromAd(admobAdView.getResponseInfo());
            String amount = "";
            String precisionType = "";
            if (adValue != null) {
                // Micros are divided by one million and printed with six decimals; for example
                // 1234 micros gives "0.001234". Locale.US keeps the separator a dot.
                double adValueDouble = adValue.getValueMicros() / 1000000d;
                DecimalFormat df = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));
                amount = df.format(adValueDouble);
                // Left empty for non-revenue events, so getAdExtension omits the currency part.
                precisionType = String.valueOf(adValue.getPrecisionType());
            }
            BigQueryLogger.getInstance().logEvent(event, AdBaseEvent.AD_TYPE_BANNER, amount, type, AdBaseEvent.getAdExtension(entrance, adSource, admobAdView.getAdUnitId(), precisionType));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void reAddBannerView() {
        if (VellaRiaAd.isBlockAds()) {
            removeAdView();
            return;
        }
        if (!canShowAd) {
            hideAdView();
            return;
        }
        // Move the shared banner into this view if it is not already attached here
        new Handler().postDelayed(() -> {
            try {
                if (admobAdView != null && admobAdView.getParent() != AdBannerView.this) {
                    if (admobAdView.getParent() != null) {
                        ((ViewGroup) admobAdView.getParent()).removeView(admobAdView);
                    }
                    // Rebinding the listeners makes this instance's callbacks and logging fields
                    // the ones used for later events.
                    admobAdView.setAdListener(admobListener);
                    admobAdView.setOnPaidEventListener(paidListener);
                    // Keeps the ad's child views from taking focus.
                    admobAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    addView(admobAdView, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
                , 150);
    }

    public void setAId(String admobId) {
        this.admobId = admobId;
    }

    public void setAdContainer(RelativeLayout adContainer) {
        this.adContainer = adContainer;
        // Detaching from the current parent clears all of that parent's children and hides it, not
        // just this view.
        if (getParent() != null) {
            ViewGroup oldParent = (ViewGroup) getParent();
            oldParent.removeAllViews();
            oldParent.setVisibility(GONE);
        }
        // Shows the container now only when the banner already loaded; otherwise onAdLoaded shows
        // it.
        if (isAdLoaded()) {
            adContainer.setVisibility(VISIBLE);
        }
        this.adContainer.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setCanShowAd(boolean canShowAd) {
        this.canShowAd = canShowAd;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public void setFullWidthAd(Activity activity) {
        isFullWidth = true;
        // The size only takes effect if this runs before the shared AdView is created, and
        // requestAdMobAd recomputes it from getContext() anyway because isFullWidth is now true.
        mAdSize = getFullWidthAdSize(activity);
    }

    public void setmAdSize(AdSize mAdSize) {
        this.mAdSize = mAdSize;
    }

    private void removeAdView() {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
        // A banner with no parent is neither destroyed nor cleared, so it stays shared.
        if (admobAdView != null && admobAdView.getParent() != null) {
            ((ViewGroup) admobAdView.getParent()).removeView(admobAdView);
            admobAdView.destroy();
            admobAdView = null;
        }
    }

    private void requestAdMobAd() {
        try {
            String log = "AdBannerView requestAdMobAd..." + admobId;
            // An empty or null ad unit id stops the request before any blocking or visibility
            // handling.
            if (TextUtils.isEmpty(admobId)) return;
            if (VellaRiaAd.isBlockAds()) {
                removeAdView();
                return;
            }
            if (!canShowAd) {
                hideAdView();
                return;
            }
            if (admobAdView == null) {
                // Prefers the cached context from VellaRiaAd so the shared AdView is not built on
                // this screen's context when one is available.
                admobAdView = new AdView(VellaRiaAd.getCacheContext() != null ? VellaRiaAd.getCacheContext() : getContext());
                if (isFullWidth) {
                    mAdSize = getFullWidthAdSize(getContext());
                }
                // Size and ad unit id are set only here, once per AdView, before the first loadAd.
                admobAdView.setAdSize(mAdSize);
                admobAdView.setAdUnitId(admobId);
                admobAdView.setAdListener(admobListener);
                admobAdView.setOnPaidEventListener(paidListener);
                admobAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                addView(admobAdView, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                AdRequest adRequest = new AdRequest.Builder().build();
                admobAdView.loadAd(adRequest);
            } else {
                // Later instances reuse the existing banner, loading a new request only if the last one failed.
                if (admobLoadFailed) {
                    admobLoadFailed = false;
                    admobAdView.setAdListener(admobListener);
                    admobAdView.setOnPaidEventListener(paidListener);
                    admobAdView.loadAd(new AdRequest.Builder().build());
                }
                // Runs even while a reload is pending, so the banner is moved here and shown when
                // that load completes.
                reAddBannerView();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives events of the shared banner while this instance's listeners are bound to it.
     */
    public interface Callback {
        void onFirstShowAd();

        void onAdLoadFail();

        void onClickedAd();
    }
}
