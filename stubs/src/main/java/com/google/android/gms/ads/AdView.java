// Stand-in for AdView of Google Mobile Ads (com.google.android.gms:play-services-ads): a banner that never
// fills (see BaseAdView).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }

    /** Only a loaded collapsible banner is collapsible, and none ever loads. */
    public boolean isCollapsible() {
        return false;
    }
}
