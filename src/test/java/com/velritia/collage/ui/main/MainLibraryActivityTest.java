/*
 * Each test starts a plain Activity as the caller, calls one of MainLibraryActivity's static
 * launchers, and builds the library from the intent Robolectric recorded. The library therefore
 * reads exactly the extras its launcher set. Each test then checks which fragment fills
 * fragment_container and which of the two tabs is selected.
 */
package com.velritia.collage.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.velritia.collage.ui.main.filter.CustomFilterMaterialFragment;
import com.velritia.collage.ui.main.filter.StickerLibFragment;
import com.velritia.collage.ui.tusdk.adjust.EditActionIds;
import com.velritia.collagemaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library as home opens it: from the library button, and from a banner of a given type.
 */
@RunWith(RobolectricTestRunner.class)
public class MainLibraryActivityTest {

    /**
     * Consumes the caller's most recent start, checks that it targets MainLibraryActivity before
     * building, and returns the library set up through its full lifecycle.
     */
    private static MainLibraryActivity openFrom(Activity caller) {
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(MainLibraryActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MainLibraryActivity.class, started).setup().get();
    }

    /**
     * Whatever fragment currently sits in the library's container, or null if there is none.
     */
    private static Fragment shown(MainLibraryActivity library) {
        return library.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void launchShowsTheFilterTab() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MainLibraryActivity.launch(home);
        MainLibraryActivity library = openFrom(home);

        // Without a type, the filter tab is the one shown and selected.
        assertTrue(shown(library) instanceof CustomFilterMaterialFragment);
        assertTrue(library.findViewById(R.id.tab_filter).isSelected());
        assertFalse(library.findViewById(R.id.tab_sticker).isSelected());
    }

    @Test
    public void aStickerBannerOpensTheStickerTab() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The sticker action id picks the sticker tab instead of the default filter tab.
        MainLibraryActivity.launchWithType(home, EditActionIds.ACTION_STICKER, 5);
        MainLibraryActivity library = openFrom(home);

        assertTrue(shown(library) instanceof StickerLibFragment);
        assertTrue(library.findViewById(R.id.tab_sticker).isSelected());
        assertFalse(library.findViewById(R.id.tab_filter).isSelected());
    }
}
