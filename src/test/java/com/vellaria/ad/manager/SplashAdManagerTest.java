package com.vellaria.ad.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashAdManagerTest {

    /** Counts the calls, as the splash screen's callback would act on them. */
    static class WaitingScreen implements InterstitialAdCallback {
        int loaded;
        int failed;

        @Override
        public void onInterstitialAdLoaded() {
            loaded++;
        }

        @Override
        public void onInterstitialAdFailed() {
            failed++;
        }

        @Override
        public void onInterstitialAdOpened() {
        }

        @Override
        public void onInterstitialAdClosed() {
        }
    }

    @Test
    public void aFailedSplashLoadReachesTheCallbackSoTheWaitingScreenMovesOn() {
        // App.onCreate has initialised the ad library; its SDK reports ready on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        WaitingScreen splash = new WaitingScreen();
        SplashAdManager.getInstance().addInterstitialCallback(splash);
        try {
            SplashAdManager.getInstance().requestInterstitialAd();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, splash.failed);
            assertEquals(0, splash.loaded);
            assertFalse(SplashAdManager.getInstance().canShowNoLimit());
            assertFalse(SplashAdManager.getInstance().showIntersAdNoLimit(null, "splash"));

            // The failure cleared the request, so a later request is made and fails again.
            SplashAdManager.getInstance().requestInterstitialAd();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, splash.failed);
        } finally {
            SplashAdManager.getInstance().removeInterstitialCallback(splash);
        }
    }
}
