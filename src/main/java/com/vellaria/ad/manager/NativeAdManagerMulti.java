/*
 * Keeps one registry of native ad workers, keyed by name or hashed id, and loads a high-mode ad
 * first and a low-mode ad later. The constructor subscribes to two bus events. The init event
 * replays a request that was made before init finished. The switch-mode event sets the mode to low
 * and starts a low request. requestHighNativeAd preloads the high worker and then posts
 * requestLowNativeAd after the delay, while isRequestingLow keeps only one low request in flight
 * until another caller clears it through setRequestingLow.
 */
package com.vellaria.ad.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.util.ObjectsCompat;

import com.vellaria.ad.event.AdInitEvent;
import com.vellaria.ad.event.AdSwitchModeEvent;
import com.vellaria.ad.util.DebugLog;
import com.vellaria.ad.util.RateLimiterMultiMode;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collagemaker.Labels;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.rxutils.bus.RxBus;
import app.rxutils.SchedulerTransformers;

public final class NativeAdManagerMulti {

    private String TAG = Labels.decode("", "");
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile NativeAdManagerMulti sInstance;


    private boolean isRequestingLow = false;
    private boolean needShowLow = false;
    /**
     * Maps a view id to 1 when attached or 0 when detached; getViewAttachedStatus sums the values.
     */
    private HashMap<Integer, Integer> viewAttachedStatus = new HashMap<>();

    /**
     * Keys come from generateWorkerKey, and entries stay until removeAdWorker is called with the
     * same key.
     */
    private Map<String, NativeAdWorkerMulti> sWorkers = new HashMap<>();

    @NativeViewMulti.NativeMode
    private Integer currentNativeMode = 2;

    /**
     * Set when requestHighNativeAd runs before init; the init subscriber consumes it once.
     */
    private boolean hasManualRequest = false;

    private Disposable initDisposable, switchModeDisposable;

    //延迟拉取Low广告的时间
    private long delay = 10 * 1000;

    /**
     * Cached for getCacheContext, which falls back to the application context while this is null.
     */
    private Activity activity;

    private boolean needShowPreLoadHigh = false;
    private boolean needShowPreLoadLow = false;

    private NativeAdManagerMulti() {
        initAd();
    }

    public static NativeAdManagerMulti getInstance() {
        if (sInstance == null) {
            synchronized (NativeAdManagerMulti.class) {
                if (sInstance == null) {
                    sInstance = new NativeAdManagerMulti();
                }
            }
        }
        return sInstance;
    }

    /**
     * Each setAdTimeLimit call builds a new limiter, so the field no longer refers to the earlier
     * limiter's state.
     */
    private RateLimiterMultiMode<String> rateLimiter;

    /**
     * 广告请求限制次数
     * */
    public void setAdTimeLimit(long limitRequestCount, long limitTime, TimeUnit limitUnit) {
        rateLimiter = new RateLimiterMultiMode<>(limitRequestCount, limitTime, limitUnit);
    }

    private void initAd() {
        // Skips subscribing again while the earlier subscription is still live.
        if (initDisposable == null || initDisposable.isDisposed()) {
            initDisposable = RxBus.getInstance().toObservable(AdInitEvent.class).compose(SchedulerTransformers.computationToMain()).subscribe(adInitEvent -> {
                Labels.decode("", "");
                Labels.decode("", "");

                // The subscriber disposes itself on its first event, so only the first init event
                // is handled.
                if (initDisposable != null && !initDisposable.isDisposed()) {
                    initDisposable.dispose();
                }

                // Replays only a request recorded before init; autoRequestAfterInit checks init
                // and ad blocking again.
                if (hasManualRequest) {
                    hasManualRequest = false;
                    autoRequestAfterInit();
                }
            });
        }

        if (switchModeDisposable == null || switchModeDisposable.isDisposed()) {
            // The subscription disposes itself on the first event that gets through, so only one
            // switch-mode event ever takes effect, whatever its flag.
            switchModeDisposable = RxBus.getInstance().toObservable(AdSwitchModeEvent.class).compose(SchedulerTransformers.computationToMain()).distinctUntilChanged().subscribe(adHomeNative -> {
                if (switchModeDisposable != null && !switchModeDisposable.isDisposed()) {
                    switchModeDisposable.dispose();
                }
                Labels.decode("", "");
                new StringBuilder().append(Labels.decode("", ""))
                        .append(adHomeNative.flag).append(Labels.decode("", ""))
                        .append(adHomeNative.adViewAttached);
                // Only flag 0 acts; any other flag still ends the subscription above.
                if (adHomeNative.flag == 0) {
                    needShowLow = true;
                    currentNativeMode = 0;
                    // While a low request is in flight, the attached state is not passed on to the
                    // low worker.
                    if (isRequestingLow) {
                        //low广告请求中
                    } else {
                        // requestLowNativeAd creates the low worker unless init is pending or ads
                        // are blocked, so the lookup below usually finds it.
                        requestLowNativeAd();
                        String keyString = generateWorkerKey(VellaRiaAd.sLowNativeName,
                                VellaRiaAd.sLowNativeId);
                        NativeAdWorkerMulti lowWorker = sWorkers.get(keyString);
                        if (lowWorker != null) {
                            //更新view是否展示
                            lowWorker.setViewHasAttachedToWindow(adHomeNative.adViewAttached);
                        }
                    }
                }
            });
        }
    }


