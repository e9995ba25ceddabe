/*
 * A banner host that keeps one primary and one fallback AdView in static fields, so a single
 * loaded banner is shared by every instance and moves to whichever one becomes visible.
 * Construction reads the XML attributes, then can request the primary banner. If the primary
 * fails, its listener requests the fallback. Whichever banner loads destroys the other. On load,
 * block and hide, the request, re-attach and load paths check the global block-ads switch and the
 * per-instance canShowAd flag: the switch destroys both banners, and the flag only detaches them.
 */
package com.vellaria.ad.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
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
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.vellaria.ad.admob.R;
import com.vellaria.ad.util.DebugLog;
import com.velritia.collagemaker.Labels;

public class AdBannerMultiModeView extends FrameLayout {

  /**
   * Copied into the static showEntrance whenever this instance attaches a banner. Click,
   * impression and revenue logs read showEntrance, so they report the instance that attached most
   * recently.
   */
  private String entrance = Labels.decode("", "");
  private String admobId;
  private String admobId2;
  /**
   * Slot ids are passed only to AdLogger, alongside the matching ad unit id.
   */
  private String slotId = Labels.decode("", "");
  private String slotId2 = Labels.decode("", "");
  /**
   * Used only when a new AdView is created; with isFullWidth true it is replaced by the adaptive
   * size at creation time.
   */
  private AdSize mAdSize = AdSize.BANNER;
  private boolean isFullWidth = true;
  private boolean isAutoRequest = true;
  /**
   * When false, requests and re-attaches detach the banners instead of loading them; the views
   * survive in the static fields.
   */
  private boolean canShowAd = true;
  public static String showEntrance = Labels.decode("", "");
  /**
   * Shared by both slots and all instances: either listener's success sets it and either failure
   * clears it.
   */
  private static boolean admobLoaded;
  /**
   * Set on a failed load so the next request on the surviving view re-issues loadAd instead of
   * only re-attaching it.
   */
  private static boolean admobLoadFailed;
  private static boolean admobLoadFailed2;
  /**
   * Process-wide banner: any instance may adopt it, and reAddBannerView moves it out of its
   * current parent.
   */
  public static AdView admobAdView;
  public static AdView admobAdView2;
  /**
   * Reset after each load result, so a later result on the same view measures from the previous
   * result, not from the first request.
   */
  private long requestTime;
  private long requestTime2;

  public AdBannerMultiModeView(Context context) {
    this(context, null);
  }

