package com.vellaria.ad.event;

/**
 * Posted on RxBus when a native ad of the ad unit id is closed.
 */
public class AdCloseEvent {

    public final String id;

    public AdCloseEvent(String id) {
        this.id = id;
    }

    public static AdCloseEvent getEvent(String id) {
        return new AdCloseEvent(id);
    }
}
