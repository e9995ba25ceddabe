/*
 * Hosts an AdMob native ad inside a FrameLayout and keeps it filled and refreshed, with a separate
 * configuration per quality mode, of which only low and high are built here. Layout attributes
 * build one NativeModelMulti per mode. The current model owns its ad worker, event subscriptions,
 * refresh timer, inflated ad view and shown ad, so a mode switch tears these down on the old model
 * and rebuilds them on the new one. Loaded, clicked, closed and init events arrive over RxBus and
 * are filtered to the current AdMob id before they fill the view or reach the Callback. Window
 * attach and detach, the host Lifecycle and scroll or layout visibility checks start and stop the
 * periodic refresh and pause or resume the worker's key limiter timer.
 */
package com.vellaria.ad.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.CallSuper;
import androidx.core.util.ObjectsCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.nativead.NativeAd;
import com.vellaria.ad.admob.R;
import com.vellaria.ad.event.AdClickedEvent;
import com.vellaria.ad.event.AdCloseEvent;
import com.vellaria.ad.event.AdInflateEvent;
import com.vellaria.ad.event.AdInitEvent;
import com.vellaria.ad.event.AdLoadedEvent;
import com.vellaria.ad.event.AdSwitchModeEvent;
import com.vellaria.ad.manager.VellaRiaAd;
import com.vellaria.ad.manager.NativeAdManagerMulti;
import com.vellaria.ad.manager.NativeAdWorkerMulti;
import com.vellaria.ad.util.Helper;
import com.vellaria.ad.util.RateLimiterMultiMode;
import com.velritia.collagemaker.Labels;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Objects;
import java.util.concurrent.TimeUnit;


import app.rxutils.bus.RxBus;

import app.rxutils.SchedulerTransformers;

/**
 * Added as a DefaultLifecycleObserver to the host lifecycle only while attached to a window (see
 * registerLifecycler and onDetachedFromWindow).
 */
public class NativeViewMulti extends FrameLayout implements DefaultLifecycleObserver {

    /**
     * Extended in the constructor. Because hashCode() hashes TAG and showEntrance, the key this
     * view reports to NativeAdManagerMulti follows both fields.
     */
    private String TAG = Labels.decode("", "");
    /**
     * Read from mm_show_entrance in initAttrs and passed to the worker on every attach; changing
     * it also changes hashCode().
     */
    private String showEntrance = Labels.decode("", "");
    /**
     * Optional; every call site checks for null, so without a callback the events are simply
     * ignored.
     */
    private Callback callback;

    /**
     * The mode the currentModel was chosen for; startRefresh compares it with the manager's mode
     * to decide whether to drop to LOW.
     */
    @NativeMode
    private Integer currentMode = NativeMode.HIGH;

    /**
     * Lazily gets the current model's worker from NativeAdManagerMulti and caches it in the model;
     * setAdId and setCurrentModel clear that cache so the next call builds it again. A rate
     * limiter is passed only when cacheTime is 0 or more, so with the default -1 the worker gets a
     * null limiter. Example: in_screen_time 5 and cache_time 30 in XML arrive here as 5000 and
     * 30000 ms.
     */
    protected final NativeAdWorkerMulti adWorker() {
        if (currentModel.adWorker != null) {
            return currentModel.adWorker;
        }
        RateLimiterMultiMode<String> limiter = null;
        if (currentModel.cacheTime >= 0) {
            limiter = new RateLimiterMultiMode<>(currentModel.inScreenTime, currentModel.cacheTime, TimeUnit.MILLISECONDS);
        }
        // Either a slot id or an AdMob id is enough to pass this check.
        if (currentModel.slotId == null && currentModel.admobId == null) {
            throw new IllegalArgumentException(Labels.decode("", ""));
        }
        currentModel.adWorker = NativeAdManagerMulti.getInstance()
                .getAdWorker(currentModel.slotId, currentModel.admobId, limiter);
        return currentModel.adWorker;
    }


    /**
     * Points at lowModel, mediumModel or highModel. All per-view ad state is read through it, so
     * it must be set before registerEvent, fetchAd or any lifecycle callback runs.
     */
    private NativeModelMulti currentModel;

    /**
     * Built once in generateModels from the same attributes; they differ only in AdMob id and slot
     * id. generateModels does not build mediumModel.
     */
    private NativeModelMulti lowModel;
    private NativeModelMulti mediumModel;
    private NativeModelMulti highModel;

