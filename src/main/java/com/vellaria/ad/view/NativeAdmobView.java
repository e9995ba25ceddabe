package com.vellaria.ad.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.vellaria.ad.admob.R;

/**
 * The AdMob native ad inside a NativeViewMulti: inflates the screen's native ad layout (a
 * NativeAdView holding views with the ids ad_headline, ad_body, ad_call_to_action and ad_app_icon,
 * any of which may be left out) and binds a loaded ad's assets into it.
 */
public class NativeAdmobView extends FrameLayout {

    private final NativeAdView nativeAdView;
    private final TextView headlineView;
    private final TextView bodyView;
    private final TextView callToActionView;
    private final ImageView iconView;

    public NativeAdmobView(Context context, int layoutRes) {
        super(context);
        View root = LayoutInflater.from(context).inflate(layoutRes, this, false);
        addView(root);
        nativeAdView = root instanceof NativeAdView ? (NativeAdView) root : null;
        headlineView = findViewById(R.id.ad_headline);
        bodyView = findViewById(R.id.ad_body);
        callToActionView = findViewById(R.id.ad_call_to_action);
        iconView = findViewById(R.id.ad_app_icon);
    }

    /**
     * Shows the ad's headline, body, call to action and icon (cut to a circle when circleIcon) and
     * hands the ad to the NativeAdView, which tracks its impression and clicks.
     */
    public void fillAd(NativeAd nativeAd, boolean circleIcon) {
        if (headlineView != null) {
            headlineView.setText(nativeAd.getHeadline());
        }
        if (bodyView != null) {
            bodyView.setText(nativeAd.getBody());
            bodyView.setVisibility(nativeAd.getBody() == null ? INVISIBLE : VISIBLE);
        }
        if (callToActionView != null) {
            callToActionView.setText(nativeAd.getCallToAction());
            callToActionView.setVisibility(nativeAd.getCallToAction() == null ? INVISIBLE : VISIBLE);
        }
        if (iconView != null) {
            NativeAd.Image icon = nativeAd.getIcon();
            if (icon == null) {
                iconView.setVisibility(GONE);
            } else {
                iconView.setImageDrawable(circleIcon ? toCircle(icon.getDrawable()) : icon.getDrawable());
                iconView.setVisibility(VISIBLE);
            }
        }
        if (nativeAdView != null) {
            nativeAdView.setHeadlineView(headlineView);
            nativeAdView.setBodyView(bodyView);
            nativeAdView.setCallToActionView(callToActionView);
            nativeAdView.setIconView(iconView);
            nativeAdView.setNativeAd(nativeAd);
        }
    }

    private Drawable toCircle(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) {
            return drawable;
        }
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(), ((BitmapDrawable) drawable).getBitmap());
        rounded.setCircular(true);
        return rounded;
    }

    public void destory() {
        if (nativeAdView != null) {
            nativeAdView.destroy();
        }
    }
}
