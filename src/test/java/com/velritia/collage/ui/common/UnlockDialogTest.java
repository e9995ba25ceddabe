/*
 * Covers the unlock dialog. Pressing OK reports confirm but keeps the dialog up so it can switch
 * to an ad-loading state. The buy button depends on the static App.isEnabled flag. Only a
 * successful remove_ad purchase makes the user VIP and dismisses the dialog, and close reports
 * cancel and dismisses it. show() builds a host activity on each call, stores its fragment manager
 * for later transaction flushes, and records the listener's calls in order.
 */
package com.velritia.collage.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.velritia.collage.App;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collagemaker.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnlockDialogTest {

    private final List<String> calls = new ArrayList<>();
    private FragmentManager fm;

    @After
    public void restorePurchases() {
        // App.isEnabled is static and one test turns it off, so it is restored after every test.
        App.isEnabled = true;
    }

    private UnlockDialog show() {
        fm = Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager();
        UnlockDialog dialog = UnlockDialog.showSimple(fm, "adlock", null, null, new UnlockDialog.UnlockListener() {
            @Override
            public void onCancel() {
                calls.add("cancel");
            }

            @Override
            public void onConfirm() {
                calls.add("confirm");
            }
        });
        fm.executePendingTransactions();
        return dialog;
    }

    @Test
    public void watchingTheAdKeepsTheDialogUpWhileTheAdLoads() {
        UnlockDialog dialog = show();
        Dialog window = dialog.getDialog();

        window.findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("confirm"), calls);
        // Unlike ConfirmDialog, a confirm here does not dismiss the dialog, which stays added
        // while the ad loads.
        assertTrue(dialog.isAdded());

        dialog.showWaitingVideo();
        assertEquals(App.getAppContext().getString(R.string.wait_video_ad),
                ((TextView) window.findViewById(R.id.tv_msg)).getText().toString());
        assertEquals(View.VISIBLE, window.findViewById(R.id.pb_video_ad).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.btn_ok).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.btn_pro).getVisibility());
    }

    @Test
    public void buyingIsOfferedOnlyWhenPurchasesAreEnabled() {
        assertEquals(View.VISIBLE, show().getDialog().findViewById(R.id.btn_pro).getVisibility());

        App.isEnabled = false;
        // A second dialog shown after the flag changes hides the button, using GONE rather than
        // INVISIBLE, so the flag counts when a dialog is built.
        assertEquals(View.GONE, show().getDialog().findViewById(R.id.btn_pro).getVisibility());
    }

    @Test
    public void onlyARemoveAdPurchaseMakesTheUserVipAndCloses() {
        UnlockDialog dialog = show();

        // A success for another product and a failure for remove_ad both leave the user non-VIP
        // and the dialog open.
        dialog.onPurchaseResult(true, "subs_monthly", null);
        dialog.onPurchaseResult(false, "remove_ad", "cancelled");
        assertFalse(PreferenceHelper.isVip(App.getAppContext()));
        assertTrue(dialog.isAdded());

        // The product id matches regardless of case. The dismissal is a fragment transaction, so
        // it is flushed before isAdded is checked, and the stored VIP type reads 1.
        dialog.onPurchaseResult(true, "REMOVE_AD", null);
        fm.executePendingTransactions();
        assertEquals(1, PreferenceHelper.getVipType(App.getAppContext()));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void closingReportsCancel() {
        UnlockDialog dialog = show();

        dialog.getDialog().findViewById(R.id.btn_close).performClick();
        fm.executePendingTransactions();

        assertEquals(List.of("cancel"), calls);
        assertFalse(dialog.isAdded());
    }
}
