/*
 * Checks that openMarketUrl falls back to the store's web page when no app can open a market link.
 * The test registers only a browser that handles https views, asks for a market details link, and
 * reads the intent the activity actually started.
 */
package com.velritia.collage.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DensityUtilTest {

    @Test
    public void withoutAStoreAppTheRatePageOpensOnThePlayWebSite() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With activity checking on, Robolectric only lets startActivity succeed for intents that
        // a registered activity resolves, so the market scheme finds no handler here.
        shadowOf(activity.getApplication()).checkActivities(true);
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, web);

        DensityUtil.openMarketUrl(activity, "market://details?id=com.velritia.collagemaker");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.velritia.collagemaker"), started.getData());
    }
}
