package com.vellaria.ad.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeAdManagerMultiTest {

    /** How often the stand-in SDK was asked for a native ad of this unit. */
    private static long nativeLoads(String unit) {
        return ShadowLog.getLogsForTag("Ads").stream()
                .filter(log -> log.msg.equals("native " + unit + ": no fill"))
                .count();
    }

    @Test
    public void theLowNativeAdIsRequestedAgainOnceItsFirstRequestHasEnded() {
        // App.onCreate has initialised the ad library; its SDK reports ready on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        VellaRiaAd.sLowNativeId = "low-native";
        try {
            NativeAdManagerMulti.getInstance().requestLowNativeAd();
            shadowOf(Looper.getMainLooper()).idle();
            long firstLoads = nativeLoads("low-native");
            assertTrue(firstLoads > 0);

            // The first request reported no fill, so a later request loads again.
            NativeAdManagerMulti.getInstance().requestLowNativeAd();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(nativeLoads("low-native") > firstLoads);
        } finally {
            VellaRiaAd.sLowNativeId = "";
        }
    }
}
