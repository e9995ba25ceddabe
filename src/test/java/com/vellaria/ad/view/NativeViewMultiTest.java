package com.vellaria.ad.view;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class NativeViewMultiTest {

    @Test
    public void theAdUnitsSetAfterTheViewIsBuiltAreTheOnesItRequestsAndHears() {
        // App.onCreate has initialised the ad library; its SDK reports ready on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.mm_admob_layout, "@layout/activity_main")
                .build();
        NativeViewMulti view = new NativeViewMulti(activity, attrs);
        activity.setContentView(view);
        int[] failed = {0};
        view.setCallback(new NativeViewMulti.CallbackAdapter() {
            @Override
            public void onAdLoadFail() {
                failed[0]++;
            }
        });

        // As the share screen does: the slot's units are set once the view is built, then fetched.
        view.setAdId("savewall", "save-wall-unit", "save-wall-fallback");
        view.fetchAd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The stand-in SDK fills no ad, and the view hears that failure once.
        assertEquals(1, failed[0]);
    }
}
