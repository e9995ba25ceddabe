/*
 * Tests for CustomFilterMaterialActivity, the filter group store. Each test starts the store from
 * a plain caller activity through a static launcher, takes the intent Robolectric recorded as
 * started for result with request code 1003, and builds the store from it. The tests cover
 * returning a downloaded group's id with RESULT_OK and a two-step back: first closing the open
 * detail panel, then finishing with RESULT_CANCELED. They also check that four launch helpers on
 * the filter fragments all reach this store. FilterManager's singleton is cleared after each test.
 */
package com.velritia.collage.ui.custom.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.App;
import com.velritia.collage.filter.FilterGroup;
import com.velritia.collage.filter.FilterGroupParser;
import com.velritia.collage.filter.FilterManager;
import com.velritia.collage.ui.main.filter.CustomFilterMaterialFragment;
import com.velritia.collage.ui.main.fragment.FilterMaterialFragment;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collagemaker.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CustomFilterMaterialActivityTest {

    @After
    public void tearDown() {
        // Drops the group added as downloaded, so later tests start without it.
        FilterManager.instance = null;
    }

    /**
     * Sleeps 350 ms first so the wall-clock click debounce does not drop the tap, then idles the
     * main looper so work the click posted runs before the asserts.
     */
    private static void tap(View view) throws InterruptedException {
        Thread.sleep(350);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each call consumes one recorded start, so calls must follow the launches in order; the
     * request code assert fails at once if a launcher used another code.
     */
    private static CustomFilterMaterialActivity openFrom(Activity caller) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(1003, started.requestCode);
        return Robolectric.buildActivity(CustomFilterMaterialActivity.class, started.intent).setup().get();
    }

    @Test
    public void usingADownloadedGroupReturnsItsIdAsTheCallersRead() throws Exception {
        // Registers the first group of the bundled config with FilterManager before the store
        // opens, so the store sees it as downloaded.
        FilterGroup group = FilterGroupParser.parseFilterGroups(new JSONObject(
                AssetUtils.readAssetText(App.getAppContext(), "json_filters_config.json"))).get(0);
        FilterManager.getInstance().addGroup(group);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        // Opening for this group must show its detail panel at once, and tapping the download
        // button must finish the store.
        CustomFilterMaterialActivity.startForGroup(caller, true, group.groupId);
        CustomFilterMaterialActivity store = openFrom(caller);
        View detail = store.findViewById(R.id.filter_detail_container);
        assertEquals(View.VISIBLE, detail.getVisibility());
        tap(detail.findViewById(R.id.btn_download));

        assertTrue(store.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        Intent data = shadowOf(store).getResultIntent();
        // hasExtra is asserted first because getIntExtra returns the default 100 when the key is
        // absent.
        assertTrue(data.hasExtra("GroupId"));
        assertEquals(group.groupId, data.getIntExtra("GroupId", 100));
    }

    @Test
    public void backClosesTheOpenGroupFirstThenLeavesWithoutAGroup() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CustomFilterMaterialActivity.startForResult(caller);
        CustomFilterMaterialActivity store = openFrom(caller);
        RecyclerView list = store.findViewById(R.id.filter_recycle_view);
        // Measuring and laying the RecyclerView out at 1080x1920 makes it create its rows; without
        // this, getChildAt(0) returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        tap(list.getChildAt(0));
        View detail = store.findViewById(R.id.filter_detail_container);
        assertEquals(View.VISIBLE, detail.getVisibility());

        // The first back only hides the detail panel and leaves the store open; the second
        // finishes it, with no result set, as RESULT_CANCELED.
        store.onBackPressed();
        assertEquals(View.GONE, detail.getVisibility());
        assertFalse(store.isFinishing());
        store.onBackPressed();
        assertTrue(store.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(store).getResultCode());
    }

    @Test
    public void theFilterFragmentsLaunchHelpersOpenThisStore() {
        // A start whose screen is not in the manifest throws, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        // Each launch is followed by openFrom, which consumes that start; the true passed to
        // launchWithSource and startWithComeFrom must arrive as the "ComeFrom" extra.
        CustomFilterMaterialFragment.launch(caller);
        assertFalse(openFrom(caller).isFinishing());
        CustomFilterMaterialFragment.launchWithSource(caller, true);
        assertTrue(openFrom(caller).getIntent().getBooleanExtra("ComeFrom", false));
        FilterMaterialFragment.start(caller);
        assertFalse(openFrom(caller).isFinishing());
        FilterMaterialFragment.startWithComeFrom(caller, true);
        assertTrue(openFrom(caller).getIntent().getBooleanExtra("ComeFrom", false));
    }
}
