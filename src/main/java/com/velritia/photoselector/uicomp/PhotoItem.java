package com.velritia.photoselector.uicomp;

import android.net.Uri;

/**
 * One photo of a PhotoCollection. It counts how many times it sits in the selection strip, and each
 * change of that count is reported to its listeners as event 2 with the new count.
 */
public class PhotoItem extends ObservableItem {

    private static final int EVENT_SELECTION_CHANGED = 2;

    private final String path;
    private int selectedCount;

    /**
     * path is the photo's content Uri as a string, the form the collage screens take.
     */
    public PhotoItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return Uri.parse(path);
    }

    public boolean isSelected() {
        return selectedCount > 0;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
        notifyListeners(EVENT_SELECTION_CHANGED, selectedCount);
    }
}
