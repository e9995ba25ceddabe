/*
 * Loads and holds one Google Mobile Ads native ad for a slot and ad unit, and reports its loads,
 * failures, impressions, clicks and closes as RxBus events and AdLogger entries. Requests go
 * through requestAdmob, which builds an AdLoader around the listener pair made in initAmAd; those
 * listeners store the ad, update the shared RateLimiterMultiMode and set the requesting and
 * preload flags on the NativeAdManagerMulti singleton. isNeedSendEvent gates postEvent: preloadAd
 * clears it so a background load stays quiet, while fetchAd, requestForce and a click set it.
 * initAmAd must run before any request, because requestAdmob hands its listener fields to the
 * builder.
 */
package com.vellaria.ad.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.util.ObjectsCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.vellaria.ad.event.AdClickedEvent;
import com.vellaria.ad.event.AdCloseEvent;
import com.vellaria.ad.event.AdLoadedEvent;
import com.vellaria.ad.event.AdSwitchModeEvent;
import com.vellaria.ad.model.AdSlotModel;
import com.vellaria.ad.util.DebugLog;
import com.vellaria.ad.util.Helper;
import com.vellaria.ad.util.RateLimiterMultiMode;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collagemaker.Labels;
import app.rxutils.bus.RxBus;

public final class NativeAdWorkerMulti {
    /**
     * Log tag; the constructor appends slotId, so each worker's log lines carry its slot.
     */
    private String TAG = Labels.decode("", "");
    private AdLoader amAdLoader = null;
    private NativeAd admobNativeAd = null;

    /**
     * True from a successful loadAd call until a load callback arrives, or when the request
     * throws; only non-forced requests are blocked by it.
     */
    private boolean isAmRequesting = false;
    /**
     * When false, postEvent drops events; it is also what marks a load as a preload in
     * onNativeAdLoaded.
     */
    private boolean isNeedSendEvent = true;
    private String slotId;
    private String admobId;
    /**
     * Set just before loadAd, so the success and failure callbacks can log the load duration in
     * milliseconds.
     */
    private long requestTime = 0;
    private @NativeViewMulti.NativeMode
    Integer nativeMode;