  public AdBannerMultiModeView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * initAttrs must run first, because init reads isAutoRequest and admobId, which come from the
   * attributes.
   */
  public AdBannerMultiModeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    initAttrs(attrs);
    init();
  }

  /**
   * Converts the screen width from pixels to dp for an anchored adaptive banner in the current
   * orientation. Example: 1080 px at density 2.625 gives 411.43, truncated to 411 dp.
   */
  private static AdSize getFullWidthAdSize(Context context) {
    DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();

    float widthPixels = outMetrics.widthPixels;
    float density = outMetrics.density;

    int adWidth = (int) (widthPixels / density);

    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
  }

  private void hideAdView(AdView adView) {
    if (adView != null && adView.getParent() != null) {
      removeView(adView);
      adView.setVisibility(GONE);
    }
  }

  /**
   * Detaches both shared banners from this frame without destroying them and drops the minimum
   * height to 0 so the frame collapses. The static fields keep the views for a later re-attach.
   */
  private void hideAdView() {
    if (adContainer != null) {
      adContainer.setVisibility(GONE);
    }
    if (admobAdView != null && admobAdView.getParent() != null) {
      setMinimumHeight(0);
      removeView(admobAdView);
    }
    if (admobAdView2 != null && admobAdView2.getParent() != null) {
      setMinimumHeight(0);
      removeView(admobAdView2);
    }
  }

  /**
   * Destroys the given banner and clears whichever static field holds its ad unit id, compared
   * case-insensitively with admobId first and then admobId2.
   */
  private void removeAdView(AdView adView) {
    if (adView != null && adView.getParent() != null) {
      String uId = adView.getAdUnitId();
      removeView(adView);
      adView.destroy();
      if (uId.equalsIgnoreCase(admobId)) {
        admobAdView = null;
      } else if (uId.equalsIgnoreCase(admobId2)) {
        admobAdView2 = null;
      }
    }
  }

  /**
   * Unlike hideAdView, this removes each banner from whatever parent holds it, which may be
   * another instance, then destroys it and nulls the field, so the next request builds a fresh
   * view.
   */
  private void removeAdView() {
    if (adContainer != null) {
      adContainer.setVisibility(GONE);
    }
    if (admobAdView != null && admobAdView.getParent() != null) {
      setMinimumHeight(0);
      ((ViewGroup) admobAdView.getParent()).removeView(admobAdView);
      admobAdView.destroy();
      admobAdView = null;
    }
    if (admobAdView2 != null && admobAdView2.getParent() != null) {
      setMinimumHeight(0);
      ((ViewGroup) admobAdView2.getParent()).removeView(admobAdView2);
      admobAdView2.destroy();
      admobAdView2 = null;
    }
  }

  /**
   * A screen that finishes while it holds a shared banner releases it; the next request builds a
   * new one.
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Banners are released only when the activity is finishing, and only if they still sit in this
    // frame; a banner already moved to another screen is left alone.
    if (getContext() instanceof Activity && ((Activity) getContext()).isFinishing()) {
      if (admobAdView != null && admobAdView.getParent() == this) {
        removeAdView(admobAdView);
      }
      if (admobAdView2 != null && admobAdView2.getParent() == this) {
        removeAdView(admobAdView2);
      }
    }
  }

  /**
   * After the optional request, the frame reserves the shared banner's current height so the
   * layout does not jump when the banner is re-attached.
   */
  private void init() {
    if (isAutoRequest) {
      requestAdMobAd();
    }
    if (!VellaRiaAd.isBlockAds()) {
      if (admobAdView != null) {
        setMinimumHeight(Math.max(0, admobAdView.getHeight()));
      } else if (admobAdView2 != null) {
        setMinimumHeight(Math.max(0, admobAdView2.getHeight()));
      }
    }

  }

  /**
   * String attributes replace the defaults only when present; the three booleans default to true.
   * The TypedArray is recycled once read.
   */
  private void initAttrs(AttributeSet attrs) {
    TypedArray ta = getContext()
        .obtainStyledAttributes(attrs, R.styleable.AdBannerMultiModeView);
    if (ta.hasValue(R.styleable.AdBannerMultiModeView_multi_banner_entrance)) {
      entrance = ta.getString(R.styleable.AdBannerMultiModeView_multi_banner_entrance);
    }
    if (ta.hasValue(R.styleable.AdBannerMultiModeView_multi_banner_ad_id)) {
      admobId = ta.getString(R.styleable.AdBannerMultiModeView_multi_banner_ad_id);
    }
    if (ta.hasValue(R.styleable.AdBannerMultiModeView_multi_banner_slot_id)) {
      slotId = ta.getString(R.styleable.AdBannerMultiModeView_multi_banner_slot_id);
    }
    if (ta.hasValue(R.styleable.AdBannerMultiModeView_multi_banner_ad_id_2)) {
      admobId2 = ta.getString(R.styleable.AdBannerMultiModeView_multi_banner_ad_id_2);
    }
    if (ta.hasValue(R.styleable.AdBannerMultiModeView_multi_banner_slot_id_2)) {
      slotId2 = ta.getString(R.styleable.AdBannerMultiModeView_multi_banner_slot_id_2);
    }
    isFullWidth = ta.getBoolean(R.styleable.AdBannerMultiModeView_multi_full_width, true);
    isAutoRequest = ta.getBoolean(R.styleable.AdBannerMultiModeView_multi_auto_request, true);
    canShowAd = ta.getBoolean(R.styleable.AdBannerMultiModeView_multi_can_show, true);
    ta.recycle();
  }

  private RelativeLayout adContainer;

  /**
   * Runs the primary flow. An empty admobId does nothing. The block switch destroys both banners,
   * and a false canShowAd detaches them. With no shared view, a new one is built and loaded. An
   * existing view is reloaded only if its last load failed, then re-attached here.
   */
  private void requestAdMobAd() {
    try {
      Labels.decode("", "");
      new StringBuilder().append(Labels.decode("", ""))
          .append(admobId);

      if (TextUtils.isEmpty(admobId)) {
        return;
      }
      if (VellaRiaAd.isBlockAds()) {
        removeAdView();
        return;
      }
      if (!canShowAd) {
        hideAdView();
        return;
      }
      if (admobAdView == null) {
        DebugLog.logD(Labels.decode("", "") + admobId);
        // Prefers the context from VellaRiaAd.getCacheContext() when it is non-null; the ad size
        // is still computed from this view's context.
        admobAdView = new AdView(VellaRiaAd.getCacheContext() != null ? VellaRiaAd.getCacheContext() : getContext());
        if (isFullWidth) {
          mAdSize = getFullWidthAdSize(getContext());
        }
        admobAdView.setAdSize(mAdSize);
        admobAdView.setAdUnitId(admobId);
        admobAdView.setAdListener(admobListener);
        admobAdView.setOnPaidEventListener(paidListener);
        // Stops the banner's child views from taking focus.
        admobAdView.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // MATCH_PARENT width and WRAP_CONTENT height.
        addView(admobAdView, new ViewGroup.LayoutParams(-1, -2));
        showEntrance = this.entrance;
        requestTime = System.currentTimeMillis();
        AdRequest request = new AdRequest.Builder().build();
        admobAdView.loadAd(request);

        AdLogger.logAdRequestEvent(Labels.decode("", ""), slotId, admobId);
      } else {
        // The flag is cleared before the reload, so a second call made before the result arrives
        // does not start another load.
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
   * Mirrors requestAdMobAd for the fallback slot; the primary listener calls it on failure. It
   * returns at once if admobId2 is empty.
   */
  private void requestAdMobAd2() {
    try {
      Labels.decode("", "");
      new StringBuilder().append(Labels.decode("", ""))
          .append(admobId2);

      if (TextUtils.isEmpty(admobId2)) {
        return;
      }
      if (VellaRiaAd.isBlockAds()) {
        removeAdView();
        return;
      }
      if (!canShowAd) {
        hideAdView();
        return;
      }
      if (admobAdView2 == null) {
        DebugLog.logD(Labels.decode("", "") + admobId2);
        admobAdView2 = new AdView(VellaRiaAd.getCacheContext() != null ? VellaRiaAd.getCacheContext() : getContext());
        if (isFullWidth) {
          mAdSize = getFullWidthAdSize(getContext());
        }
        admobAdView2.setAdSize(mAdSize);
        admobAdView2.setAdUnitId(admobId2);
        admobAdView2.setAdListener(admobListener2);
        admobAdView2.setOnPaidEventListener(paidListener2);
        admobAdView2.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(admobAdView2, new ViewGroup.LayoutParams(-1, -2));
        showEntrance = this.entrance;
        requestTime2 = System.currentTimeMillis();
        AdRequest request = new AdRequest.Builder().build();
        admobAdView2.loadAd(request);

        AdLogger.logAdRequestEvent(Labels.decode("", ""), slotId2, admobId2);
      } else {
        if (admobLoadFailed2) {
          admobLoadFailed2 = false;
          admobAdView2.setAdListener(admobListener2);
          admobAdView2.setOnPaidEventListener(paidListener2);
          admobAdView2.loadAd(new AdRequest.Builder().build());
        }
        reAddBannerView2();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Primary listener: a success shows the primary and destroys the fallback; a failure hands over
   * to the fallback.
   */
  private AdListener admobListener = new AdListener() {
    @Override
    public void onAdLoaded() {
      DebugLog
          .logD(Labels.decode("", "") + admobId);
      if (VellaRiaAd.isBlockAds()) {
        removeAdView();
        return;
      }
      if (!canShowAd) {
        hideAdView();
        return;
      }
      // The shared flag cannot tell which slot loaded; isAdLoaded pairs it with the non-null
      // views.
      admobLoaded = true;
      isRequestingHigh = false;

      if (admobAdView != null) {
        // Reserving the banner's height keeps the frame from collapsing while the banner is moved
        // between screens.
        setMinimumHeight(Math.max(0, admobAdView.getHeight()));
        admobAdView.setVisibility(VISIBLE);
        // Only one banner stays alive after a primary success.
        removeAdView(admobAdView2);
      }
      if (adContainer != null) {
        adContainer.setVisibility(VISIBLE);
      }
      // Runs on every successful load of either slot, including later loads on the same view.
      if (callback != null) {
        callback.onFirstShowAd();
      }

      try {
        // Example: with requestTime at 10,000 and now at 11,250, loadTime is 1,250 ms.
        long loadTime = System.currentTimeMillis() - requestTime;
        AdLogger.logLoadSucEvent(admobAdView.getResponseInfo(), Labels.decode("",
            ""), slotId, admobId, loadTime);
        requestTime = System.currentTimeMillis();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
      DebugLog.logD(Labels.decode("", "") + admobId);
      admobLoaded = false;
      admobLoadFailed = true;
      isRequestingHigh = false;
      // The primary never calls onAdLoadFail itself. With an empty admobId2, the fallback request
      // returns early and the callback never learns of the failure.
      requestAdMobAd2();
      try {
        long loadTime = System.currentTimeMillis() - requestTime;
        AdLogger.logLoadFailEvent(Labels.decode("", "")
            , slotId, admobId,
            adError.getCode(),
            loadTime);

        requestTime = System.currentTimeMillis();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onAdOpened() {

    }

    @Override
    public void onAdClicked() {
      try {
        // The try keeps a logging failure from skipping the callback below.
        AdLogger.logClickEvent(admobAdView.getResponseInfo(), Labels.decode("",
            ""), slotId, admobId,
            showEntrance);
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (callback != null) {
        callback.onClickedAd();
      }
    }

    @Override
    public void onAdImpression() {
      try {
        AdLogger.logShowEvent(admobAdView.getResponseInfo(), Labels.decode("",
            ""), slotId, admobId, showEntrance);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onAdClosed() {

    }
  };

  /**
   * Fallback listener: a success destroys the primary, and a failure ends the chain and notifies
   * the callback.
   */
  private AdListener admobListener2 = new AdListener() {
    @Override
    public void onAdLoaded() {
      DebugLog
          .logD(Labels.decode("", "") + admobId2);
      if (VellaRiaAd.isBlockAds()) {
        removeAdView();
        return;
      }
      if (!canShowAd) {
        hideAdView();
        return;
      }
      if (admobAdView != null) {
        // Whichever slot loads last destroys the other one.
        removeAdView(admobAdView);
      }
      admobLoaded = true;
      if (admobAdView2 != null) {
        setMinimumHeight(Math.max(0, admobAdView2.getHeight()));
        admobAdView2.setVisibility(VISIBLE);
      }
      if (adContainer != null) {
        adContainer.setVisibility(VISIBLE);
      }

      if (callback != null) {
        callback.onFirstShowAd();
      }
      try {
        long loadTime = System.currentTimeMillis() - requestTime2;
        AdLogger.logLoadSucEvent(admobAdView2.getResponseInfo(), Labels.decode("",
            ""), slotId2,
            admobId2, loadTime);
        requestTime2 = System.currentTimeMillis();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
      DebugLog.logD(Labels.decode("", "") + admobId2);
      admobLoaded = false;
      admobLoadFailed2 = true;
      // The primary view is not destroyed on a primary failure and admobLoadFailed stays set, so
      // the next requestAdMobAd reloads it.
      if (adContainer != null) {
        adContainer.setVisibility(GONE);
      }
      if (callback != null) {
        callback.onAdLoadFail();
      }
      try {
        long loadTime = System.currentTimeMillis() - requestTime2;
        AdLogger.logLoadFailEvent(Labels.decode("", ""), slotId2, admobId2,
            adError.getCode(), loadTime);
        requestTime2 = System.currentTimeMillis();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onAdOpened() {

    }

    @Override
    public void onAdClicked() {
      try {
        AdLogger
            .logClickEvent(admobAdView2.getResponseInfo(), Labels.decode("", ""),
                slotId2, admobId2, showEntrance);
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (callback != null) {
        callback.onClickedAd();
      }
    }

    @Override
    public void onAdImpression() {
      try {
        AdLogger.logShowEvent(admobAdView2.getResponseInfo(), Labels.decode("",
            ""), slotId2, admobId2, showEntrance);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onAdClosed() {

    }


  };

  /**
   * Sends three revenue logs per paid event; the adapter class name is included when response info
   * is available.
   */
  private OnPaidEventListener paidListener = new OnPaidEventListener() {
    @Override
    public void onPaidEvent(@NonNull AdValue adValue) {
      try {
        AdLogger.logRevenueEvent(admobAdView.getResponseInfo(), Labels.decode("",
            ""), slotId, admobId, showEntrance, adValue);
        AdLogger.logAdPaidEvent(adValue,
            admobAdView == null || admobAdView.getResponseInfo() == null ? Labels.decode("",
                "") : admobAdView
                .getResponseInfo().getMediationAdapterClassName());
        AdLogger.loadPurchaseAdPaidEvent(adValue, 0.0);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  private OnPaidEventListener paidListener2 = new OnPaidEventListener() {
    @Override
    public void onPaidEvent(@NonNull AdValue adValue) {
      try {
        AdLogger.logRevenueEvent(admobAdView2.getResponseInfo(), Labels.decode("",
            ""), slotId2,
            admobId2, showEntrance, adValue);
        AdLogger.logAdPaidEvent(adValue, admobAdView2 == null || admobAdView2
            .getResponseInfo() == null ? Labels.decode("", "") : admobAdView2
            .getResponseInfo().getMediationAdapterClassName());
        AdLogger.loadPurchaseAdPaidEvent(adValue, 0.0);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  private boolean isRequestingHigh;

  /**
   * Moves the shared primary banner into this frame when another parent holds it. The listeners
   * are rebound because each instance owns its own listener objects, so later callbacks use this
   * instance's callback, canShowAd and adContainer.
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
    try {
      if (admobAdView != null && admobAdView.getParent() != this) {
        DebugLog.logD(
            Labels.decode("", "") + admobId);
        if (admobAdView.getParent() != null) {
          ViewGroup viewGroup = (ViewGroup) admobAdView.getParent();

          // The previous parent keeps the banner's height, so that screen does not collapse when
          // the banner leaves.
          viewGroup.setMinimumHeight(Math.max(0, admobAdView.getHeight()));
          viewGroup.removeView(admobAdView);
        }
        admobAdView.setAdListener(admobListener);
        admobAdView.setOnPaidEventListener(paidListener);
        admobAdView.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(admobAdView, new ViewGroup.LayoutParams(-1, -2));
        showEntrance = this.entrance;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Fallback counterpart of reAddBannerView, with the same steps.
   */
  private void reAddBannerView2() {
    if (VellaRiaAd.isBlockAds()) {
      removeAdView();
      return;
    }
    if (!canShowAd) {
      hideAdView();
      return;
    }
    try {
      if (admobAdView2 != null && admobAdView2.getParent() != this) {
        DebugLog.logD(
            Labels.decode("", "") + admobId2);
        if (admobAdView2.getParent() != null) {
          ViewGroup viewGroup = (ViewGroup) admobAdView2.getParent();

          viewGroup.setMinimumHeight(Math.max(0, admobAdView2.getHeight()));
          viewGroup.removeView(admobAdView2);
        }
        admobAdView2.setAdListener(admobListener2);
        admobAdView2.setOnPaidEventListener(paidListener2);
        admobAdView2.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(admobAdView2, new ViewGroup.LayoutParams(-1, -2));
        showEntrance = this.entrance;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // Below API 24, visibility changes arrive here. At API 24 and above, onVisibilityAggregated
    // handles them, so each visible transition re-attaches the banners only once.
    if (Build.VERSION.SDK_INT < 24) {
      if (visibility == VISIBLE) {
        reAddBannerView();
        reAddBannerView2();
      }
    }

  }

  @Override
  public void onVisibilityAggregated(boolean isVisible) {
    super.onVisibilityAggregated(isVisible);
    // Each re-attach acts only if its banner exists and sits outside this frame, so calling both
    // is harmless.
    if (Build.VERSION.SDK_INT >= 24) {
      if (isVisible) {
        reAddBannerView();
        reAddBannerView2();
      }
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
  }

  /**
   * True when the shared loaded flag is set and at least one banner view still exists.
   */
  public boolean isAdLoaded() {
    return (admobAdView != null && admobLoaded)
        || (admobAdView2 != null && admobLoaded);
  }

  /**
   * onFirstShowAd fires on each success of either slot, onClickedAd on each click, and
   * onAdLoadFail only when the fallback fails.
   */
  public interface Callback {
    void onFirstShowAd();

    void onClickedAd();

    void onAdLoadFail();
  }

  private Callback callback;

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  /**
   * Affects only views created later, and is overwritten at creation when isFullWidth is true.
   */
  public void setmAdSize(AdSize mAdSize) {
    this.mAdSize = mAdSize;
  }

  /**
   * The size is computed from the activity now, but creation recomputes it from this view's
   * context because isFullWidth is true.
   */
  public void setFullWidthAd(Activity activity) {
    this.isFullWidth = true;
    mAdSize = getFullWidthAdSize(activity);
  }

  /**
   * Entry point when the auto-request attribute is false; it starts with the primary slot only.
   */
  public void requestAdBanner() {
    requestAdMobAd();
  }

  /**
   * Must be set before the primary fails for the fallback to be requested.
   */
  public void setAId2(String admobId2) {
    this.admobId2 = admobId2;
  }

  public void setAId(String admobId) {
    this.admobId = admobId;
  }

  public void setEntrance(String entrance) {
    this.entrance = entrance;
  }

  /**
   * Takes this frame out of its current parent by removing every child of that parent, not just
   * this view, and hiding it. Then it fills the new container. The container is shown now only if
   * a banner is already loaded; otherwise onAdLoaded shows it.
   */
  public void setAdContainer(RelativeLayout adContainer) {
    this.adContainer = adContainer;
    if (getParent() != null) {
      ViewGroup oldParent = (ViewGroup) getParent();
      oldParent.removeAllViews();
      oldParent.setVisibility(GONE);
    }
    if (isAdLoaded()) {
      this.adContainer.setVisibility(VISIBLE);
    }
    this.adContainer.addView(this, new ViewGroup.LayoutParams(-1, -1));
  }

  /**
   * Starts both loads together; whichever succeeds second destroys the other in its onAdLoaded.
   */
  private void requestMultiAd() {
    requestAdMobAd();
    requestAdMobAd2();
  }

  /**
   * Takes effect on the next request, re-attach or load result; banners already showing are not
   * hidden now.
   */
  public void setCanShowAd(boolean canShowAd) {
    this.canShowAd = canShowAd;
  }
}
