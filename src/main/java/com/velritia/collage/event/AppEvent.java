package com.velritia.collage.event;

/**
 * An app-wide event posted on the RxBus, such as "APP_EVENT_PURCHASE_REMOVE_AD" after the
 * remove-ads purchase; observers compare its name.
 */
public class AppEvent {

    public final String name;

    public AppEvent(String name) {
        this.name = name;
    }
}
