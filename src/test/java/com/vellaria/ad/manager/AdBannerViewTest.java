package com.vellaria.ad.manager;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;

import com.vellaria.ad.admob.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdBannerViewTest {

    private static AdBannerView showBanner(Activity activity) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.banner_ad_id, "banner-unit")
                .build();
        AdBannerView banner = new AdBannerView(activity, attrs);
        activity.setContentView(banner);
        // The shared banner moves into a later view after 150 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return banner;
    }

    private static void finish(ActivityController<Activity> screen) {
        screen.get().finish();
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSharedBannerHoldsNoScreenThatHasFinished() {
        // App.onCreate has initialised the ad library.
        shadowOf(Looper.getMainLooper()).idle();
        AdBannerView.admobAdView = null;
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        showBanner(first.get());
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        AdBannerView secondBanner = showBanner(second.get());

        // The banner the first screen built now sits in the second; the first one goes.
        finish(first);
        assertSame(secondBanner, AdBannerView.admobAdView.getParent());
        assertNotSame(first.get(), AdBannerView.admobAdView.getContext());

        // The screen holding the banner goes, and the banner with it.
        finish(second);
        assertNull(AdBannerView.admobAdView);
    }
}
