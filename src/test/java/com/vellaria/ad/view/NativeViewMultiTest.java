package com.vellaria.ad.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;

import app.rxutils.bus.RxBus;

import com.vellaria.ad.admob.R;
import com.vellaria.ad.event.AdSwitchModeEvent;
import com.vellaria.ad.manager.NativeAdManagerMulti;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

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

    @Test
    public void aViewWhoseScreenHasFinishedNoLongerAnswersTheSwitchToLowAds() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The first failed request of a run switches the ads to low; a fresh start is high.
        Field mode = NativeAdManagerMulti.class.getDeclaredField("currentNativeMode");
        mode.setAccessible(true);
        Object modeBefore = mode.get(NativeAdManagerMulti.getInstance());
        mode.set(NativeAdManagerMulti.getInstance(), NativeViewMulti.NativeMode.HIGH);
        try {
            ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
            AttributeSet attrs = Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.mm_admob_layout, "@layout/activity_main")
                    .build();
            NativeViewMulti view = new NativeViewMulti(screen.get(), attrs);
            screen.get().setContentView(view);
            view.setAdId("finished", "finished-screen-high", "finished-screen-low");
            screen.get().finish();
            screen.pause().stop().destroy();

            RxBus.getInstance().post(AdSwitchModeEvent.getEvent("slot", "high-unit", NativeViewMulti.NativeMode.LOW, false));
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            // The finished screen's view asks for no low ad.
            assertEquals(0, ShadowLog.getLogsForTag("Ads").stream()
                    .filter(log -> log.msg.contains("finished-screen-low")).count());
        } finally {
            mode.set(NativeAdManagerMulti.getInstance(), modeBefore);
        }
    }
}
