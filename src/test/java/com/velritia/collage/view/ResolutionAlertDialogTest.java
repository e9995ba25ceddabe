/*
 * Opens the resolution dialog from DialogUtils on a plain activity and checks the round trip: the
 * stored setting is preselected, and tapping another row saves it through PreferenceHelper, passes
 * it to the callback and closes the dialog.
 */
package com.velritia.collage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.velritia.collage.App;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.settings.ResolutionType;
import com.velritia.collage.util.DialogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResolutionAlertDialogTest {

    @Test
    public void choosingAResolutionStoresItAndTellsTheSettingsScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> chosen = new ArrayList<>();

        DialogUtils.showResolutionDialog(activity, chosen::add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is saved in this test, so the checked RESOLUTION_1 row is the stored default.
        // List positions match the ResolutionType values.
        assertEquals("the saved setting is checked", ResolutionType.RESOLUTION_1,
                dialog.getListView().getCheckedItemPosition());

        // clickOnItem takes a row position, and here that position is the RESOLUTION_2 value
        // itself.
        shadowOf(dialog).clickOnItem(ResolutionType.RESOLUTION_2);

        assertEquals(ResolutionType.RESOLUTION_2, PreferenceHelper.getPhotoSaveSolution(App.getAppContext()));
        assertEquals(List.of(ResolutionType.RESOLUTION_2), chosen);
        assertFalse(dialog.isShowing());
    }
}
