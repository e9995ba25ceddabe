package com.vellaria.ad.event;

/**
 * Posted on RxBus when a native ad request ends: id is the slot, adId the ad unit, and flag how it
 * ended (1 a still valid cached ad, 2 a newly loaded ad, 4 a failed load).
 */
public class AdLoadedEvent {

    public final String id;
    public final String adId;
    public final int flag;

    public AdLoadedEvent(String id, String adId, int flag) {
        this.id = id;
        this.adId = adId;
        this.flag = flag;
    }

    public static AdLoadedEvent getEvent(String id, String adId, int flag) {
        return new AdLoadedEvent(id, adId, flag);
    }
}
