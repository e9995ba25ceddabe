/*
 * Checks that the paywall's plan labels follow the store. A successful product query replaces the
 * built-in prices and trial lengths, and a failed one leaves them in place. Each test builds a
 * resumed paywall and feeds a response straight into the shared BillingHelper singleton. It then
 * idles the main looper so the UI update posted there has run before the labels are read.
 */
package com.velritia.collage.ui.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.velritia.collagemaker.R;

import app.purchase.billing.BillingHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    /**
     * Resumed: onStart sets the paywall's video, which Robolectric's player takes as media of its
     * default length. Not made visible: the preview strip's endless scroll would never let the main
     * looper idle.
     */
    private static BillingActivity createPaywall() {
        // Every data source gets a default MediaInfo, so the shadow player accepts whatever video
        // the paywall sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        return Robolectric.buildActivity(BillingActivity.class).create().start().resume().get();
    }

    /**
     * Builds SkuDetails from JSON shaped like the store's answer. Only the product id, price and
     * trial period vary; the amount, currency, subscription period and title are fixed. Parsing
     * the JSON can throw, hence the throws clause.
     */
    private static SkuDetails sku(String id, String price, String trial) throws Exception {
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"price\":\"" + price
                + "\",\"price_amount_micros\":1000000,\"price_currency_code\":\"USD\","
                + "\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"" + trial + "\",\"title\":\"t\"}");
    }

    @Test
    public void planLabelsComeFromTheStoresSkuDetails() throws Exception {
        BillingActivity activity = createPaywall();
        TextView monthlyPrice = activity.findViewById(R.id.tv_price_monthly);
        TextView monthlyTrial = activity.findViewById(R.id.tv_free_trail_monthly);
        TextView yearlyPrice = activity.findViewById(R.id.tv_price_yearly);
        TextView yearlyTrial = activity.findViewById(R.id.tv_free_trail_yearly);
        // Until the store answers, the built-in defaults are shown.
        assertEquals("$9.99 / month", monthlyPrice.getText().toString());

        // Response code 0 is the billing library's OK code. The assertions below show subs_monthly
        // feeding the monthly labels and subs_yearly the yearly ones.
        BillingHelper.getInstance().onSkuDetailsResponse(
                BillingResult.newBuilder().setResponseCode(0).build(),
                Arrays.asList(sku("subs_monthly", "$4.49", "P1W"), sku("subs_yearly", "$24.99", "P1M3D")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("$4.49 / month", monthlyPrice.getText().toString());
        // Trial periods are ISO 8601 durations: P1W gives 7 days and P1M3D gives 33, so a month is
        // counted as 30 days.
        assertEquals("7-day free trial", monthlyTrial.getText().toString());
        assertEquals("$24.99 / year", yearlyPrice.getText().toString());
        assertEquals("33-day free trial", yearlyTrial.getText().toString());
    }

    @Test
    public void aFailedSkuQueryKeepsTheDefaultPlans() {
        BillingActivity activity = createPaywall();

        // A non-OK code arrives with a null product list, and the screen must cope with having no
        // products while keeping its defaults.
        BillingHelper.getInstance().onSkuDetailsResponse(
                BillingResult.newBuilder().setResponseCode(6).setDebugMessage("error").build(), null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("$29.99 / year", ((TextView) activity.findViewById(R.id.tv_price_yearly)).getText().toString());
        assertEquals("3-day free trial", ((TextView) activity.findViewById(R.id.tv_free_trail_yearly)).getText().toString());
    }
}
