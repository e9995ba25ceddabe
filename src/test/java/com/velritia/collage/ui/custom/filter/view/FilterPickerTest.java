/*
 * Robolectric tests for the filter picker views: the folder strip, the filter strip and the group
 * detail panel, each added to a vertical LinearLayout inside a bare BaseActivity. setUp parses the
 * bundled filter config afresh for each test, so no test shares group objects with another. Three
 * tests replace GPUImage with ShadowHeldGPUImage, which holds each thumbnail render on its own
 * thread until the test frees it. That lets them choose the order in which renders finish relative
 * to data changes and scrolling, and then check which bitmap each row shows. Taps sleep 350 ms to
 * get past the wall-clock click debounce.
 */
package com.velritia.collage.ui.custom.filter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.App;
import com.velritia.collage.filter.FilterGroup;
import com.velritia.collage.filter.FilterGroupParser;
import com.velritia.collage.filter.FilterInfo;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collagemaker.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

@RunWith(RobolectricTestRunner.class)
public class FilterPickerTest {

    public static class Host extends BaseActivity {
    }

    /**
     * Set in setUp for each test: the host activity, the layout the views under test go into, and
     * the parsed config groups.
     */
    private Host activity;
    private LinearLayout content;
    private ArrayList<FilterGroup> groups;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Host.class).setup().get();
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(content);
        // The bundled config: group 201 (free) and group 202 (VIP).
        groups = FilterGroupParser.parseFilterGroups(new JSONObject(
                AssetUtils.readAssetText(App.getAppContext(), "json_filters_config.json")));
    }

    /**
     * The filter strip's renderer: each render waits until the test frees its thread, then hands
     * back a copy of the picture (the host has no OpenGL).
     */
    @Implements(value = GPUImage.class, isInAndroidSdk = false)
    public static class ShadowHeldGPUImage {
        /**
         * held lists render threads in the order they reached the render call, freed holds the
         * threads allowed to finish, and made maps each thread to the bitmap it returned; they are
         * concurrent because render threads and the test thread both use them.
         */
        static final BlockingQueue<Thread> held = new LinkedBlockingQueue<>();
        static final Set<Thread> freed = ConcurrentHashMap.newKeySet();
        static final Map<Thread, Bitmap> made = new ConcurrentHashMap<>();

        /**
         * The constructor and setFilter do nothing, so no GL state is built and the chosen filter
         * has no effect on the output.
         */
        @Implementation
        protected void __constructor__(Context context) {
        }

        @Implementation
        protected void setFilter(GPUImageFilter filter) {
        }

        @Implementation
        protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
            // Queues its own thread and parks until the test adds it to freed; the loop rechecks,
            // since park may return without a matching unpark.
            Thread self = Thread.currentThread();
            held.add(self);
            while (!freed.contains(self)) {
                LockSupport.park();
            }
            // Returns a fresh mutable copy and records that same object, so assertSame can tie a
            // row's drawable to the render that produced it.
            made.put(self, bitmap.copy(Bitmap.Config.ARGB_8888, true));
            return made.get(self);
        }

        /**
         * Waits up to 5 s for the next render to start and returns null on timeout.
         */
        static Thread next() throws InterruptedException {
            return held.poll(5, TimeUnit.SECONDS);
        }

        /** Lets the render end and shows what it posted. */
        static void free(Thread render) throws InterruptedException {
            // The thread is added to freed before unpark so its loop check sees it. join then
            // waits up to 5 s for the thread to end before the looper is idled, so work the render
            // posted is already queued when the idle runs it.
            freed.add(render);
            LockSupport.unpark(render);
            render.join(5000);
            ShadowLooper.idleMainLooper();
        }

        static void freeAll() throws InterruptedException {
            // Drains held without waiting and frees every render still parked, so none stays
            // blocked after the test.
            for (Thread render; (render = held.poll()) != null; ) {
                free(render);
            }
        }
    }

    /** Glitch filters (group 110): each row but the first renders its thumbnail. */
    private static ArrayList<FilterInfo> glitches(int count) {
        ArrayList<FilterInfo> infos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            FilterInfo info = new FilterInfo();
            info.setGroupId(110);
            info.setFilterId(11001 + i);
            infos.add(info);
        }
        return infos;
    }

    /**
     * Reads the bitmap from the row's FilterItemView image, or null when no drawable is set; any
     * drawable that is not a BitmapDrawable makes the cast throw.
     */
    private static Bitmap shownIn(View row) {
        BitmapDrawable image = (BitmapDrawable) ((FilterItemView) row.findViewById(R.id.item_filter))
                .getImageView().getDrawable();
        return image == null ? null : image.getBitmap();
    }

    /**
     * Each view gets the full width and 300 px of height in the vertical layout, enough for its
     * RecyclerView to lay out visible rows.
     */
    private <T extends View> T add(T view) {
        content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        return view;
    }

    /** Taps closer than 300 ms (wall clock) to the last accepted one are dropped. */
    private static void tap(View view) throws InterruptedException {
        Thread.sleep(350);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theConfigsGroupsAreListedAndAPickedFilterReachesTheListener() throws Exception {
        CVFilterFolderScrollView folders = add(new CVFilterFolderScrollView(activity));
        List<FilterGroup> opened = new ArrayList<>();
        folders.setItemClickListener(new CVFilterFolderScrollView.FolderItemClickListener() {
            @Override
            public void onGroupClick(FilterGroup groupInfo) {
                opened.add(groupInfo);
            }

            @Override
            public void onMoreClick() {
            }
        });
        // Idling after setGroupInfos lets the folder RecyclerView create its rows before they are
        // read.
        folders.setGroupInfos(groups);
        ShadowLooper.idleMainLooper();

        RecyclerView folderList = folders.findViewById(R.id.folder_recycler_view);
        // both groups, then the "more" entry
        assertEquals(3, folderList.getChildCount());
        FilterItemView warm = folderList.getChildAt(0).findViewById(R.id.item_filter);
        assertEquals("Warm", warm.getTitleView().getText().toString());
        assertEquals(View.VISIBLE, ((FilterItemView) folderList.getChildAt(2).findViewById(R.id.item_filter))
                .getBtnMore().getVisibility());
        // The tap on the first folder must deliver exactly groups.get(0), the same object, once.
        tap(warm);
        assertEquals(1, opened.size());
        assertSame(groups.get(0), opened.get(0));

        CVFilterScrollView filters = add(new CVFilterScrollView(activity));
        List<Object> picked = new ArrayList<>();
        filters.setListener((filterInfo, position) -> {
            picked.add(filterInfo);
            picked.add(position);
        });
        FilterGroup group = opened.get(0);
        // The group the folder tap delivered feeds the filter strip, so every adapter item is one
        // of its filters.
        filters.setFilterData(group.filterInfos);
        ShadowLooper.idleMainLooper();

        RecyclerView filterList = filters.findViewById(R.id.recycler_view);
        assertEquals(group.filterInfos.size(), filterList.getAdapter().getItemCount());
        FilterItemView second = filterList.getChildAt(1).findViewById(R.id.item_filter);
        // Tapping the second row must pass that very FilterInfo and position 1 to the listener and
        // show the row's selected marker.
        tap(second);
        FilterInfo chosen = group.filterInfos.get(1);
        assertSame(chosen, picked.get(0));
        assertEquals(1, picked.get(1));
        assertEquals(View.VISIBLE, second.getSelectedView().getVisibility());
    }

    @Test
    public void aLockedGroupAsksToUnlockInsteadOfDownloading() throws Exception {
        FilterGroup vip = groups.get(1);
        // The second config group must be locked for this user, or the rest of the test would not
        // exercise the locked path.
        assertTrue(vip.isLockedForUser());
        FilterDetailItemView detail = add(new FilterDetailItemView(activity));
        // calls records each listener callback; it must stay empty, so the unlock tap reaches none
        // of them.
        List<String> calls = new ArrayList<>();
        detail.setListener(new FilterDetailItemView.OnFilterActionListener() {
            @Override
            public void onFilterClick(int groupId, boolean isDownloaded) {
                calls.add("click " + groupId);
            }

            @Override
            public void onDownloadResult(boolean downloadSuccess, int groupID) {
                calls.add("downloaded " + groupID);
            }

            @Override
            public void onFilterUsed(int groupId) {
                calls.add("used " + groupId);
            }

            @Override
            public void onProRequested() {
            }

            @Override
            public void onClose() {
            }
        });
        detail.setGroupInfo(vip);
        ShadowLooper.idleMainLooper();

        // The unlock button lies over the download button while the group is locked.
        View unlock = detail.findViewById(R.id.btn_rate);
        assertEquals(View.VISIBLE, unlock.getVisibility());
        assertEquals(activity.getString(R.string.unlock_ad),
                ((TextView) detail.findViewById(R.id.tv_rate)).getText().toString());

        tap(unlock);
        // executePendingTransactions commits the dialog's show, so findFragmentByTag can find it.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("adlock") instanceof UnlockDialog);
        assertTrue(calls.isEmpty());
    }

    @Test
    @Config(shadows = ShadowHeldGPUImage.class)
    public void aThumbnailRenderedForReplacedFiltersStaysOutOfTheNewRows() throws Exception {
        // Two rounds of the same two filters and photo each start one render, for row 1; replaced
        // is the first round's render and current the second's.
        CVFilterScrollView filters = add(new CVFilterScrollView(activity));
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        filters.setFilterData(glitches(2));
        filters.setFilterThumbData(photo);
        ShadowLooper.idleMainLooper();
        Thread replaced = ShadowHeldGPUImage.next();
        filters.setFilterData(glitches(2));
        filters.setFilterThumbData(photo);
        ShadowLooper.idleMainLooper();
        Thread current = ShadowHeldGPUImage.next();

        // The newer render is freed first and the replaced one after it, yet row 1 must show the
        // newer bitmap, so the late result from the old data must not overwrite it.
        ShadowHeldGPUImage.free(current);
        ShadowHeldGPUImage.free(replaced);
        RecyclerView list = filters.findViewById(R.id.recycler_view);
        assertSame(ShadowHeldGPUImage.made.get(current), shownIn(list.getChildAt(1)));
        ShadowHeldGPUImage.freeAll();
    }

    @Test
    @Config(shadows = ShadowHeldGPUImage.class)
    public void aNewSourceImageIsRenderedAgainForRowsAlreadyShowingAThumbnail() throws Exception {
        // The first render, for a 4x4 source, completes before an 8x8 source is set; row 1 already
        // shows a thumbnail but must start a new render, and assertNotNull shows one began within
        // 5 s.
        CVFilterScrollView filters = add(new CVFilterScrollView(activity));
        RecyclerView list = filters.findViewById(R.id.recycler_view);
        filters.setFilterData(glitches(2));
        filters.setFilterThumbData(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ShadowLooper.idleMainLooper();
        ShadowHeldGPUImage.free(ShadowHeldGPUImage.next());

        filters.setFilterThumbData(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        ShadowLooper.idleMainLooper();
        Thread again = ShadowHeldGPUImage.next();
        assertNotNull(again);
        ShadowHeldGPUImage.free(again);
        assertSame(ShadowHeldGPUImage.made.get(again), shownIn(list.getChildAt(1)));
    }

    @Test
    @Config(shadows = ShadowHeldGPUImage.class)
    public void aRowScrolledAwayBeforeItsThumbnailIsDoneLeavesTheViewToItsNextRow() throws Exception {
        // 30 glitch filters fill the strip; one held render is collected for each visible row
        // after the first.
        CVFilterScrollView filters = add(new CVFilterScrollView(activity));
        RecyclerView list = filters.findViewById(R.id.recycler_view);
        // Rows scrolled out are reused at once, not kept for their old place.
        list.setItemViewCacheSize(0);
        filters.setFilterData(glitches(30));
        filters.setFilterThumbData(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ShadowLooper.idleMainLooper();
        View second = list.getChildAt(1);
        List<Thread> renders = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            renders.add(ShadowHeldGPUImage.next());
        }

        // Scrolling by twice the second row's right edge moves it off screen and, with no view
        // cache, it is rebound to another position; only after that are the renders for the rows
        // first shown freed.
        list.scrollBy(2 * second.getRight(), 0);
        for (Thread render : renders) {
            ShadowHeldGPUImage.free(render);
        }
        // The recycled view must now hold another position and show no bitmap, so none of the
        // freed renders landed on it; freeAll releases renders started for the new rows.
        assertNotEquals(1, list.getChildAdapterPosition(second));
        assertNull(shownIn(second));
        ShadowHeldGPUImage.freeAll();
    }
}
