package com.vellaria.ad.event;

/**
 * Posted on RxBus once the ad SDK has finished initialising; managers that were asked for an ad
 * before then make their request when it arrives.
 */
public class AdInitEvent {

    public final String id;

    public AdInitEvent(String id) {
        this.id = id;
    }

    public static AdInitEvent getEvent(String eventId) {
        return new AdInitEvent(eventId);
    }
}
