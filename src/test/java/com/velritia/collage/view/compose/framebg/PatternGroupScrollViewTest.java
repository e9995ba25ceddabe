/*
 * Puts a PatternGroupScrollView into a bare BaseActivity subclass and taps its single group cell
 * to see which gate a locked group hits. VIP groups get a video-unlock dialog while reward ads are
 * on, and rate-locked groups get a rating dialog until setBriveZoDone has been called. Otherwise a
 * download starts, fails at once and shows the download_failed toast. tapGroup flushes fragment
 * transactions and the main looper so that dialogs and toasts are visible to the assertions.
 */
package com.velritia.collage.view.compose.framebg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.App;
import com.velritia.collage.config.PromoteConfigHelper;
import com.velritia.collage.model.PatternGroupInfo;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.ui.main.RateDialogFragment;
import com.velritia.collagemaker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PatternGroupScrollViewTest {

    /**
     * The empty subclass gives Robolectric a concrete BaseActivity to build, and its support
     * fragment manager hosts the dialogs.
     */
    public static class Host extends BaseActivity {
    }

    private Host activity;
    private PatternGroupScrollView strip;

    @Before
    public void setUp() {
        // Reward ads need Google Play services on the device.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing a package under that name in the shadow package manager makes the app see
        // Play services as present.
        shadowOf(App.getAppContext().getPackageManager()).installPackage(gms);

        activity = Robolectric.buildActivity(Host.class).setup().get();
        strip = new PatternGroupScrollView(activity, null);
        activity.setContentView(strip, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @After
    public void restoreRewardFlag() {
        // The config singleton outlives a test; later tests expect reward ads on.
        PromoteConfigHelper.getInstance().rewardAdOpen = true;
    }

    /**
     * Shared by all the tests in the run. showGroup post-increments it, so the first group gets
     * 4242 and the next gets 4243.
     */
    private static int nextResId = 4242;

    /** A group that is not on the device yet (no zip to fetch, so a download fails at once). */
    private void showGroup(boolean vip, boolean needsRating) {
        PatternGroupInfo group = new PatternGroupInfo();
        // a fresh id each time: the managers are singletons that outlive a test
        group.resId = nextResId++;
        group.icon = "";
        group.isVip = vip;
        group.needReviewing = needsRating;
        List<PatternGroupInfo> groups = new ArrayList<>();
        groups.add(group);
        // setData replaces the list with this one group, and idling lets the list bind its row
        // before tapGroup looks for it.
        strip.setData(groups);
        ShadowLooper.idleMainLooper();
    }

    private void tapGroup() throws InterruptedException {
        // Taps closer than 300 ms (wall clock) to the last accepted one, on any view, are dropped.
        Thread.sleep(350);
        RecyclerView list = strip.findViewById(R.id.recycler_view);
        // Only row 0 exists, since showGroup shows a single group.
        list.getChildAt(0).findViewById(R.id.collage_bg_view).performClick();
        FragmentManager fm = activity.getSupportFragmentManager();
        // Dialog fragments are committed asynchronously, and executing the pending transactions
        // makes them findable right after the click.
        fm.executePendingTransactions();
        ShadowLooper.idleMainLooper();
    }

    private RateDialogFragment rateDialog() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RateDialogFragment) {
                return (RateDialogFragment) f;
            }
        }
        return null;
    }

    @Test
    public void aVipGroupOffersTheVideoUnlockWhileRewardAdsAreOn() throws Exception {
        showGroup(true, false);

        tapGroup();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("unlockAd") instanceof UnlockDialog);
    }

    @Test
    public void withRewardAdsOffAVipGroupIsFetchedWithoutTheUnlockDialog() throws Exception {
        // Turning the flag off on the shared singleton skips the video offer, and the after-hook
        // turns it back on.
        PromoteConfigHelper.getInstance().rewardAdOpen = false;
        showGroup(true, false);

        tapGroup();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("unlockAd"));
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRateLockedGroupAsksForARatingUntilTheUserHasRated() throws Exception {
        showGroup(false, true);

        tapGroup();
        assertNotNull(rateDialog());

        // After setBriveZoDone, the second tap no longer opens a rate dialog and goes on to the
        // download, which fails.
        PreferenceHelper.RateMePrefs.setBriveZoDone(App.getAppContext());
        // The first dialog is dismissed so that the later rateDialog() lookup can only find one
        // created by the second tap.
        rateDialog().dismissAllowingStateLoss();
        tapGroup();

        assertNull(rateDialog());
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }
}
