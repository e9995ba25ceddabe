/*
 * Drives the settings screen the way a user reaches it: it grants the media-image permission, sets
 * up the home activity, clicks its settings button, and rebuilds the captured intent as a real
 * SettingsActivity. The single test reads every row title out of ly_content to check the order. It
 * then compares the save-path subtitle with PhotoFileUtils and clicks two rows, checking that the
 * folder screen is started and that the pro dialog fragment is attached. The row lookup relies on
 * every child of ly_content holding a tv_title TextView.
 */
package com.velritia.collage.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings screen as home opens it: its rows, the save folder and the remove-ads offer.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Home starts billing, then its settings button opens the screen. */
    private static SettingsActivity openFromHome() {
        // The permission is granted on the application's shadow before home is built, so it is
        // already held when home's setup runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_setting).performClick();
        // Robolectric records started intents instead of launching them. This pops the one the
        // click produced; if nothing was started it returns null and the next line throws a
        // NullPointerException.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // Building the activity from the captured intent keeps whatever extras home put on it.
        return Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
    }

    /**
     * Scans the children in order and returns the first whose tv_title text equals the resolved
     * string, so a duplicated title resolves to the upper row.
     */
    private static View row(SettingsActivity settings, int titleRes) {
        LinearLayout rows = settings.findViewById(R.id.ly_content);
        String title = settings.getString(titleRes);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (title.equals(((TextView) rows.getChildAt(i).findViewById(R.id.tv_title)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        // Failing with the title in the message, rather than returning null, points at the missing
        // row instead of a later NullPointerException.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void rowsOpenTheSaveFolderAndTheProOffer() {
        SettingsActivity settings = openFromHome();

        LinearLayout rows = settings.findViewById(R.id.ly_content);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        List<String> expected = new ArrayList<>();
        // The array order is the expected top-to-bottom order. List equality compares size and
        // element order, so an added, missing or reordered row fails the test.
        for (int res : new int[]{R.string.setting_resolution, R.string.save_path_title, R.string.setting_rate,
                R.string.setting_feedback, R.string.share, R.string.setting_remove_ad, R.string.setting_restore_pro,
                R.string.setting_unsubs, R.string.setting_privacy, R.string.setting_version}) {
            expected.add(settings.getString(res));
        }
        assertEquals(expected, titles);
        TextView savePath = row(settings, R.string.save_path_title).findViewById(R.id.tv_subtitle);
        // The subtitle must match the storage directory path exactly, compared as strings.
        assertEquals(PhotoFileUtils.getStorageDir(), savePath.getText().toString());

        row(settings, R.string.save_path_title).performClick();
        assertEquals(SavePathActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        row(settings, R.string.setting_remove_ad).performClick();
        // Idling the main looper runs the pending fragment transaction, so findFragmentByTag can
        // see the dialog; without it the lookup can return null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("setting_pro_dialog"));
    }
}
