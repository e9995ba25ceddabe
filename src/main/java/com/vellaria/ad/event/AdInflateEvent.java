package com.vellaria.ad.event;

/**
 * Posted on RxBus when a native ad view has put an ad on screen: the slot, the ad unit shown, and
 * whether it is the first ad that view shows.
 */
public class AdInflateEvent {

    public final String slotId;
    public final String showId;
    public final boolean isFirstInflate;

    public AdInflateEvent(String slotId, String showId, boolean isFirstInflate) {
        this.slotId = slotId;
        this.showId = showId;
        this.isFirstInflate = isFirstInflate;
    }

    public static AdInflateEvent getEvent(String slotId, String showId, boolean isFirstInflate) {
        return new AdInflateEvent(slotId, showId, isFirstInflate);
    }
}
