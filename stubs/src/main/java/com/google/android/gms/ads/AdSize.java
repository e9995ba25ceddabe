// Stand-in for AdSize of Google Mobile Ads (com.google.android.gms:play-services-ads): a banner size in
// dp. The anchored adaptive size follows the real one's shape: full given width, a height that grows
// with the width (50 dp per 320 dp) kept between 50 and 90 dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        int height = Math.round(width * 50f / 320f);
        return new AdSize(width, Math.max(50, Math.min(90, height)));
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height + "_as";
    }
}
