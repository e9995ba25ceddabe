package com.velritia.photoselector.uicomp;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the selector's list items that views can watch: each listener added hears the status
 * changes the item reports, e.g. a grid cell redrawing its selection badge.
 */
public class ObservableItem {

    public interface Listener {
        void onStatusChanged(int event, Object extraInfo);
    }

    private final List<Listener> listeners = new ArrayList<>();

    /**
     * A listener already added is not added twice.
     */
    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    protected void notifyListeners(int event, Object extraInfo) {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onStatusChanged(event, extraInfo);
        }
    }
}
