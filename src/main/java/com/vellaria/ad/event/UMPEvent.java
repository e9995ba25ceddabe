/*
 * Wraps a string id in an immutable event object; the no-argument factory builds its id from a
 * decoded label, and the other factory uses the id it is given.
 */
package com.vellaria.ad.event;

import com.velritia.collagemaker.Labels;

public class UMPEvent {

    public final String id;

    public UMPEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static UMPEvent getEvent(String eventId) {
        return new UMPEvent(eventId);
    }

    public static UMPEvent getEvent() {
        String id = Labels.decode("","");
        return new UMPEvent(id);
    }
}
