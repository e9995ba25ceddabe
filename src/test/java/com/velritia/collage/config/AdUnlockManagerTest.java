/*
 * Checks that ad unlocks recorded through one AdUnlockManager are seen by a fresh instance, that
 * filter and sticker unlocks are kept apart, and that ids are matched whole rather than by their
 * ending.
 */
package com.velritia.collage.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdUnlockManagerTest {

    @Test
    public void anUnlockedGroupIsStillUnlockedForANewInstance() {
        new AdUnlockManager().addFilterAdId(12);

        AdUnlockManager afterRestart = new AdUnlockManager();

        assertTrue(afterRestart.isFilterAdUnlocked(12));
        assertFalse(afterRestart.isStickerAdUnlocked(12));
    }

    @Test
    public void unlockingAnIdDoesNotUnlockTheIdItEndsWith() {
        AdUnlockManager manager = new AdUnlockManager();
        manager.addPosterAdId(12);
        // Poster id 12 ends in the digit 2, yet it must not unlock id 2.
        assertFalse(manager.isPosterAdUnlocked(2));

        manager.addPosterAdId(2);
        // Once 2 itself is added, a new instance sees it unlocked.
        assertTrue(new AdUnlockManager().isPosterAdUnlocked(2));
    }
}
