package com.vellaria.ad.util;

import android.content.Context;

/**
 * Pixel to dp conversion for ad sizes.
 */
public final class DPUtils {

    private DPUtils() {
    }

    /** For example 300 px at density 2.0 is 150 dp; halves round up. */
    public static int px2dip(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }
}
