package com.vellaria.ad.event;

/**
 * Posted on RxBus when a native ad of the ad unit id is clicked.
 */
public class AdClickedEvent {

    public final String id;

    public AdClickedEvent(String id) {
        this.id = id;
    }

    public static AdClickedEvent getEvent(String id) {
        return new AdClickedEvent(id);
    }
}
