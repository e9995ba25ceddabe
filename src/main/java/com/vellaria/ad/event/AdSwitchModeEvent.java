package com.vellaria.ad.event;

/**
 * Posted on RxBus to move the native ads to another mode (flag: 0 low, 1 medium, 2 high), for
 * example to the low mode after a high-mode ad failed to load; adViewAttached says whether a native
 * ad view is on screen.
 */
public class AdSwitchModeEvent {

    public final String slotId;
    public final String adId;
    public final int flag;
    public final boolean adViewAttached;

    public AdSwitchModeEvent(String slotId, String adId, int flag, boolean adViewAttached) {
        this.slotId = slotId;
        this.adId = adId;
        this.flag = flag;
        this.adViewAttached = adViewAttached;
    }

    public static AdSwitchModeEvent getEvent(String slotId, String adId, int flag, boolean adViewAttached) {
        return new AdSwitchModeEvent(slotId, adId, flag, adViewAttached);
    }
}
