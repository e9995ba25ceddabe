/*
 * Tests how RewardAdManager reports failed loads. With a rewarded unit set, a no-fill load reaches
 * the listener as error code 3, and the old-API RewardedAdLoadCallback gets the same code. With no
 * unit set, the listener gets code -1 after a delay.
 */
package com.vellaria.ad.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardAdManagerTest {

    /** What an unlock screen hears from loadRewardAd. */
    static class UnlockScreen implements RewardAdManager.RewardedAdLoadListener {
        /**
         * Counts successful loads and keeps each failure's code in order, so a test can require
         * exactly one callback.
         */
        int loaded;
        final List<Integer> failures = new ArrayList<>();

        @Override
        public void onRewardedAdLoaded() {
            loaded++;
        }

        @Override
        public void onRewardedAdFailedToLoad(LoadAdError loadError) {
            failures.add(loadError.getCode());
        }
    }

    @Test
    public void aRewardAdThatFailsToLoadTellsItsCaller() {
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the manager a unit id, so a real load request is made.
        VellaRiaAd.sHighRewardId = "reward-unit";
        UnlockScreen screen = new UnlockScreen();

        RewardAdManager.getInstance().loadRewardAd(screen);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, screen.loaded);
        assertEquals(1, screen.failures.size());
        assertEquals(3, (int) screen.failures.get(0)); // no fill
        // After the failed load there is no ad, so canShow is false.
        assertFalse(RewardAdManager.getInstance().canShow());

        // The old-API form reports the same failure, with its error code.
        List<Integer> oldApiFailures = new ArrayList<>();
        // This callback overrides only the int-code failure method, so the manager must pass on
        // the error's code through it.
        RewardAdManager.getInstance().loadRewardAd(new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                oldApiFailures.add(errorCode);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, oldApiFailures.size());
        assertEquals(3, (int) oldApiFailures.get(0));
    }

    @Test
    public void withoutAnAdUnitTheCallerHearsAFailureAfterAShortDelay() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Guards the test's premise: with no unit id there is nothing to request.
        assertNull(VellaRiaAd.sHighRewardId); // the app configures no rewarded unit
        UnlockScreen screen = new UnlockScreen();

        RewardAdManager.getInstance().loadRewardAd(screen);
        // The failure comes after 500 ms on a background timer, then on the main thread.
        for (int i = 0; i < 50 && screen.failures.isEmpty(); i++) {
            // Up to 50 rounds of 50 ms, about 2.5 seconds, well past the 500 ms delay. Each round
            // idles the main looper so the posted failure is delivered.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, screen.failures.size());
        // -1 marks the missing unit, distinct from the no-fill code 3.
        assertEquals(-1, (int) screen.failures.get(0));
    }
}
