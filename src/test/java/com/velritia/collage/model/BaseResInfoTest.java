/*
 * Checks when a BaseResInfo counts as VIP-locked and when it asks for a rating. Each test first
 * sets shared global state and then calls isVipLocked or needRate. That state is the rewardAdOpen
 * flag on the PromoteConfigHelper singleton, the VIP type in PreferenceHelper, an installed
 * package on Robolectric's package manager shadow, and ad unlocks recorded in AdUnlockManager.
 */
package com.velritia.collage.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.velritia.collage.App;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.config.PromoteConfigHelper;
import com.velritia.collage.settings.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseResInfoTest {

    /**
     * rewardAdOpen lives on a singleton that outlives one test, so it is put back to true after
     * each test; otherwise a test that switched it off would leave it off for the next.
     */
    @After
    public void restoreRewardFlag() {
        PromoteConfigHelper.getInstance().rewardAdOpen = true;
    }

    /**
     * Returns a new VIP item on every call, so no test shares an item object with another.
     */
    private static BaseResInfo vipItem() {
        BaseResInfo info = new BaseResInfo();
        info.resId = 9001;
        info.isVip = true;
        return info;
    }

    /**
     * Registers com.google.android.gms with the shadow package manager, so a lookup of that
     * package finds it installed.
     */
    private static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(App.getAppContext().getPackageManager()).installPackage(gms);
    }

    @Test
    public void withoutRewardAdsAVipItemIsLockedForEveryoneButVips() {
        PromoteConfigHelper.getInstance().rewardAdOpen = false;
        assertTrue(vipItem().isVipLocked());
        assertFalse(new BaseResInfo().isVipLocked());

        // Once the user's VIP type is 1, the same kind of item is no longer locked.
        PreferenceHelper.setVipType(App.getAppContext(), 1);
        assertFalse(vipItem().isVipLocked());
    }

    @Test
    public void whereRewardAdsRunAVipItemIsLockedOnlyWhileTheyAreSwitchedOn() {
        // With that package installed and reward ads still on, the VIP item is locked; switching
        // reward ads off then unlocks it.
        installPlayServices();
        assertTrue(vipItem().isVipLocked());

        PromoteConfigHelper.getInstance().rewardAdOpen = false;
        assertFalse(vipItem().isVipLocked());
    }

    @Test
    public void anAdUnlockOpensOnlyThatPatternGroup() {
        PatternGroupInfo group = new PatternGroupInfo();
        group.resId = 9101;
        group.isVip = true;
        PatternGroupInfo other = new PatternGroupInfo();
        other.resId = 9102;
        other.isVip = true;

        // Only 9101 is recorded as ad-unlocked, so group 9102 stays locked although both are VIP.
        AdUnlockManager.getInstance().addPatternAdId(9101);

        assertFalse(group.isVipLocked());
        assertTrue(other.isVipLocked());
    }

    @Test
    public void aReviewItemAsksForARatingUntilTheUserRatedOrIsVip() {
        BaseResInfo info = new BaseResInfo();
        info.needReviewing = true;
        assertTrue(info.needRate());
        assertFalse(new BaseResInfo().needRate());

        // After RateMePrefs.setBriveZoDone, the same review item no longer asks for a rating.
        PreferenceHelper.RateMePrefs.setBriveZoDone(App.getAppContext());
        assertFalse(info.needRate());
    }

    @Test
    public void aVipNeedNotRate() {
        BaseResInfo info = new BaseResInfo();
        info.needReviewing = true;

        PreferenceHelper.setVipType(App.getAppContext(), 2);

        assertFalse(info.needRate());
    }
}
