/*
 * Checks that the billing helper, initialised with an empty key in a Robolectric run where no
 * store answers, stays not ready, and that buying a subscription then gives the listener one
 * failed purchase for that product and no query result.
 */
package app.purchase.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    @Test
    public void withNoStoreNothingIsPurchasedAndBuyingFails() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each callback becomes one string, so a single list comparison at the end checks which
        // callbacks came, in what order and with what arguments.
        List<String> events = new ArrayList<>();
        BillingHelper.BillingListener listener = new BillingHelper.BillingListenerAdapter() {
            @Override public void onPurchaseResult(boolean success, String productId, String msg) {
                events.add("purchase " + success + " " + productId);
            }
            @Override public void onQueryResult(boolean success, ArrayList<String> productIds, String msg) {
                events.add("query " + success + " " + productIds);
            }
        };
        BillingHelper helper = BillingHelper.getInstance()
                .addSubscriptionSku("pro_monthly")
                .addListener(listener);

        helper.initialize(activity, "");
        // Runs whatever the helper queued on the main looper during setup, so readiness is checked
        // only after that work.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(helper.isReady());

        helper.buySubscription(activity, "pro_monthly");
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one event: the purchase of the requested id failed, and no query callback fired.
        assertEquals(List.of("purchase false pro_monthly"), events);
    }
}
