/*
 * Shows the rating dialogs in a bare AppCompatActivity, taps their star and action buttons by id,
 * and checks both the intent started and the flags in PreferenceHelper.RateMePrefs. showRateDialog
 * runs pending transactions so the dialog exists at once. tap idles the main looper after each
 * click so posted work, such as dismissal, has run before the asserts. A high rating followed by
 * rate now starts a store view intent, a low rating followed by submit starts a mail chooser, and
 * close starts nothing.
 */
package com.velritia.collage.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velritia.collage.App;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collagemaker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RateDialogFragmentTest {

    /**
     * A fresh activity for each test, so its fragment manager starts empty.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private Dialog showRateDialog() {
        FragmentManager fm = activity.getSupportFragmentManager();
        RateDialogFragment.show(fm);
        fm.executePendingTransactions();
        // The rate dialog is taken to be the first, and only, fragment.
        DialogFragment fragment = (DialogFragment) fm.getFragments().get(0);
        return fragment.getDialog();
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fiveStarsLeadToTheStoreAndUnlockRateLockedItems() {
        // shouldShowRate starts false; the tests below show it true after the store or feedback
        // path, but still false after closing.
        assertFalse(PreferenceHelper.RateMePrefs.shouldShowRate(App.getAppContext()));
        Dialog dialog = showRateDialog();
        // Showing the dialog alone marks it as shown.
        assertTrue(PreferenceHelper.RateMePrefs.isRateMeShown(App.getAppContext()));

        tap(dialog, R.id.rate_ime_star_button5);
        tap(dialog, R.id.rate_ime_rate_now_button);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.velritia.collagemaker", store.getDataString());
        assertTrue(PreferenceHelper.RateMePrefs.isBriveZoDone(App.getAppContext()));
        assertTrue(PreferenceHelper.RateMePrefs.shouldShowRate(App.getAppContext()));
        // The dialog dismisses itself, leaving the fragment manager empty.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void aLowRatingOpensTheFeedbackMailInsteadOfTheStore() {
        Dialog dialog = showRateDialog();

        tap(dialog, R.id.rate_ime_star_button2);
        tap(dialog, R.id.rate_ime_submit_button);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Only the chooser was started; no store intent follows it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The feedback flag is set while the done flag stays false.
        assertTrue(PreferenceHelper.RateMePrefs.isBriveZoFeedback(App.getAppContext()));
        assertFalse(PreferenceHelper.RateMePrefs.isBriveZoDone(App.getAppContext()));
        assertTrue(PreferenceHelper.RateMePrefs.shouldShowRate(App.getAppContext()));
    }

    /**
     * Under the Arabic qualifier, the tap on the button with the fifth star's id ends in the mail
     * chooser, as a low rating does, and the rating is not marked done.
     */
    @Test
    @Config(qualifiers = "ar")
    public void inArabicOneStarFromTheRightOpensTheFeedbackMailInsteadOfTheStore() {
        Dialog dialog = showRateDialog();

        tap(dialog, R.id.rate_ime_star_button5);
        tap(dialog, R.id.rate_ime_submit_button);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertFalse(PreferenceHelper.RateMePrefs.isBriveZoDone(App.getAppContext()));
    }

    @Test
    public void closingRecordsNoRating() {
        Dialog dialog = showRateDialog();

        tap(dialog, R.id.rate_ime_close);

        assertNull(shadowOf(activity).getNextStartedActivity());
        // shouldShowRate stays false, as it was before the dialog opened.
        assertFalse(PreferenceHelper.RateMePrefs.shouldShowRate(App.getAppContext()));
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void theShareScreensTipDialogAlsoSendsFiveStarsToTheStore() {
        FragmentManager fm = activity.getSupportFragmentManager();
        // A second dialog that shares the star and rate-now ids and leads to the same store intent
        // and done flag.
        BriveZoTipDialogFragment.showRateTip(fm);
        fm.executePendingTransactions();
        Dialog dialog = ((DialogFragment) fm.getFragments().get(0)).getDialog();

        tap(dialog, R.id.rate_ime_star_button5);
        tap(dialog, R.id.rate_ime_rate_now_button);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.velritia.collagemaker", store.getDataString());
        assertTrue(PreferenceHelper.RateMePrefs.isBriveZoDone(App.getAppContext()));
    }
}