    /**
     * Bound to the main looper, so delayed events posted by postEvent are sent on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    @NonNull
    private RateLimiterMultiMode<String> keyLimiter;
    private String showEntrance;
    private NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener;
    private AdListener adListener;
    private String workerKey;


    public NativeAdWorkerMulti(String slotId,String admobId, @NonNull RateLimiterMultiMode<String> keyLimiter, @NativeViewMulti.NativeMode Integer nativeMode) {
        TAG += Labels.decode("", "") + slotId;
        this.slotId = slotId;
        this.keyLimiter = keyLimiter;
        this.nativeMode = nativeMode;
        this.admobId = admobId;
        // The key is built once from the ids given here, and destory later uses it to remove this
        // worker from the manager.
        this.workerKey = NativeAdManagerMulti.getInstance().generateWorkerKey(slotId,admobId);
        // The listeners must exist before the first requestAdmob call, which passes them to
        // AdLoader.Builder.
        initAmAd();
    }

    private void initAmAd() {
        onNativeAdLoadedListener = new NativeAd.OnNativeAdLoadedListener() {

            private void handlePaidEvent(final NativeAd ad, AdValue adValue) {
                try {
                    AdLogger.logRevenueEvent(ad.getResponseInfo(), Labels.decode("", ""),slotId,admobId,showEntrance,adValue);
                    // Falls back to the decoded label when the ad has no response info, so the
                    // lookup of the adapter class name cannot hit null.
                    AdLogger.logAdPaidEvent(adValue,ad.getResponseInfo() == null ? Labels.decode("", "") : ad.getResponseInfo().getMediationAdapterClassName());
                    AdLogger.loadPurchaseAdPaidEvent(adValue,0.0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNativeAdLoaded(@NonNull NativeAd ad) {
                isAmRequesting = false;
                // Mode 0 requests are tracked by the manager's requesting-low flag; clearing it
                // here lets the manager start another one.
                if (nativeMode == 0) {
                    NativeAdManagerMulti.getInstance().setRequestingLow(false);
                }
                admobNativeAd = ad;
                DebugLog.logD(Labels.decode("", ""), TAG + Labels.decode("", "") + admobNativeAd + " " + slotId);
                try {
                    long loadDu = System.currentTimeMillis() - requestTime;
                    AdLogger.logLoadSucEvent(admobNativeAd.getResponseInfo(),Labels.decode("", ""),slotId,admobId,loadDu);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                admobNativeAd.setOnPaidEventListener(adValue -> {
                    handlePaidEvent(ad, adValue);

                });
                DebugLog.logD(Labels.decode("", ""), TAG + Labels.decode("", "") + slotId + Labels.decode("", "") + (nativeMode == 0) + Labels.decode("", "") + NativeAdManagerMulti.getInstance().isNeedShowLow());
                // The limiter entry lives at least five minutes: a 60000 ms timeout records 300000
                // ms, while a 600000 ms timeout records 600000 ms.
                long leftMs = Math.max(getCacheTime(), 5 * 60 * 1000);
                keyLimiter.record(admobId,leftMs);
                //第一次加载广告成功，不需要发送事件
                boolean needPostEvent = false;
                // isNeedSendEvent is false only when the load came from preloadAd, so the loaded
                // ad is flagged as a pending preload for its mode.
                if (!isNeedSendEvent) {

                    //第一次加载的时候不主动发送消息
                    if (nativeMode == 2) {
                        NativeAdManagerMulti.getInstance().setNeedShowPreLoadHigh(true);
                    } else if (nativeMode == 0) {
                        NativeAdManagerMulti.getInstance().setNeedShowPreLoadLow(true);
                    }
                    DebugLog.logD(Labels.decode("", ""), TAG + Labels.decode("", "") + slotId);
                }
                // Mode 0 posts only when the manager reports it needs a low ad; every other mode
                // always tries to post. After a preload, postEvent still drops the event unless
                // the view is attached, because only then is isNeedSendEvent set back to true.
                if (nativeMode != 0 || NativeAdManagerMulti.getInstance().isNeedShowLow()) {
                    if (viewHasAttachedToWindow) {
                        isNeedSendEvent = true;
                    }
                    needPostEvent = true;
                }
                if (needPostEvent) {
                    // Status 2 is posted after a successful load, 4 after a failure and 1 when an
                    // existing ad is reused.
                    postEvent(AdLoadedEvent.getEvent(slotId,admobId, 2));
                    DebugLog.logD(Labels.decode("", ""), TAG + Labels.decode("", "") + slotId + Labels.decode("", "") + "2");
                }
            }
        };

        adListener = new AdListener() {
            @Override
            public void onAdClicked() {
                DebugLog.logD(Labels.decode("", ""), TAG + Labels.decode("", "") + slotId + Labels.decode("", "") + showEntrance);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                postEvent(AdCloseEvent.getEvent(admobId));
                DebugLog.logD(Labels.decode("", ""), Labels.decode("", "") + slotId + Labels.decode("", "") + showEntrance);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // Cleared on failure as on success, so the next non-forced request is not blocked.
                isAmRequesting = false;
                if (nativeMode == 0) {
                    NativeAdManagerMulti.getInstance().setRequestingLow(false);
                }
                DebugLog.logD(Labels.decode("", ""), TAG + Labels.decode("", "") + slotId + " " + adError.getMessage());
                postEvent(AdLoadedEvent.getEvent(slotId,admobId, 4));
                // When the manager does not need a low ad, the unit is recorded in the limiter and
                // a switch-mode event with mode 0 is sent at once, bypassing the isNeedSendEvent
                // gate and the delay.
                if (!NativeAdManagerMulti.getInstance().isNeedShowLow()) {
                    keyLimiter.record(admobId);
                    postEventForce(AdSwitchModeEvent.getEvent(slotId,admobId, 0, NativeAdManagerMulti.getInstance().getViewAttachedStatus()));
                }


                try {
                    long loadDu = System.currentTimeMillis() - requestTime;
                    AdLogger.logLoadFailEvent(Labels.decode("", ""),slotId,admobId,adError.getCode(),loadDu);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onAdImpression() {
                // An impression records the unit in the limiter and clears the pending-preload
                // flag for this mode, so fetchAd stops treating the preloaded ad as allowed.
                keyLimiter.record(admobId);
                if (nativeMode == 2) {
                    NativeAdManagerMulti.getInstance().setNeedShowPreLoadHigh(false);
                } else if (nativeMode == 0) {
                    NativeAdManagerMulti.getInstance().setNeedShowPreLoadLow(false);
                }
                DebugLog.logD(Labels.decode("", ""), TAG + Labels.decode("", "") + slotId + Labels.decode("", "") + showEntrance);

                try {
                    AdLogger.logShowEvent(admobNativeAd.getResponseInfo(),Labels.decode("", ""),slotId,admobId,showEntrance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdLoaded() {
                DebugLog.logD(Labels.decode("", ""), TAG + Labels.decode("", "") + slotId + Labels.decode("", "") + showEntrance);

            }

            @Override
            public void onAdOpened() {
                try {
                    AdLogger.logClickEvent(admobNativeAd.getResponseInfo(),Labels.decode("", ""),slotId,admobId,showEntrance);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The opened ad is dropped without being destroyed, events are re-enabled and a
                // forced request fetches a replacement.
                admobNativeAd = null;
                DebugLog.logD(Labels.decode("", ""), TAG + Labels.decode("", "") + slotId + Labels.decode("", "") + showEntrance);
                isNeedSendEvent = true;
                postEvent(AdClickedEvent.getEvent(admobId));
                requestAdmob(true);
            }
        };
    }
    /**
     * The stored value decides whether onNativeAdLoaded re-enables events after a preload.
     */
    public void setViewHasAttachedToWindow(boolean viewHasAttachedToWindow){
        DebugLog.logD(Labels.decode("", ""), TAG + Labels.decode("", "")  +slotId+Labels.decode("", "")+viewHasAttachedToWindow);
        this.viewHasAttachedToWindow = viewHasAttachedToWindow;
    }

