package com.vellaria.ad.view;

import com.vellaria.ad.manager.NativeAdWorkerMulti;

import io.reactivex.disposables.Disposable;

/**
 * The state NativeViewMulti keeps for each of its modes (low, medium, high): the slot and ad unit,
 * the layout and timing read from the view's attributes, the ad on screen, the worker that loads it
 * and the event subscriptions.
 */
class NativeModelMulti {

    String slotId;
    String admobId;
    /** The native ad layout (mm_admob_layout), -1 without one. */
    int admobLayout = -1;
    /** The view that replaces this one once an ad shows (mm_holder_id), -1 without one. */
    int placeHolderId = -1;

    /** The ad on screen, and the ad unit it came from (cleared on a click, so the next ad shows). */
    Object currentAd;
    String currentShowId;

    /** How long a loaded ad stays valid, and how long it must be on screen before a refresh (ms). */
    long cacheTime = -1;
    long inScreenTime = -1;
    long lastFetchTime;

    boolean isAutoRefresh = true;
    boolean isAutoRequest;
    boolean isCircleIcon;
    boolean isFullLayout;
    boolean isOneShow;
    boolean checkScroll = true;
    boolean isFirstInflateAd = true;

    /** How the ad on screen arrived: the AdLoadedEvent flag. */
    int adFilledType;
    String showEntrance;
    NativeViewMulti.AdTouchPredicate predicate;

    NativeAdWorkerMulti adWorker;
    NativeAdmobView nativeAdmobView;

    Disposable initDisposable;
    Disposable adLoadedDisposable;
    Disposable adClickedDisposable;
    Disposable adClosedDisposable;
    Disposable refreshDisposable;
}