    /**
     * Subscription to AdSwitchModeEvent; it disposes itself once LOW arrives and is also disposed
     * by destory.
     */
    private Disposable switchModeDisposable;

    /**
     * Marker annotation whose int constants are the mode values; getModelByMode compares the same
     * numbers 0, 1 and 2 literally.
     */
    public @interface NativeMode {
        int LOW = 0;
        int MEDIUM = 1;
        int HIGH = 2;
    }

    /**
     * Every call comes from an RxBus subscription that observes on the main thread, so
     * implementations run on it.
     */
    public interface Callback {
        // Called when the ad is closed.
        void onAdClosed();

        // Called when the ad is clicked.
        void onClickedAd();

        // Called when ad load fail.
        void onAdLoadFail();

        // Called when ad first show in the screen.
        void onFirstShowAd();
    }

    /**
     * No-op implementation, so callers override only the events they need.
     */
    public static class CallbackAdapter implements Callback {

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onClickedAd() {
        }

        @Override
        public void onAdLoadFail() {
        }

        @Override
        public void onFirstShowAd() {
        }
    }

    /**
     * The argument goes to setBackgroundResource, so it has to be a resource id. Any failure, such
     * as a layout without ad_call_to_action, is printed and swallowed.
     */
    public void setNativeButtonColor(int color) {
        try {
            if (getAdmobView() != null) {
                getAdmobView().findViewById(R.id.ad_call_to_action).setBackgroundResource(color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checked for each AdLoadedEvent before any other filter; a null predicate on the model lets
     * every event through.
     */
    public interface AdTouchPredicate {
        boolean shouldTouch();
    }

    public NativeViewMulti(Context context) {
        this(context, null);
    }

    public NativeViewMulti(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters: initAttrs builds the models and reads showEntrance before TAG is extended and
     * before init picks a model and starts fetching.
     */
    public NativeViewMulti(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttrs(attrs);
        // hashCode() here sees the initial TAG, so the number appended differs from what
        // hashCode() returns once TAG is reassigned.
        TAG = TAG + Labels.decode("", "") + showEntrance + Labels.decode("", "") + hashCode();
        init(context);
    }

    /**
     * The TypedArray is recycled only after generateModels and the entrance have both read from
     * it.
     */
    private void initAttrs(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.NativeViewMultiMode);
        generateModels(ta);
        //读取广告点
        showEntrance = ta.getString(R.styleable.NativeViewMultiMode_mm_show_entrance);
        ta.recycle();
    }

    /**
     * Takes the mode from NativeAdManagerMulti, so a new view starts in the manager's current
     * mode. It then subscribes to events, issues the first fetch, and installs the visibility and
     * mode-switch listeners.
     */
    private void init(Context context) {
        setCurrentModel(NativeAdManagerMulti.getInstance().getCurrentNativeMode());

        registerEvent();

        fetchAd();

        // 初始化时设置观察者
        initViewObserver();
    }

    /**
     * Each model is created only while still null, so a second call keeps the existing ones. Both
     * models share the attributes read in setModelAttrs; only the slot-id attribute differs
     * (mm_slot_id for low, mm_slot_id_high for high).
     */
    private void generateModels(TypedArray ta) {
        String lowId = VellaRiaAd.getNativeLowId();
        if (lowModel == null) {
            lowModel = new NativeModelMulti();
            lowModel.admobId = lowId;
            lowModel.slotId = ta.getString(R.styleable.NativeViewMultiMode_mm_slot_id);
            setModelAttrs(lowModel, ta);
        }

        String highId = VellaRiaAd.getNativeHighId();
        if (highModel == null) {
            highModel = new NativeModelMulti();
            highModel.admobId = highId;
            highModel.slotId = ta.getString(R.styleable.NativeViewMultiMode_mm_slot_id_high);
            setModelAttrs(highModel, ta);
        }
    }

    /**
     * Converts the XML values from seconds into milliseconds.
     */
    private void setModelAttrs(NativeModelMulti modelMulti, TypedArray ta) {
        modelMulti.admobLayout = ta.getResourceId(R.styleable.NativeViewMultiMode_mm_admob_layout, -1);

        // Example: 8 becomes 8000 ms. When the value is unset or not positive, the global
        // limiter's in-screen timeout is used if it is positive; otherwise the raw value (-1 by
        // default) stays.
        modelMulti.inScreenTime = ta.getInt(R.styleable.NativeViewMultiMode_mm_in_screen_time, -1);
        if (modelMulti.inScreenTime > 0) {
            modelMulti.inScreenTime *= 1000;
        } else {
            RateLimiterMultiMode<String> limiter = VellaRiaAd.sNativeRateLimiterMulti;
            if (limiter != null) {
                long timeout = limiter.getInScreenTimeout();
                if (timeout > 0) {
                    modelMulti.inScreenTime = timeout;
                }
            }
        }
        modelMulti.cacheTime = ta.getInt(R.styleable.NativeViewMultiMode_mm_cache_time, -1);
        // -1 is kept as is, 0 stays 0, and any other value is multiplied (30 becomes 30000). A
        // value of 0 still gets a rate limiter in adWorker but turns off auto refresh in
        // startRefresh.
        if (modelMulti.cacheTime != -1) {
            modelMulti.cacheTime = modelMulti.cacheTime * 1000;
        }

        modelMulti.isAutoRequest = ta.getBoolean(R.styleable.NativeViewMultiMode_mm_auto_request, false);
        modelMulti.isAutoRefresh = ta.getBoolean(R.styleable.NativeViewMultiMode_mm_auto_refresh, true);
        modelMulti.isCircleIcon = ta.getBoolean(R.styleable.NativeViewMultiMode_mm_circle_icon, false);
        modelMulti.isFullLayout = ta.getBoolean(R.styleable.NativeViewMultiMode_mm_full_layout, false);

        // -1 means no placeholder; onPostInflateAdView checks for it before removing one.
        modelMulti.placeHolderId = ta.getResourceId(R.styleable.NativeViewMultiMode_mm_holder_id, -1);

        modelMulti.isOneShow = ta.getBoolean(R.styleable.NativeViewMultiMode_mm_one_show, false);
        modelMulti.showEntrance = ta.getString(R.styleable.NativeViewMultiMode_mm_show_entrance);

        // When true, initViewObserver adds layout and scroll listeners that pause the limiter
        // timer while the view is off screen.
        modelMulti.checkScroll = ta.getBoolean(R.styleable.NativeViewMultiMode_mm_check_scroll, true);
    }

    /**
     * Clears the old model's cached worker first, so that model gets a fresh worker if it is
     * selected again. currentModel becomes null for a mode that has no model.
     */
    private void setCurrentModel(@NativeMode Integer nativeMode) {
        if (currentModel != null) {
            currentModel.adWorker = null;
        }

        currentMode = nativeMode;

        currentModel = getModelByMode(nativeMode);

        Labels.decode("", "");
        new StringBuilder().append(TAG).append(Labels.decode("", ""))
                .append(nativeMode).append(Labels.decode("", ""))
                .append(currentModel == null);
    }

    /**
     * Values outside 0 to 2 give null, and MEDIUM gives whatever mediumModel holds.
     */
    private NativeModelMulti getModelByMode(@NativeMode Integer nativeMode) {
        NativeModelMulti modelTarget;
        if (nativeMode == 0) {
            modelTarget = lowModel;
        } else if (nativeMode == 1) {
            modelTarget = mediumModel;
        } else if (nativeMode == 2) {
            modelTarget = highModel;
        } else {
            Labels.decode("", "");
            new StringBuilder().append(TAG).append(Labels.decode("", "")).append(nativeMode);
            return null;
        }
        return modelTarget;
    }

    /**
     * Subscriptions are stored on the current model and created only when missing or disposed, so
     * calls from both init and onAttachedToWindow do not subscribe twice. The lambdas read
     * currentModel when an event arrives, not the model captured here; switchMode disposes them
     * before switching and subscribes again afterwards.
     */
    private void registerEvent() {
        NativeModelMulti model = currentModel;

        if (model == null) {
            Labels.decode("", "");
            new StringBuilder().append(TAG).append(Labels.decode("", ""));
            return;
        }

        // Loaded events pass the touch predicate and move to the main thread. Consecutive
        // duplicates, judged by the event's equals, are skipped, and only events for the current
        // AdMob id reach handleLoadedEvent. Errors are swallowed, and an error also ends the
        // subscription.
        if (currentModel.adLoadedDisposable == null || currentModel.adLoadedDisposable.isDisposed()) {
            currentModel.adLoadedDisposable = RxBus.getInstance().toObservable(AdLoadedEvent.class)
                    .filter(event -> {
                        AdTouchPredicate predicate = currentModel.predicate;
                        return predicate == null || predicate.shouldTouch();
                    }).observeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged().filter(event -> ObjectsCompat.equals(event.adId, currentModel.admobId))
                    .subscribe(event -> handleLoadedEvent(event), throwable -> {
                    });
        }

        if (currentModel.adClickedDisposable == null || currentModel.adClickedDisposable.isDisposed()) {
            currentModel.adClickedDisposable = RxBus.getInstance().toObservable(AdClickedEvent.class)
                    .compose(SchedulerTransformers.computationToMain())
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter(event -> ObjectsCompat.equals(event.id, currentModel.admobId))
                    .subscribe(event -> handleClickedEvent(event), throwable -> {
                    });
        }

        if (currentModel.adClosedDisposable == null || currentModel.adClosedDisposable.isDisposed()) {
            currentModel.adClosedDisposable = RxBus.getInstance().toObservable(AdCloseEvent.class)
                    .compose(SchedulerTransformers.computationToMain())
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter(event -> ObjectsCompat.equals(event.id, currentModel.admobId))
                    .subscribe(event -> handleClosedEvent(event), throwable -> {
                    });
        }

        // Init events are not filtered by id, so any AdInitEvent forces a request when the current
        // model has isAutoRequest.
        if (currentModel.initDisposable == null || currentModel.initDisposable.isDisposed()) {
            currentModel.initDisposable =
                    RxBus.getInstance().toObservable(AdInitEvent.class)
                            .compose(SchedulerTransformers.computationToMain())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(adInitEvent -> {
                                Labels.decode("", "");
                                new StringBuilder().append(TAG).append(Labels.decode("", ""))
                                        .append(currentModel.slotId).append(" ").append(currentModel.admobId);

                                if (currentModel.isAutoRequest) {
                                    Labels.decode("", "");
                                    new StringBuilder().append(TAG).append(Labels.decode("", ""));
                                    requestForce();
                                }
                            }, throwable -> {
                            });
        }
    }

    /**
     * Acts only on the current model, so it must run before currentModel changes. Disposed handles
     * stay on the model, and registerEvent's isDisposed checks replace them later.
     */
    private void unregisterEvent() {
        if (currentModel.adLoadedDisposable != null && !currentModel.adLoadedDisposable.isDisposed()) {
            currentModel.adLoadedDisposable.dispose();
        }

        if (currentModel.adClickedDisposable != null && !currentModel.adClickedDisposable.isDisposed()) {
            currentModel.adClickedDisposable.dispose();
        }

        if (currentModel.adClosedDisposable != null && !currentModel.adClosedDisposable.isDisposed()) {
            currentModel.adClosedDisposable.dispose();
        }

        if (currentModel.initDisposable != null && !currentModel.initDisposable.isDisposed()) {
            currentModel.initDisposable.dispose();
        }
    }

    /**
     * Uses whichever owner getLifecycle finds. Failures are printed and ignored, which leaves the
     * view without lifecycle callbacks.
     */
    private void registerLifecycler() {
        try {
            Lifecycle lifecycle = getLifecycle();
            if (lifecycle != null) {
                lifecycle.addObserver(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterLifecycler() {
        try {
            Lifecycle lifecycle = getLifecycle();
            if (lifecycle != null) {
                lifecycle.removeObserver(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the parent, then the view's context, then the Activity unwrapped from it. Returns
     * null when none is a LifecycleOwner, and shouldFetch then falls back to a screen-on check.
     */
    private Lifecycle getLifecycle() {
        if (getParent() instanceof LifecycleOwner) {
            return ((LifecycleOwner) getParent()).getLifecycle();
        }

        if (getContext() instanceof LifecycleOwner) {
            return ((LifecycleOwner) getContext()).getLifecycle();
        }

        if (getActivity() instanceof LifecycleOwner) {
            return ((LifecycleOwner) getActivity()).getLifecycle();
        }

        return null;
    }

    /**
     * parent.findViewById searches the parent's whole subtree, so the placeholder is removed from
     * the parent only if it is a direct child.
     */
    private void replaceHolderView() {
        try {
            if (getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) getParent();
                View holder = parent.findViewById(currentModel.placeHolderId);
                if (holder != null) {
                    parent.removeView(holder);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the ad view lazily and recreates it whenever the cached view's context is not the
     * manager's cache context. The view is held per model, so each mode has its own.
     */
    private NativeAdmobView getAdmobView() {
        // 视图的 Context 与缓存的 Context 不同时重新创建
        if (currentModel.nativeAdmobView == null && currentModel.admobLayout != 0
                || (currentModel.nativeAdmobView != null && currentModel.nativeAdmobView.getContext() != NativeAdManagerMulti.getInstance().getCacheContext())
                ) {
            currentModel.nativeAdmobView = new NativeAdmobView(NativeAdManagerMulti.getInstance().getCacheContext(), currentModel.admobLayout);
        }
        return currentModel.nativeAdmobView;
    }

    /**
     * Walks the ContextWrapper chain until an Activity turns up; returns null for an application
     * context or a chain without one.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * A one-show model that is already showing an ad filled with flag 2 ignores further loads.
     * handleClickedEvent and each refresh tick clear currentShowId, which allows the next fill.
     */
    private void handleLoadedEvent(AdLoadedEvent event) {
        Labels.decode("", "");
        new StringBuilder().append(TAG).append(Labels.decode("", ""))
                .append(currentModel.slotId).append(Labels.decode("", ""))
                .append(currentModel.isOneShow)
                .append(Labels.decode("", ""))
                .append(currentModel.currentShowId != null)
                .append(Labels.decode("", "")).append(currentModel.adFilledType);

        if (currentModel.isOneShow
                && currentModel.currentShowId != null
                && currentModel.adFilledType == 2) {
            return;
        }

        try {
            // Repeats the subscription's id filter against currentModel as it is now.
            if (!ObjectsCompat.equals(event.adId, currentModel.admobId)) {
                return;
            }

            // -1 means no mm_admob_layout was given, so there is nothing to fill.
            if (currentModel.admobLayout == -1) {
                return;
            }

            int adFilledType = event.flag;

            //广告填充失败，回调上层
            if (adFilledType == 4) {
                if (callback != null) {
                    callback.onAdLoadFail();
                }
                return;
            }

            fillAdmobNative(adFilledType);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleClickedEvent(AdClickedEvent event) {
        //发生点击后重新计算展示Id
        currentModel.currentShowId = null;

        if (callback != null) {
            callback.onClickedAd();
        }
    }

    private void handleClosedEvent(AdCloseEvent event) {
        if (callback != null) {
            callback.onAdClosed();
        }
    }

    // 获取不同模式的广告数据
    public NativeAd getAdmobAd() {
        // Reads from the current mode's worker, so after a mode switch it returns that mode's ad.
        if (adWorker() == null) {
            return null;
        }
        return adWorker().getAdmobNativeAd();
    }

    /**
     * Destroys the ad previously shown by the current model. fillAdmobNative calls it only when a
     * different ad replaces the old one, so the ad just bound is not destroyed.
     */
    private void destoryCurrentAd() {
        NativeAd oldAd = null;
        Object object = currentModel.currentAd;
        if (object instanceof NativeAd) {
            oldAd = (NativeAd) object;
        }

        if (oldAd != null) {
            oldAd.destroy();
        }
    }

    /**
     * Replaces the children with the model's ad view, sized by isFullLayout, and binds the
     * worker's ad. If the ad is the same as last time, it is rebound without destroying anything
     * or running the post-inflate step again. A new ad destroys the previous one, records the
     * AdMob id as currentShowId and runs onPostInflateAdView. Nothing happens when the worker has
     * no ad.
     */
    private void fillAdmobNative(int adFilledType) {

        NativeAd nativeAd = getAdmobAd();

        NativeAdmobView nativeAdmobView;
        if (nativeAd != null) {

            removeAllViews();
            nativeAdmobView = getAdmobView();

            currentModel.adFilledType = adFilledType;

            if (nativeAdmobView != null) {

                if (currentModel.isFullLayout) {
                    addView(nativeAdmobView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                } else {
                    addView(nativeAdmobView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                nativeAdmobView.fillAd(nativeAd, currentModel.isCircleIcon);

                //避免重复绘制UI
                if (currentModel.currentAd == nativeAd) {
                    return;
                }

                destoryCurrentAd();

                currentModel.currentAd = nativeAd;
                currentModel.currentShowId = currentModel.admobId;

                onPostInflateAdView(nativeAdmobView, nativeAd);

            }
        }
    }

    /**
     * Overrides must call super. On the model's first inflate it fires onFirstShowAd and removes
     * the placeholder, then posts an AdInflateEvent carrying that flag. The flag is cleared last,
     * so later fills report false. Because the flag belongs to the model, switching to LOW can
     * fire onFirstShowAd again.
     */
    @CallSuper
    protected void onPostInflateAdView(View adView, Object nativeAd) {
        if (currentModel.isFirstInflateAd) {
            if (callback != null) {
                callback.onFirstShowAd();
            }

            if (currentModel.placeHolderId != -1) {
                replaceHolderView();
            }
        }

        RxBus.getInstance().post(AdInflateEvent.getEvent(
                currentModel.slotId, currentModel.currentShowId, currentModel.isFirstInflateAd
        ));

        currentModel.isFirstInflateAd = false;
    }

    /**
     * If the manager has moved to LOW while this view is in another mode, switchMode takes over,
     * and it restarts refresh itself. Otherwise at most one interval runs per model, and only with
     * isAutoRefresh and a positive cacheTime. Example: a cacheTime of 30000 ticks at 10 s, 41 s,
     * 72 s and so on. Each tick that passes shouldFetch clears currentShowId and forces a request.
     */
    private void startRefresh() {
        Integer nativeMode = NativeAdManagerMulti.getInstance().getCurrentNativeMode();

        // 切换到低模式
        if (!Objects.equals(nativeMode, currentMode) && nativeMode == NativeMode.LOW) {
            switchMode(nativeMode);
            return;
        }

        if (currentModel.refreshDisposable != null && !currentModel.refreshDisposable.isDisposed()) {
            return;
        }

        NativeModelMulti model = currentModel;
        if (!model.isAutoRefresh || model.cacheTime <= 0) {
            return;
        }

        currentModel.refreshDisposable = Observable
                .interval(10 * 1000, model.cacheTime + 1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .filter(aLong -> shouldFetch())
                .subscribe(aLong -> {
                    currentModel.currentShowId = null;
                    requestForce();
                }, throwable -> {
                });
    }


    /**
     * Disposes only the current model's interval, so it must run before currentModel changes, as
     * it does in switchMode.
     */
    private void stopRefresh() {
        if (currentModel.refreshDisposable != null && !currentModel.refreshDisposable.isDisposed()) {
            currentModel.refreshDisposable.dispose();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    // For native ad layout.
    @Deprecated
    public void setAdmobView(NativeAdmobView admobView) {

        // While the current ad view has no parent, the new view is only stored for later use.
        // Otherwise it is swapped in and refilled from the worker's ad, if there is one.
        // getAdmobView may still replace it when its context differs from the manager's cache
        // context.
        try {
            if (currentModel.nativeAdmobView == null || currentModel.nativeAdmobView.getParent() == null) {
                currentModel.nativeAdmobView = admobView;
                return;
            }

            removeAllViews();
            currentModel.nativeAdmobView = admobView;
            if (getAdmobAd() != null) {
                addView(currentModel.nativeAdmobView);
                currentModel.nativeAdmobView.fillAd(getAdmobAd(), currentModel.isCircleIcon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stamps lastFetchTime and asks the worker for an ad; the second argument is true only when a
     * layout attribute was given.
     */
    public void fetchAd() {
        Labels.decode("", "");
        new StringBuilder().append(TAG).append(" ").append(currentModel.slotId)
                .append(Labels.decode("", ""));

        currentModel.lastFetchTime = System.currentTimeMillis();
        adWorker().fetchAd(false, currentModel.admobLayout != -1);
    }

    public void preloadAd() {
        adWorker().preloadAd();
    }


    /**
     * Changes hashCode(), and reaches the worker only on the next onAttachedToWindow.
     */
    public void setShowEntrance(String showEntrance) {
        try {
            this.showEntrance = showEntrance;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates only the current model and drops its cached worker, so the next adWorker() call asks
     * the manager for a worker with the new ids.
     */
    public void setAdId(String slotId, String admobId) {
        currentModel.slotId = slotId;
        currentModel.admobId = admobId;
        currentModel.adWorker = null;
    }

    /**
     * Sets the ad units of the slot: the primary one for the high mode, the fallback one for the low
     * mode that the view switches to when the high ad fails.
     */
    public void setAdId(String slotId, String primaryId, String fallbackId) {
        // Writes to the high and low models whichever one is current, but clears only the current
        // model's cached worker. The low model keeps the slot id it read from the attributes.
        highModel.slotId = slotId;
        highModel.admobId = primaryId;
        lowModel.admobId = fallbackId;
        currentModel.adWorker = null;
    }

    /**
     * Tears down the current model's ad view and subscriptions and the mode-switch listener;
     * onPause calls it when the Activity is finishing. The refresh interval is stopped in onStop
     * and onDetachedFromWindow.
     */
    public void destory() {
        if (currentModel.nativeAdmobView != null) {
            currentModel.nativeAdmobView.destory();
        }
        removeAllViews();

        // 先释放注册的事件
        unregisterEvent();
        if (switchModeDisposable != null && !switchModeDisposable.isDisposed()) {
            switchModeDisposable.dispose();
        }
    }

    private void desotryAd() {
    }

    /**
     * Like getAdmobAd, this builds the worker on first use if needed.
     */
    public final boolean hasLoaded() {
        NativeAdWorkerMulti adWorker = adWorker();
        if (adWorker == null) {
            return false;
        }
        return adWorker().hasLoadedAd();
    }

    /**
     * Hashes TAG and showEntrance rather than identity; the result is the key for this view's
     * attached status in NativeAdManagerMulti.
     */
    @Override
    public int hashCode() {
        return ObjectsCompat.hash(TAG, showEntrance);
    }

    /**
     * Stamps lastFetchTime like fetchAd but calls the worker's requestForce. The refresh interval
     * uses it, and so does AdInitEvent when auto-request is on.
     */
    public void requestForce() {
        Labels.decode("", "");
        new StringBuilder().append(TAG).append(Labels.decode("", ""));
        currentModel.lastFetchTime = System.currentTimeMillis();
        adWorker().requestForce();
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {

    }

    /**
     * Restarts refresh, and resumes the limiter timer only when the manager reports an attached
     * view.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        Labels.decode("", "");
        new StringBuilder().append(TAG).append(Labels.decode("", ""));
        startRefresh();

        if (NativeAdManagerMulti.getInstance().getViewAttachedStatus()) {
            adWorker().getKeyLimiter().resumeTimer();
        }
    }

    /**
     * Only a finishing Activity triggers destory; a plain pause leaves everything running until
     * onStop.
     */
    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        if (getActivity() != null && getActivity().isFinishing()) {
            Labels.decode("", "");
            new StringBuilder().append(TAG).append(Labels.decode("", ""));
            destory();
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        Labels.decode("", "");
        new StringBuilder().append(TAG).append(Labels.decode("", ""));

        // 程序保持在前台时复位
        adWorker().getKeyLimiter().resumeTimer();
    }

    /**
     * Stops the interval; onStart restarts it through startRefresh.
     */
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Labels.decode("", "");
        new StringBuilder().append(TAG).append(Labels.decode("", ""));
        stopRefresh();

        // onStop时停止计时
        adWorker().getKeyLimiter().pauseTimer();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {

    }

    /**
     * Undoes what onAttachedToWindow set up. The limiter timer is paused only when, after this
     * view is marked detached, the manager reports no attached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        Labels.decode("", "");
        new StringBuilder().append(TAG).append(Labels.decode("", ""));
        stopRefresh();
        // 视图detach后释放订阅，避免切换时仍监听
        unregisterEvent();
        unregisterLifecycler();

        setViewAttachedStatus(false);
        if (!NativeAdManagerMulti.getInstance().getViewAttachedStatus()) {
            // 程序保持在后台时暂停
            adWorker().getKeyLimiter().pauseTimer();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Re-subscribes and restarts refresh, relying on the duplicate checks in registerEvent and
     * startRefresh. It then hooks the host lifecycle, reports attachment and hands showEntrance to
     * the worker.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Labels.decode("", "");
        new StringBuilder().append(TAG).append(Labels.decode("", ""));
        registerEvent();
        startRefresh();
        registerLifecycler();

        setViewAttachedStatus(true);

        adWorker().setShowEntrance(showEntrance);

        // 程序保持在前台时复位，保证新视图显示时，立即复位
        adWorker().getKeyLimiter().resumeTimer();
    }

    /**
     * Reports to the manager under hashCode(), and informs every model whose worker is already
     * built, not only the current one.
     */
    private void setViewAttachedStatus(boolean attached) {
        NativeAdManagerMulti.getInstance().setViewAttachedStatus(hashCode(), attached);
        if (lowModel != null && lowModel.adWorker != null) {
            lowModel.adWorker.setViewHasAttachedToWindow(attached);
        }
        if (mediumModel != null && mediumModel.adWorker != null) {
            mediumModel.adWorker.setViewHasAttachedToWindow(attached);
        }
        if (highModel != null && highModel.adWorker != null) {
            highModel.adWorker.setViewHasAttachedToWindow(attached);
        }
    }

    /**
     * Tests vertical overlap only, comparing the view's on-screen span with the root view's
     * drawing rect. Example: with the root rect running from 0 to 1920, a 300 px view at y 1900
     * spans 1900 to 2200 and counts as shown; at y 2000 it does not.
     */
    public boolean checkIfShownInScreen() {

        if (getVisibility() != View.VISIBLE) {
            return false;
        }

        Rect scrollBounds = new Rect();
        getRootView().getDrawingRect(scrollBounds);

        int[] location = new int[2];
        getLocationOnScreen(location);
        int startY = location[1];
        int endY = startY + getHeight();

        return startY <= scrollBounds.bottom && endY >= scrollBounds.top;
    }

    /**
     * Gate for each refresh tick. The view must be attached and have a context, and its lifecycle
     * must be at least RESUMED (or the screen must be on when no lifecycle is found). The worker's
     * timer must allow a fetch, the view must be on screen, and the manager must report an
     * attached view. Any exception gives false.
     */
    private boolean shouldFetch() {

        try {
            if (ViewCompat.isAttachedToWindow(this)) {
                if (getContext() == null){
                    return false;
                }

                Lifecycle lifecycle = getLifecycle();

                if (lifecycle != null) {
                    if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        return false;
                    }
                } else {
                    if (!Helper.isScreenOn(getContext())) {
                        return false;
                    }
                }

                if (!adWorker().timerShouldFetch()) {
                    Labels.decode("", "");
                    new StringBuilder().append(TAG).append(Labels.decode("", ""));
                    return false;
                }

                if (!checkIfShownInScreen()) {
                    Labels.decode("", "");
                    new StringBuilder().append(TAG).append(Labels.decode("", ""));
                    return false;
                }

                return NativeAdManagerMulti.getInstance().getViewAttachedStatus();
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Both listeners pause the key limiter while the view is off screen and resume it when it
     * returns. They call adWorker() each time, so they act on whichever mode's worker is current.
     */
    private void initViewObserver() {
        if (currentModel.checkScroll) {
            ViewTreeObserver viewTreeObserver = getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (checkIfShownInScreen()) {
                        adWorker().getKeyLimiter().resumeTimer();
                    } else {
                        adWorker().getKeyLimiter().pauseTimer();
                    }
                }
            });

            viewTreeObserver.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (checkIfShownInScreen()) {
                        adWorker().getKeyLimiter().resumeTimer();
                    } else {
                        adWorker().getKeyLimiter().pauseTimer();
                    }
                }
            });
        }

        // 非低模式时监听模式切换
        if (NativeAdManagerMulti.getInstance().getCurrentNativeMode() == NativeMode.LOW) {
            // Already LOW, so there is nothing left to switch to.
            return;
        }

        // Subscribes once. The first LOW event disposes this subscription before switching, so the
        // switch runs only once; other flags are ignored.
        if (switchModeDisposable == null || switchModeDisposable.isDisposed()) {
            switchModeDisposable =
                    RxBus.getInstance().toObservable(AdSwitchModeEvent.class)
                            .compose(SchedulerTransformers.computationToMain()).distinctUntilChanged()
                            .subscribe(adSwitchModeEvent -> {

                                Labels.decode("", "");
                                new StringBuilder().append(TAG).append(Labels.decode("", ""))
                                        .append(adSwitchModeEvent.flag).append(Labels.decode("", ""))
                                        .append(adSwitchModeEvent.adViewAttached);

                                // 切换到低模式
                                if (adSwitchModeEvent.flag == NativeMode.LOW) {

                                    if (switchModeDisposable != null && !switchModeDisposable.isDisposed()) {
                                        switchModeDisposable.dispose();
                                    }

                                    switchMode(NativeMode.LOW);
                                }
                            });

        }
    }

    /**
     * Only LOW is handled, and the order matters. The old model's subscriptions and interval are
     * stopped, and its limiter is reset for its AdMob id, while currentModel still points at it.
     * After setCurrentModel, the new worker records the new id and fetches, then the new model's
     * subscriptions and refresh start.
     */
    private void switchMode(@NativeMode Integer nativeMode) {
        if (nativeMode == NativeMode.LOW) { // 切换到低模式，重置请求器限制器
            Labels.decode("", "");
            new StringBuilder().append(TAG).append(Labels.decode("", ""))
                    .append(nativeMode).append(" ").append(currentModel.slotId);
            unregisterEvent();
            stopRefresh();

            adWorker().getKeyLimiter().reset(currentModel.admobId);

            setCurrentModel(nativeMode);

            adWorker().getKeyLimiter().record(currentModel.admobId);
            adWorker().fetchAd(false, currentModel.admobLayout != -1);
            registerEvent();
            startRefresh();
        }
    }
}