    /**
     * 初始化完成后自动拉取Native广告
     * */
    private void autoRequestAfterInit() {
        if (!VellaRiaAd.isHasInit()) {
            return;
        }
        if (!VellaRiaAd.isBlockAds) {
            String name = VellaRiaAd.sHighNativeName;
            DebugLog.logD(Labels.decode("", ""),
                    Labels.decode("", "") + name + Labels.decode("", "") + VellaRiaAd.sHighNativeId);
            // Mode 2 is forced; the null limiter makes a new worker take a clone of the shared
            // native limiter.
            NativeAdWorkerMulti highAd = getAdWorker(name, VellaRiaAd.sHighNativeId, null, 2);
            //开始加载High广告
            highAd.preloadAd();
            //延迟加载Low广告
            try {
                // A Handler created with no arguments binds to the calling thread's Looper and
                // throws where none exists; the catch keeps the high preload that already started.
                new Handler().postDelayed(this::requestLowNativeAd, delay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    //生成广告对象的key
    public String generateWorkerKey(String name, String id) {
        String key;
        // Example: name "" and id "abc" give the hash of "abc" as a decimal string; a non-empty
        // name is the whole key, so two ids under one name share one worker.
        if (TextUtils.isEmpty(name)) {
            key = String.valueOf(ObjectsCompat.hash(id));
        } else {
            key = name;
        }
        return key;
    }

    /**
     * 获取或生成广告对象。
     * */
    public NativeAdWorkerMulti getAdWorker(String name,  String id, String extra) {
        // The extra argument does not reach the worker; this overload always asks for mode 0 with
        // the default limiter.
        return getAdWorker(name, id, null, 0);
    }

    /**
     * 获取或生成广告对象。
     * */
    public NativeAdWorkerMulti getAdWorker(String name,  String id, RateLimiterMultiMode<String> limiter) {
        // The mode is derived from the id: 0 for the low id, 2 for anything else.
        NativeAdWorkerMulti workerMulti = getAdWorker(name, id, limiter,
                getModeByAdId(id));
        return workerMulti;
    }

    /**
     * 获取或生成广告对象。
     * */
    public NativeAdWorkerMulti getAdWorker(String name,  String id, RateLimiterMultiMode<String> limiter,
                                           @NativeViewMulti.NativeMode Integer nativeMode) {

        String keyString = generateWorkerKey(name, id);

        if (sWorkers.get(keyString) == null) {
            // The second lookup inside the lock stops two callers from both creating a worker for
            // the same key.
            synchronized (NativeAdWorkerMulti.class) {
                if (sWorkers.get(keyString) == null) {
                    // Cloning gives each new worker its own counts instead of sharing the one
                    // limiter.
                    RateLimiterMultiMode<String> finalLimiter = limiter == null ? VellaRiaAd.sNativeRateLimiterMulti.clone() : limiter;
                    // nativeMode applies only when the worker is created; an existing worker keeps
                    // its mode.
                    NativeAdWorkerMulti adWorker = new NativeAdWorkerMulti(name, id, finalLimiter, nativeMode);
                    sWorkers.put(keyString, adWorker);
                    Labels.decode("", "");
                    new StringBuilder().append(TAG).append(Labels.decode("", ""));
                    return adWorker;
                }
            }
        }

        NativeAdWorkerMulti curWorker = sWorkers.get(keyString);
        //合并限流
        if (curWorker.getKeyLimiter() != null && limiter != null) {
            curWorker.setKeyLimiter(curWorker.getKeyLimiter().merge(limiter));
        } else if (curWorker.getKeyLimiter() == null){
            curWorker.setKeyLimiter(limiter);
        }

        return curWorker;
    }

    /**
     * Looks up the raw map key, so for an empty name the caller must pass the hashed id string.
     */
    public NativeAdWorkerMulti getAdWorker(String name) {
        return sWorkers.get(name);
    }

    public void removeAdWorker(String name) {
        sWorkers.remove(name);
    }

    public void requestHighNativeAd() {
        // Defers, rather than drops, a request made before init.
        if (!VellaRiaAd.isHasInit()) {
            //requestAd被调用，但未初始化，等待init结束后拉取广告
            hasManualRequest = true;
            DebugLog.logD(Labels.decode("", ""), Labels.decode("", ""));
            return;
        }
        if (!VellaRiaAd.isBlockAds) {
            NativeAdWorkerMulti highAd = getAdWorker(VellaRiaAd.sHighNativeName, VellaRiaAd.sHighNativeId,
                    null, 2);
            //开始加载High广告
            highAd.preloadAd();
            DebugLog.logD(Labels.decode("", ""),
                    Labels.decode("", "") + VellaRiaAd.sHighNativeName + Labels.decode("", "") + VellaRiaAd.sHighNativeId);
            //延迟加载Low广告
            try {
                new Handler().postDelayed(this::requestLowNativeAd, delay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized so the check and set of isRequestingLow let concurrent callers start only one
     * low preload.
     */
    public synchronized void requestLowNativeAd() {
        if (!VellaRiaAd.isHasInit()) {
            //requestAd被调用，但未初始化
            DebugLog.logD(Labels.decode("", ""), Labels.decode("", ""));
            return;
        }
        if (VellaRiaAd.isBlockAds) {
            return;
        }
        if (isRequestingLow) {
            //requestAd被调用，但正在拉取广告中
            return;
        }
        // Set before the worker is fetched, and it stays true until setRequestingLow(false) is
        // called, so repeated calls return early.
        isRequestingLow = true;

        NativeAdWorkerMulti lowAd = getAdWorker(VellaRiaAd.sLowNativeName, VellaRiaAd.sLowNativeId,
                null, 0);

        //开始加载Low广告
        lowAd.preloadAd();
        DebugLog.logD(Labels.decode("", ""),
                Labels.decode("", "") + VellaRiaAd.sLowNativeName + Labels.decode("", "") + VellaRiaAd.sLowNativeId);
    }


    public void setCacheActivity(Activity activity) {
        // Assigning the same activity again is a no-op.
        if (this.activity == activity) {
           return;
        }
        this.activity = activity;
    }

    public Context getCacheContext() {
        return activity == null ? VellaRiaAd.applicationContext : activity;
    }

    public Integer getCurrentNativeMode() {
        return currentNativeMode;
    }

    public boolean isNeedShowLow() {
        return needShowLow;
    }

    public void setRequestingLow(boolean isRequestingLow) {
        this.isRequestingLow = isRequestingLow;
    }

    @NativeViewMulti.NativeMode
    public Integer getModeByAdId(String id) {
        // id must be non-null; the match ignores case, and every other id maps to high.
        if (id.equalsIgnoreCase(VellaRiaAd.sLowNativeId)) {
            //low
            return 0;
        } else {
            return 2;
        }
    }

    public synchronized void setViewAttachedStatus(int id, boolean hasAttached) {
        if (hasAttached) {
            viewAttachedStatus.put(id, 1);
        } else {
            viewAttachedStatus.put(id, 0);
        }
    }

    /**
     * Example: {5:1, 7:0} sums to 1 and gives true; an empty map gives 0 and false.
     */
    public synchronized boolean getViewAttachedStatus() {
        int total = 0;
        for (int attached : viewAttachedStatus.values()) {
            total += attached;
        }
        Labels.decode("", "");
        new StringBuilder().append(TAG)
                .append(Labels.decode("", ""))
                .append(total);
        return total > 0;
    }

    public boolean isNeedShowPreLoadHigh() {
        return needShowPreLoadHigh;
    }

    public void setNeedShowPreLoadHigh(boolean needShowPreLoadHigh) {
        this.needShowPreLoadHigh = needShowPreLoadHigh;
    }

    public boolean isNeedShowPreLoadLow() {
        return needShowPreLoadLow;
    }

    public void setNeedShowPreLoadLow(boolean needShowPreLoadLow) {
        this.needShowPreLoadLow = needShowPreLoadLow;
    }

}
