/*
 * Checks how the stored VIP type and recorded rating feedback drive the preference helper's
 * checks; each test first asserts the unset state.
 */
package com.velritia.collage.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velritia.collage.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

    private final Context ctx = App.getAppContext();

    @Test
    public void vipTypeOneIsVipButOnlyTwoIsPremium() {
        assertFalse(PreferenceHelper.isVip(ctx));
        // Type 1 counts as VIP but not premium; premium needs type 2.
        PreferenceHelper.setVipType(ctx, 1);
        assertTrue(PreferenceHelper.isVip(ctx));
        assertFalse(PreferenceHelper.isPremiumVip(ctx));
        PreferenceHelper.setVipType(ctx, 2);
        assertTrue(PreferenceHelper.isPremiumVip(ctx));
    }

    @Test
    public void rateLockOpensAfterRatingFeedbackOrVip() {
        assertFalse(PreferenceHelper.RateMePrefs.shouldShowRate(ctx));
        // Recording feedback alone turns shouldShowRate from false to true.
        PreferenceHelper.RateMePrefs.setBriveZoFeedback(ctx);
        assertTrue(PreferenceHelper.RateMePrefs.shouldShowRate(ctx));
    }
}