    /**
     * Defaults to false, so until a view reports attachment a preloaded ad posts no loaded event.
     */
    private boolean viewHasAttachedToWindow;
    /**
     * Forces a new load even if one is in flight or a cached ad is still valid, and enables events
     * for its result.
     */
    public void requestForce() {
        if (!shouldRequestAd()) {
            return;
        }
        DebugLog.logD(Labels.decode("", ""), TAG + Labels.decode("", "") + slotId);
        isNeedSendEvent = true;
        requestAdmob(true);
    }

    /**
     * Returns false when ads are blocked or no network is connected; requestAdmob repeats the
     * block check but not the network check.
     */
    private boolean shouldRequestAd() {
        if (VellaRiaAd.isBlockAds()) {
            return false;
        }
        if (!Helper.isNetWorkConnected(VellaRiaAd.applicationContext)) {
            return false;
        }
        return true;
    }

    public void fetchAd() {
        // Both flags true: events are enabled and the open-link limit path, which may reuse a
        // cached ad, runs.
        fetchAd(true, true);
    }

    public void desotryAd(Object obj) {
        try {

            // Only the ad this worker currently holds is destroyed, compared by reference;
            // resetting the limiter entry lets the next fetch request a new ad.
            if (obj instanceof NativeAd && obj == admobNativeAd) {

                keyLimiter.reset(admobId);
                ((NativeAd) obj).destroy();
                admobNativeAd = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Destroys the held ad, then unregisters this worker from the manager; each step has its own
     * try so a failure in the first still runs the second.
     */
    public void destory() {
        try {
            if (admobNativeAd != null) {
                admobNativeAd.destroy();
                admobNativeAd = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if(workerKey != null){
                NativeAdManagerMulti.getInstance().removeAdWorker(workerKey);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Sent 100 ms later on the main thread, and only while isNeedSendEvent is true; the flag is
     * read when posting, not when sending.
     */
    public void postEvent(final Object event) {
        if (isNeedSendEvent) {
            handler.postDelayed(() -> sendEvent(event), 100);
        }
    }


    private static void sendEvent(Object event) {
        RxBus.getInstance().post(event);
    }

    public void setShowEntrance(String showEntrance) {
        this.showEntrance = showEntrance;
    }


    public RateLimiterMultiMode<String> getKeyLimiter(){
        return keyLimiter;
    }


    public final long getCacheTime() {
        return keyLimiter.getTimeout();
    }

    /**
     * Unlike postEvent, sends at once on the calling thread and ignores isNeedSendEvent.
     */
    public void postEventForce(final Object event) {
        RxBus.getInstance().post(event);
    }

    public NativeAd getAdmobNativeAd() {
        return admobNativeAd;
    }

    /**
     * True only when an ad is held and the limiter says no new fetch is due for this unit.
     */
    public boolean hasLoadedAd() {
        return admobNativeAd != null
                && !keyLimiter.shouldFetch(admobId);
    }

    public void preloadAd() {
        if (!shouldRequestAd()) {
            // No load callback will follow, so the requesting-low flag is cleared here instead of
            // in a callback.
            if (nativeMode == 0) {
                NativeAdManagerMulti.getInstance().setRequestingLow(false);
            }
            return;
        }
        DebugLog.logD(Labels.decode("", ""), TAG + Labels.decode("", "") + slotId);
        // Marks this load as a preload, which silences postEvent and makes onNativeAdLoaded set
        // the preload flags.
        isNeedSendEvent = false;
        requestAdmob(true);
    }



    protected void requestAdmob(boolean force) {
        DebugLog.logD(Labels.decode("", ""), TAG + Labels.decode("", "") + force+Labels.decode("", "")+isAmRequesting+" "+slotId+" "+admobId);

        try {
            // 初始化失败不能请求
            if (!VellaRiaAd.isHasInit()) {
                DebugLog.logD(Labels.decode("", ""), TAG + Labels.decode("", "") + slotId+" "+admobId);
                return;
            }
            if (VellaRiaAd.isBlockAds()) {
                return;
            }

            if (TextUtils.isEmpty(admobId)) {
                return;
            }
            // With force false, an in-flight request or a held ad that the limiter says not to
            // refetch stops a new load; the second case reposts status 1 for the held ad.
            if (!force && isAmRequesting) {
                return;
            }


            if (!force && !keyLimiter.shouldFetch(admobId) && admobNativeAd != null) {
                postEvent(new AdLoadedEvent(slotId,admobId, 1));
                return;
            }

            requestTime = System.currentTimeMillis();
            // A new loader is built for every request, using the manager's cached context and the
            // current admobId.
            amAdLoader = new AdLoader.Builder(NativeAdManagerMulti.getInstance().getCacheContext(), admobId)
                    .forNativeAd(onNativeAdLoadedListener)
                    .withAdListener(adListener)
                    .withNativeAdOptions(new NativeAdOptions.Builder().setVideoOptions(
                            new VideoOptions.Builder().setStartMuted(true).build()).build())
                    .build();
            DebugLog.logD(Labels.decode("", ""), TAG + Labels.decode("", ""));
            AdRequest.Builder builder = new AdRequest.Builder();
            amAdLoader.loadAd(builder.build());
            // Set only after loadAd returns; if building or loading throws, the catch leaves it
            // false.
            isAmRequesting = true;

            AdLogger.logAdRequestEvent(Labels.decode("", ""),slotId,admobId);
        } catch (Exception e) {
            e.printStackTrace();
            isAmRequesting = false;
        }
    }

    /**
     * Events are enabled before any check, even when no request follows. When isOpenLinkLimit is
     * false, nothing else happens.
     */
    public void fetchAd(boolean isHighFloorGo, boolean isOpenLinkLimit) {
        DebugLog.logD(Labels.decode("", ""), TAG + Labels.decode("", "") + slotId);
        isNeedSendEvent = true;
        if (!shouldRequestAd()) {
            return;
        }
        if (isOpenLinkLimit) {
            boolean isAllowed = false;


            if (nativeMode == 2) {
                isAllowed = NativeAdManagerMulti.getInstance().isNeedShowPreLoadHigh();
            } else if (nativeMode == 0) {
                isAllowed = NativeAdManagerMulti.getInstance().isNeedShowPreLoadLow();
            }
            // A pending preload for this mode records the unit in the limiter, and the held ad is
            // then reused even if the limiter would allow a fetch.
            if (isAllowed) {
                keyLimiter.record(admobId);
            }

            DebugLog.logD(Labels.decode("", ""), TAG + Labels.decode("", "") + isAllowed + Labels.decode("", "") + (admobNativeAd != null));
            if (!TextUtils.isEmpty(admobId) && admobNativeAd != null && (isAllowed ||
                    !keyLimiter.shouldFetch(admobId))) {
                postEvent(new AdLoadedEvent(slotId,admobId, 1));
                return;
            }
            // Non-forced, so an in-flight request or a still-valid held ad stops a duplicate load.
            requestAdmob(false);
            return;
        }
    }

    public void setKeyLimiter(RateLimiterMultiMode<String> keyLimiter) {
        this.keyLimiter = keyLimiter;
    }

    /**
     * 是否可以发起新的请求
     */
    public boolean timerShouldFetch() {
        return keyLimiter.shouldFetch(admobId);
    }

    /**
     * A null model, null ids or an unchanged admobId leaves the worker as it is; otherwise the
     * held ad is destroyed, the in-flight flag is cleared and the listeners are rebuilt, and the
     * next request uses the new unit.
     */
    public void updateAd(AdSlotModel slotModel) {
        if (slotModel == null || slotModel.adIds == null) {
            return;
        }
        if (ObjectsCompat.equals(admobId, slotModel.adIds.admobId)) {
            return;
        }
        admobId = slotModel.adIds.admobId;
        if (admobNativeAd != null) {
            admobNativeAd.destroy();
            admobNativeAd = null;
        }
        isAmRequesting = false;
        initAmAd();
    }
}
