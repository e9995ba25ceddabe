/*
 * Keeps one lazily created singleton that loads, holds and shows a single interstitial ad for the
 * extra low-tier unit id read from VellaRiaAd, using the Google Mobile Ads SDK. A load starts from
 * requestInterstitialAd, or from the first AdInitEvent on the RxBus when the request came before
 * the ad layer finished initializing. Two SDK callback objects, built once in initAd, move the
 * shared fields isRequesting, hasAdToShow, lowIntersAd and showEntrance through load, show,
 * dismiss and failure. Each step is logged through AdLogger and passed on to registered
 * InterstitialAdCallback listeners, while showIntersAdNoLimit displays the held ad and reports the
 * show to BidIntersAdManager.
 */
package com.vellaria.ad.manager;

import android.app.Activity;
import android.content.Context;
import android.os.BaseBundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.vellaria.ad.event.AdInitEvent;
import com.vellaria.ad.util.DebugLog;
import com.velritia.collagemaker.Labels;

import io.reactivex.disposables.Disposable;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import app.rxutils.SchedulerTransformers;
import app.rxutils.bus.RxBus;

public final class LowIntersAdManager {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to an instance whose constructor has not finished.
     */
    private static volatile LowIntersAdManager sInstance;
    private FullScreenContentCallback adActionCallback;
    private InterstitialAdLoadCallback adLoadCallback;
    /**
     * Copy-on-write list, so SDK callbacks can iterate it while other code adds or removes
     * listeners without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<InterstitialAdCallback> callbacks;
    /**
     * Subscription to AdInitEvent, created in initAd and disposed by onAdInit once the first event
     * arrives.
     */
    private Disposable initDisposable;
    private InterstitialAd lowIntersAd;
    /**
     * True from the moment a load is started until the SDK reports success or failure; it stops a
     * second load from starting meanwhile.
     */
    private boolean isRequesting = false;
    /**
     * Wall-clock start of the latest load, used to log load duration; a request at 1000 ms that
     * loads at 1850 ms is logged as 850 ms.
     */
    private long requestTime = 0;
    /**
     * True from a successful load until the ad is shown, fails to show or is destroyed, so a new
     * request cannot replace an ad that is still waiting.
     */
    private boolean hasAdToShow = false;
    /**
     * Records that requestInterstitialAd was called before init, so onAdInit can run the load
     * later.
     */
    private boolean hasManualRequest = false;
    /**
     * Entry label passed to showIntersAdNoLimit, attached to show, click, close, revenue and
     * failure logs, and cleared on close or show failure.
     */
    private String showEntrance = null;
    private long autoRequestInterval = 200;

    private LowIntersAdManager() {
        // Callbacks and the init subscription exist before getInstance publishes the instance, so
        // no load can run with a null callback.
        initAd();
    }

