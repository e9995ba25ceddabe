package com.velritia.collage.util.edit;

import android.view.View;

/**
 * View lookups for the edit screens.
 */
public class ViewHelper {

    /**
     * Hands a looked-up view back as the type the caller assigns it to; null stays null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T checkView(View view) {
        return (T) view;
    }
}
