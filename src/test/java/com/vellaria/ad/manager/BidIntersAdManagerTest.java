/*
 * Tests when the interstitial managers may show. The shared rate limiter allows one full-screen ad
 * per 60 seconds. A show with no loaded ad returns false and leaves the limit unused. A loaded
 * guarantee ad that then fails to show reports this to the waiting callback. Blocking ads turns
 * every show check off. Each test starts from a new limiter, because the configured one is a
 * shared static.
 */
package com.vellaria.ad.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.vellaria.ad.util.RateLimiter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BidIntersAdManagerTest {

    private final BidIntersAdManager manager = BidIntersAdManager.getInstance();

    @Before
    public void freshLimit() {
        // Runs the main-looper work left from application start-up before each test begins.
        shadowOf(Looper.getMainLooper()).idle();
        // The configured limiter is shared by all tests: this one starts from no show recorded.
        VellaRiaAd.sRateLimiter = new RateLimiter<>(60, TimeUnit.SECONDS);
    }

    @Test
    public void theLimitRefusesASecondShowInsideItsIntervalAndAllowsItAfter() {
        assertTrue(manager.shouldShow());

        // Records a show at the current shadow clock time, which starts the 60-second interval.
        manager.recordAdLimit(); // a full-screen ad was shown
        assertFalse(manager.shouldShow());
        assertFalse(manager.canShow());

        // At 59 seconds the clock is still inside the 60-second interval.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        assertFalse(manager.shouldShow());

        // 59 + 2 = 61 seconds, past the interval, so both checks allow a show again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertTrue(manager.shouldShow());
        assertTrue(manager.canShow());
    }

    @Test
    public void aScreensShowWithoutAnAdShowsNothingAndLeavesTheLimitUnused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // With no ad loaded the show returns false. The call also asks for a bid ad, whose result
        // the idle below delivers.
        assertFalse(manager.showInterstitialAd(activity, "main"));
        // The bid ad was requested and reported no fill, so there is still nothing to show.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.canShowNoLimit());
        assertFalse(manager.showIntersAdNoLimit(activity, "main"));
        // Neither failed show recorded a show, so the limit still allows one.
        assertTrue(manager.shouldShow());

        // Inside the interval a screen's show is refused and counted as a try.
        manager.recordAdLimit();
        // Inside the interval the show is refused, and getShowByCnt turns true to record the try.
        assertFalse(manager.showInterstitialAd(activity, "main"));
        assertTrue(manager.getShowByCnt());
    }

    /** A loaded interstitial that the SDK then cannot show: show reports the failure to its callback. */
    static class UnshowableAd extends InterstitialAd {
        /**
         * Set through setFullScreenContentCallback, so show must be called only after the manager
         * has registered its callback.
         */
        private FullScreenContentCallback callback;

        @Override
        public void show(Activity activity) {
            // Fails at once with code 0, reaching the callback the manager registered.
            callback.onAdFailedToShowFullScreenContent(new AdError(0, "ad not ready", "test"));
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void setOnPaidEventListener(OnPaidEventListener listener) {
        }

        @Override
        public ResponseInfo getResponseInfo() {
            return null;
        }

        @Override
        public String getAdUnitId() {
            return "guarantee";
        }
    }

    @Test
    public void aGuaranteeAdThatFailsToShowTellsTheScreenWaitingForIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LowIntersAdManager low = LowIntersAdManager.getInstance();
        SplashAdManagerTest.WaitingScreen screen = new SplashAdManagerTest.WaitingScreen();
        low.addInterstitialCallback(screen);
        try {
            // The guarantee ad loads; the stand-in SDK fills no ad, so its load callback is called here.
            Field loadCallback = LowIntersAdManager.class.getDeclaredField("adLoadCallback");
            loadCallback.setAccessible(true);
            ((InterstitialAdLoadCallback) loadCallback.get(low)).onAdLoaded(new UnshowableAd());

            // The show returns true because an ad was loaded. The failure comes afterwards through
            // the content callback and reaches the waiting screen exactly once.
            assertTrue(low.showIntersAdNoLimit(activity, "main"));
            assertEquals(1, screen.failed);
            // After the failed show the manager has no ad left to show.
            assertFalse(low.canShowNoLimit());
        } finally {
            // Removes the callback so the shared manager keeps no reference to this screen after
            // the test.
            low.removeInterstitialCallback(screen);
        }
    }

    @Test
    public void noAdsForAVipUser() {
        // Blocking ads turns off all three checks whatever the limiter says. The finally restores
        // the flag because it is shared.
        VellaRiaAd.setBlockAds(true);
        try {
            assertFalse(manager.shouldShow());
            assertFalse(manager.canShow());
            assertFalse(manager.canShowNoLimit());
        } finally {
            VellaRiaAd.setBlockAds(false);
        }
    }
}