    /**
     * Runs the same guarded load as requestInterstitialAd, but when init has not happened it
     * simply returns instead of setting hasManualRequest; onAdInit is its only caller.
     */
    private void autoRequestAfterInit() {
        if (!VellaRiaAd.isHasInit()) {
            return;
        }
        if (VellaRiaAd.isBlockAds) {
            return;
        }
        DebugLog.logD(Labels.get("", ""), Labels.get("", "") + this.isRequesting + Labels.get("", "") + this.hasAdToShow + Labels.get("", "") + VellaRiaAd.sExtraLowIntersId);
        // At most one load is pending or one loaded ad is waiting at any time; an empty unit id
        // means nothing is configured to load.
        if (TextUtils.isEmpty(VellaRiaAd.sExtraLowIntersId) || this.isRequesting || this.hasAdToShow) {
            return;
        }
        try {
            this.requestTime = System.currentTimeMillis();
            AdRequest build = new AdRequest.Builder().build();
            Context context = VellaRiaAd.applicationContext;
            String str = VellaRiaAd.sExtraLowIntersId;
            // isRequesting is set only after load returns, so if load throws the flag stays false
            // and a later request can retry.
            InterstitialAd.load(context, str, build, this.adLoadCallback);
            this.isRequesting = true;
            AdLogger.logAdRequestEvent(Labels.get("", ""), VellaRiaAd.sExtraLowIntersName, VellaRiaAd.sExtraLowIntersId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked locking: the unsynchronized check avoids the lock once the instance exists,
     * and the second check inside the lock stops two threads from both constructing one.
     */
    public static LowIntersAdManager getInstance() {
        if (sInstance == null) {
            synchronized (LowIntersAdManager.class) {
                if (sInstance == null) {
                    sInstance = new LowIntersAdManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Builds the load and full-screen callbacks once; every later load reuses the same objects, so
     * they read and write the manager's fields rather than holding per-load state.
     */
    private void initAd() {
        this.callbacks = new CopyOnWriteArrayList<>();
        this.adLoadCallback = new InterstitialAdLoadCallback() {
            @Override // com.google.android.gms.ads.AdLoadCallback
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // A failed load clears all three state fields, so the next requestInterstitialAd
                // passes its guard and starts over.
                LowIntersAdManager.this.isRequesting = false;
                LowIntersAdManager.this.hasAdToShow = false;
                LowIntersAdManager.this.lowIntersAd = null;
                DebugLog.logD(Labels.get("", ""), Labels.get("", "") + loadAdError.getMessage());
                try {
                    // Time since requestTime, logged with the SDK error code as the load duration.
                    long currentTimeMillis = System.currentTimeMillis() - LowIntersAdManager.this.requestTime;
                    AdLogger.logLoadFailEvent(Labels.get("", ""), VellaRiaAd.sExtraLowIntersName, VellaRiaAd.sExtraLowIntersId, loadAdError.getCode(), currentTimeMillis);
                    // Each non-null listener hears the failure; exceptions from logging or
                    // listeners are caught and printed so they do not reach the SDK.
                    if (LowIntersAdManager.this.callbacks != null) {
                        Iterator it = LowIntersAdManager.this.callbacks.iterator();
                        while (it.hasNext()) {
                            InterstitialAdCallback interstitialAdCallback = (InterstitialAdCallback) it.next();
                            if (interstitialAdCallback != null) {
                                interstitialAdCallback.onInterstitialAdFailed();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override // com.google.android.gms.ads.AdLoadCallback
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                // Flags are updated before the try block, so the state reflects the loaded ad even
                // if the logging below throws.
                LowIntersAdManager.this.isRequesting = false;
                LowIntersAdManager.this.hasAdToShow = true;
                try {
                    LowIntersAdManager.this.lowIntersAd = interstitialAd;
                    DebugLog.logV(Labels.get("", ""), Labels.get("", "") + LowIntersAdManager.this.lowIntersAd.getAdUnitId());
                    long currentTimeMillis = System.currentTimeMillis() - LowIntersAdManager.this.requestTime;
                    AdLogger.logLoadSucEvent(LowIntersAdManager.this.lowIntersAd.getResponseInfo(), Labels.get("", ""), VellaRiaAd.sExtraLowIntersName, VellaRiaAd.sExtraLowIntersId, currentTimeMillis);
                    // The full-screen callback must be attached before any show so that shown,
                    // clicked, dismissed and show-failure events come back to this manager.
                    LowIntersAdManager.this.lowIntersAd.setFullScreenContentCallback(LowIntersAdManager.this.adActionCallback);
                    // Each paid event is logged for revenue, including the current entry label,
                    // and its value is forwarded to listeners through onAdValue.
                    LowIntersAdManager.this.lowIntersAd.setOnPaidEventListener(adValue -> {
                        try {
                            AdLogger.logRevenueEvent(LowIntersAdManager.this.lowIntersAd.getResponseInfo(), Labels.get("", ""), VellaRiaAd.sExtraLowIntersName, VellaRiaAd.sExtraLowIntersId, LowIntersAdManager.this.showEntrance, adValue);
                            AdLogger.logAdPaidEvent(adValue, LowIntersAdManager.this.lowIntersAd.getResponseInfo().getMediationAdapterClassName());
                            AdLogger.loadPurchaseAdPaidEvent(adValue, 0.0d);
                            LowIntersAdManager.this.onAdValue(adValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Listeners are notified in a separate try so an exception while setting up the ad
                // above still lets them learn it loaded.
                try {
                    if (LowIntersAdManager.this.callbacks != null) {
                        Iterator it = LowIntersAdManager.this.callbacks.iterator();
                        while (it.hasNext()) {
                            InterstitialAdCallback interstitialAdCallback = (InterstitialAdCallback) it.next();
                            if (interstitialAdCallback != null) {
                                interstitialAdCallback.onInterstitialAdLoaded();
                            }
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        };
        // Full-screen callback shared by every loaded ad; it tracks the display lifecycle and
        // reads lowIntersAd and showEntrance as they stand when each event fires.
        this.adActionCallback = new FullScreenContentCallback() {
            @Override // com.google.android.gms.ads.FullScreenContentCallback
            public void onAdClicked() {
                super.onAdClicked();
                try {
                    AdLogger.logClickEvent(LowIntersAdManager.this.lowIntersAd.getResponseInfo(), Labels.get("", ""), VellaRiaAd.sExtraLowIntersName, VellaRiaAd.sExtraLowIntersId, LowIntersAdManager.this.showEntrance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override // com.google.android.gms.ads.FullScreenContentCallback
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                DebugLog.logD(Labels.get("", ""), Labels.get("", ""));
                // The close is logged before showEntrance is cleared so the event still carries
                // the entry label.
                AdLogger.logCloseEvent(LowIntersAdManager.this.lowIntersAd.getResponseInfo(), Labels.get("", ""), VellaRiaAd.sExtraLowIntersName, VellaRiaAd.sExtraLowIntersId, LowIntersAdManager.this.showEntrance);
                // After dismissal all display state is reset, which re-opens the guard in
                // requestInterstitialAd for the next load.
                LowIntersAdManager.this.hasAdToShow = false;
                LowIntersAdManager.this.lowIntersAd = null;
                LowIntersAdManager.this.showEntrance = null;
                try {
                    if (LowIntersAdManager.this.callbacks != null) {
                        Iterator it = LowIntersAdManager.this.callbacks.iterator();
                        while (it.hasNext()) {
                            InterstitialAdCallback interstitialAdCallback = (InterstitialAdCallback) it.next();
                            if (interstitialAdCallback != null) {
                                interstitialAdCallback.onInterstitialAdClosed();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override // com.google.android.gms.ads.FullScreenContentCallback
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                DebugLog.logD(Labels.get("", ""), Labels.get("", ""));
                // A show failure drops the ad just as a load failure does, and listeners receive
                // the same onInterstitialAdFailed signal.
                LowIntersAdManager.this.hasAdToShow = false;
                LowIntersAdManager.this.lowIntersAd = null;
                // The entry label is concatenated into the feedback event before it is cleared on
                // the next line.
                AdLogger.logAdFailFeedbackEvent(Labels.get("", "") + LowIntersAdManager.this.showEntrance, Labels.get("", ""));
                LowIntersAdManager.this.showEntrance = null;
                try {
                    if (LowIntersAdManager.this.callbacks != null) {
                        Iterator it = LowIntersAdManager.this.callbacks.iterator();
                        while (it.hasNext()) {
                            InterstitialAdCallback interstitialAdCallback = (InterstitialAdCallback) it.next();
                            if (interstitialAdCallback != null) {
                                interstitialAdCallback.onInterstitialAdFailed();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override // com.google.android.gms.ads.FullScreenContentCallback
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override // com.google.android.gms.ads.FullScreenContentCallback
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                // hasAdToShow drops at show time, but lowIntersAd is kept until dismissal so click
                // and close logging can still read its response info; canShowNoLimit therefore
                // keeps returning true while the ad is on screen.
                LowIntersAdManager.this.hasAdToShow = false;
                DebugLog.logD(Labels.get("", ""), Labels.get("", ""));
                try {
                    AdLogger.logShowEvent(LowIntersAdManager.this.lowIntersAd.getResponseInfo(), Labels.get("", ""), VellaRiaAd.sExtraLowIntersName, VellaRiaAd.sExtraLowIntersId, LowIntersAdManager.this.showEntrance);
                    if (LowIntersAdManager.this.callbacks != null) {
                        Iterator it = LowIntersAdManager.this.callbacks.iterator();
                        while (it.hasNext()) {
                            InterstitialAdCallback interstitialAdCallback = (InterstitialAdCallback) it.next();
                            if (interstitialAdCallback != null) {
                                interstitialAdCallback.onInterstitialAdOpened();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Subscribes only when there is no live subscription; the transformer delivers events on
        // the main thread, so onAdInit and any load it starts run there.
        if (this.initDisposable == null || this.initDisposable.isDisposed()) {
            this.initDisposable = RxBus.getInstance().toObservable(AdInitEvent.class).compose(SchedulerTransformers.computationToMain()).subscribe(adInitEvent -> LowIntersAdManager.onAdInit(this, adInitEvent));
        }
    }

    // Stops listening after the first init event and runs a request that was asked for before init.
    private static void onAdInit(LowIntersAdManager lowIntersAdManager, AdInitEvent adInitEvent) {
        Labels.get("", "");
        Labels.get("", "");
        if (lowIntersAdManager.initDisposable != null && !lowIntersAdManager.initDisposable.isDisposed()) {
            lowIntersAdManager.initDisposable.dispose();
        }
        if (lowIntersAdManager.hasManualRequest) {
            lowIntersAdManager.hasManualRequest = false;
            lowIntersAdManager.autoRequestAfterInit();
        }
    }

    /**
     * Forwards the paid amount in micros only to listeners that also implement AdrCallback; plain
     * InterstitialAdCallback listeners are skipped.
     */
    private void onAdValue(AdValue adValue) {
        try {
            if (this.callbacks != null) {
                Iterator<InterstitialAdCallback> it = this.callbacks.iterator();
                while (it.hasNext()) {
                    InterstitialAdCallback next = it.next();
                    if (next instanceof AdrCallback) {
                        ((AdrCallback) next).onAdValue(adValue.getValueMicros());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the listener only if the identical object is not already present. With [a, b] and b
     * passed in, the loop reads a, then stops at b without adding; with c passed in, it runs off
     * the end and appends c.
     */
    public void addInterstitialCallback(InterstitialAdCallback interstitialAdCallback) {
        if (interstitialAdCallback == null) {
            return;
        }
        Iterator<InterstitialAdCallback> it = this.callbacks.iterator();
        do {
            if (!it.hasNext()) {
                this.callbacks.add(interstitialAdCallback);
                return;
            }
        } while (it.next() != interstitialAdCallback);
    }

    /**
     * True whenever an ad object is held, regardless of hasAdToShow, including while it is being
     * displayed.
     */
    public boolean canShowNoLimit() {
        if (VellaRiaAd.isBlockAds) {
            return false;
        }
        try {
            return this.lowIntersAd != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only when the loaded adapter's lowercased source name contains one label and
     * not another, and its credentials bundle is non-null and empty; any missing ad, response or
     * adapter info gives false.
     */
    public boolean checkIsTestAd() {
        if (this.lowIntersAd == null) {
            return false;
        }
        ResponseInfo responseInfo = this.lowIntersAd.getResponseInfo();
        if (responseInfo == null) {
            return false;
        }
        AdapterResponseInfo loadedAdapterResponseInfo = responseInfo.getLoadedAdapterResponseInfo();
        if (loadedAdapterResponseInfo == null) {
            return false;
        }
        // The source name is lowercased before the contains checks below are applied to it.
        String lowerCase = loadedAdapterResponseInfo.getAdSourceName().toLowerCase();
        BaseBundle credentials = loadedAdapterResponseInfo.getCredentials();
        if (!lowerCase.contains(Labels.get("", "")) || lowerCase.contains(Labels.get("", "")) || credentials == null || !credentials.isEmpty()) {
            DebugLog.logV(Labels.get("", ""), Labels.get("", "") + lowerCase + Labels.get("", "") + credentials.isEmpty());
            return false;
        }
        DebugLog.logV(Labels.get("", ""), Labels.get("", "") + lowerCase + Labels.get("", "") + credentials.isEmpty());
        return true;
    }

    /**
     * Clears state directly without going through the SDK callbacks, so listeners are not notified
     * and showEntrance is left as it was.
     */
    public void destroyIntersAd() {
        this.lowIntersAd = null;
        this.isRequesting = false;
        this.hasAdToShow = false;
    }

    /**
     * Builds a debug string of the ad unit id, the loaded adapter info and the test-ad verdict
     * from checkIsTestAd; with no ad held it returns a fixed label instead.
     */
    public String getTestAdInfo() {
        if (this.lowIntersAd == null) {
            return Labels.get("", "");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(Labels.get("", ""));
        sb.append(this.lowIntersAd.getAdUnitId());
        sb.append(Labels.get("", ""));
        sb.append(Labels.get("", ""));
        sb.append(this.lowIntersAd.getResponseInfo().getLoadedAdapterResponseInfo());
        sb.append(Labels.get("", ""));
        if (checkIsTestAd()) {
            sb.append(Labels.get("", ""));
        } else {
            sb.append(Labels.get("", ""));
        }
        String sb2 = sb.toString();
        DebugLog.logV(Labels.get("", ""), Labels.get("", "") + sb2);
        return sb2;
    }

    /**
     * Removes the first entry equal to the given listener; it does nothing if the listener is
     * absent or the list is null.
     */
    public void removeInterstitialCallback(InterstitialAdCallback interstitialAdCallback) {
        CopyOnWriteArrayList<InterstitialAdCallback> copyOnWriteArrayList = this.callbacks;
        if (copyOnWriteArrayList == null) {
            return;
        }
        copyOnWriteArrayList.remove(interstitialAdCallback);
    }

    /**
     * Public load entry point: before init it only sets hasManualRequest for onAdInit, when ads
     * are blocked it does nothing, and otherwise it applies the single-pending-load guard.
     */
    public void requestInterstitialAd() {
        if (!VellaRiaAd.isHasInit()) {
            this.hasManualRequest = true;
            DebugLog.logD(Labels.get("", ""), Labels.get("", ""));
        } else if (VellaRiaAd.isBlockAds) {
        } else {
            DebugLog.logD(Labels.get("", ""), Labels.get("", "") + this.isRequesting + Labels.get("", "") + this.hasAdToShow + Labels.get("", "") + VellaRiaAd.sExtraLowIntersId);
            if (TextUtils.isEmpty(VellaRiaAd.sExtraLowIntersId) || this.isRequesting || this.hasAdToShow) {
                return;
            }
            try {
                this.requestTime = System.currentTimeMillis();
                AdRequest build = new AdRequest.Builder().build();
                Context context = VellaRiaAd.applicationContext;
                String str = VellaRiaAd.sExtraLowIntersId;
                InterstitialAd.load(context, str, build, this.adLoadCallback);
                this.isRequesting = true;
                AdLogger.logAdRequestEvent(Labels.get("", ""), VellaRiaAd.sExtraLowIntersName, VellaRiaAd.sExtraLowIntersId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the interval value given by the caller.
     */
    public void setAutoRequestInterval(long j) {
        this.autoRequestInterval = j;
    }

    /**
     * Depends only on the block flag; whether an ad is actually loaded is checked separately in
     * showIntersAdNoLimit.
     */
    public boolean shouldShowNoLimit() {
        return !VellaRiaAd.isBlockAds;
    }

    /**
     * Returns true when the activity is non-null, ads are not blocked and an ad is held. True
     * means the SDK was asked to show the ad; a failure to appear arrives later through
     * onAdFailedToShowFullScreenContent.
     */
    public boolean showIntersAdNoLimit(Activity activity, String str) {
        if (activity != null && shouldShowNoLimit()) {
            DebugLog.logD(Labels.get("", ""), Labels.get("", "") + str + Labels.get("", ""));
            if (this.lowIntersAd != null) {
                // The label is set before show so that callbacks fired during display can attach
                // it to their logs.
                this.showEntrance = str;
                this.lowIntersAd.show(activity);
                // Every show started here is also reported to BidIntersAdManager through
                // recordAdLimit.
                BidIntersAdManager.getInstance().recordAdLimit();
                DebugLog.logD(Labels.get("", ""), Labels.get("", "") + str + Labels.get("", ""));
                AdLogger.logToShowEvent(Labels.get("", ""), VellaRiaAd.sExtraLowIntersName, VellaRiaAd.sExtraLowIntersId, str);
                return true;
            }
            return false;
        }
        return false;
    }
}
