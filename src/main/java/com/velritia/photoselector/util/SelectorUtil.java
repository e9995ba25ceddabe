package com.velritia.photoselector.util;

import com.velritia.collage.App;

/**
 * Layout decisions of the photo selector.
 */
public class SelectorUtil {

    /**
     * True on tablets, where the selector sits beside the screen it picks for instead of covering
     * it.
     */
    public static boolean isSplitLayout() {
        return App.isTablet();
    }
}
