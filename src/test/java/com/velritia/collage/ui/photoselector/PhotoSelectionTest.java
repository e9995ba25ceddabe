/*
 * Checks the photo picker pieces against FakeMediaStore. This covers album loading through
 * AlbumCollection, the MediaSelectionFragment grid, the PhotoSelectorFragment strip with a
 * required count of two, and CollectionFragment and PhotoGridFragment callbacks after the activity
 * is recreated. setUp seeds five rows, only three of which should count as photos, and builds
 * Host. Host routes grid taps to the strip and the strip's accepted photos into the shared
 * SelectedItemCollection, then refreshes the grid. ListHost records every callback in reported.
 * Loading runs off the main thread, so await alternates looper idling with real sleeps.
 */
package com.velritia.collage.ui.photoselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collagemaker.R;
import com.velritia.photoselector.uicomp.PhotoCollection;
import com.velritia.photoselector.uicomp.PhotoItem;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.model.AlbumCollection;
import com.zhihu.matisse.internal.model.SelectedItemCollection;
import com.zhihu.matisse.internal.ui.MediaSelectionFragment;
import com.zhihu.matisse.internal.ui.adapter.AlbumMediaAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * NATIVE graphics mode gives real bitmap decoding and drawing while the grid cells load.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSelectionTest {

    /**
     * Wires the picker pieces as NewPhotoSelectorActivity does (that screen joins the build with the
     * home screen): the grid's taps go to the strip, the strip's accepted photos into the selection.
     */
    public static class Host extends AppCompatActivity implements MediaSelectionFragment.SelectionProvider,
            AlbumMediaAdapter.OnMediaClickListener, PhotoSelectorFragment.SelectionListener {
        /**
         * The grid gets this collection through provideSelectedItemCollection. It must receive
         * onCreate before use, which Host's onCreate does.
         */
        final SelectedItemCollection selectedItems = new SelectedItemCollection(this);
        /**
         * Each onConfirm appends one id list, so the list's size counts how many confirms
         * happened.
         */
        final List<ArrayList<String>> confirmed = new ArrayList<>();
        PhotoSelectorFragment strip;
        MediaSelectionFragment grid;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Configuring Matisse before super.onCreate puts the selection spec in place before
            // any fragment is created or restored: at most 2 selectable, four columns, Glide
            // loading, no preview.
            Matisse.from(this).choose(MimeType.ofImage()).countable(true).showSingleMediaType(true)
                    .maxSelectable(2).spanCount(4).restrictOrientation(-1).thumbnailScale(0.85f)
                    .imageEngine(new GlideEngine()).showPreview(false);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            // The root reuses container_photo as its id so showAlbum can add the grid over it,
            // with the strip container nested inside.
            root.setId(R.id.container_photo);
            FrameLayout stripContainer = new FrameLayout(this);
            stripContainer.setId(R.id.container_selected_photo);
            root.addView(stripContainer);
            setContentView(root);
            // Passing the saved state lets a rebuilt Host get its selection back.
            selectedItems.onCreate(savedInstanceState);
            strip = PhotoSelectorFragment.newInstance(this);
            strip.setRequiredCount(2);
            // commitNow attaches the strip synchronously, so its view exists as soon as setup
            // returns.
            getSupportFragmentManager().beginTransaction().replace(R.id.container_selected_photo, strip).commitNow();
        }

        /**
         * grid stays null until this runs, and onPhotoSelected uses it, so no tap may be handled
         * before an album is shown.
         */
        void showAlbum(Album album) {
            grid = MediaSelectionFragment.newInstance(album);
            getSupportFragmentManager().beginTransaction().add(R.id.container_photo, grid).commitNow();
        }

        @Override
        public SelectedItemCollection provideSelectedItemCollection() {
            return selectedItems;
        }

        /**
         * A grid tap does not select anything itself. It only offers the item to the strip, which
         * accepts or refuses it and, on acceptance, calls onPhotoSelected.
         */
        @Override
        public void onMediaClick(Album album, Item item, int adapterPosition) {
            strip.addPhoto(item);
        }

        @Override
        public void onPhotoSelected(Item item) {
            // The item is added first so that the grid redraw that follows shows it as selected.
            selectedItems.add(item);
            grid.refreshMediaGrid();
        }

        @Override
        public void onConfirm(ArrayList<String> idList) {
            confirmed.add(idList);
        }
    }

    /**
     * Hosts the collection list and the photo grid as a selector screen would, adding them only on a
     * fresh start so that after a rebuild they are the ones the system restored.
     */
    public static class ListHost extends AppCompatActivity implements CollectionFragment.CollectionListener,
            PhotoGridFragment.PhotoSelectionListener {
        final List<String> reported = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(R.id.container_collection);
            FrameLayout gridContainer = new FrameLayout(this);
            gridContainer.setId(R.id.container_photo);
            root.addView(gridContainer);
            setContentView(root);
            // Fragments are added only when there is no saved state. After a rebuild the fragment
            // manager restores "list" and "grid" itself, so the tests see the restored instances
            // rather than new ones.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container_collection, CollectionFragment.newInstance(this), "list")
                        .add(R.id.container_photo, PhotoGridFragment.newInstance(this), "grid").commitNow();
            }
        }

        @Override
        public void onCollectionSelected(PhotoCollection selectedCollection) {
            reported.add(selectedCollection.getName());
        }

        @Override
        public void onBack() {
            reported.add("back");
        }

        @Override
        public void onPhotoClicked(PhotoItem photoItem) {
            reported.add(photoItem.getPath());
        }
    }

    private final List<Uri> photos = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // Ids run 1 to 5 in insert order. The three photos are Camera dated 300, Download dated
        // 200 and Camera dated 100. The video and the zero-size JPEG should be filtered out by the
        // picker's query.
        photos.add(insert("image/jpeg", 1200, "11", "Camera", 300));
        photos.add(insert("image/png", 800, "22", "Download", 200));
        photos.add(insert("image/jpeg", 900, "11", "Camera", 100));
        insert("video/mp4", 5000, "11", "Camera", 400);
        insert("image/jpeg", 0, "22", "Download", 500);
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * Rows get no _data, so no file lies behind these Uris; the tests only count, order and pass
     * the Uris along.
     */
    private Uri insert(String mimeType, long size, String bucketId, String bucketName, long dateTaken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, size);
        values.put("bucket_id", bucketId);
        values.put("bucket_display_name", bucketName);
        values.put("datetaken", dateTaken);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Up to 500 rounds of 20 ms looper time and 10 ms real sleep: about 5 s of wall time before
     * the AssertionError.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /**
     * Loads through the host's loaders and copies every cursor row into an Album, returning once
     * at least one album has arrived.
     */
    private List<Album> loadAlbums() throws InterruptedException {
        List<Album> albums = new ArrayList<>();
        AlbumCollection albumCollection = new AlbumCollection();
        albumCollection.onCreate(host, new AlbumCollection.AlbumCallbacks() {
            @Override
            public void onAlbumLoad(Cursor cursor) {
                while (cursor.moveToNext()) {
                    albums.add(Album.valueOf(cursor));
                }
            }

            @Override
            public void onAlbumReset() {
            }
        });
        albumCollection.loadAlbums();
        await("albums", () -> !albums.isEmpty());
        return albums;
    }

    private RecyclerView gridView() {
        // The grid fragment's root view is cast directly to RecyclerView, so that view must be the
        // list itself.
        return (RecyclerView) host.grid.getView();
    }

    private void tapPhoto(int position) {
        RecyclerView grid = gridView();
        // Measuring and laying out at 480×800 binds the visible cells. Without it
        // findViewHolderForAdapterPosition returns null, and four columns fit all three cells in
        // one row.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling runs whatever the strip posts in response to the tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mediaStorePhotosFillTheAlbumsAndTheGrid() throws InterruptedException {
        List<Album> albums = loadAlbums();

        // All first, then the buckets newest first; the video and the empty file are left out
        assertEquals(3, albums.size());
        assertTrue(albums.get(0).isAll());
        assertEquals(3, albums.get(0).getCount());
        // The All album's cover is photos[0], the row with the newest date, 300.
        assertEquals(photos.get(0), albums.get(0).getCoverUri());
        assertEquals("Camera", albums.get(1).getDisplayName(host));
        // Camera holds the photos dated 300 and 100, and Download holds the one dated 200, so the
        // counts are 2 and 1.
        assertEquals(2, albums.get(1).getCount());
        assertEquals("Download", albums.get(2).getDisplayName(host));
        assertEquals(1, albums.get(2).getCount());

        host.showAlbum(albums.get(0));
        await("all photos in the grid", () -> gridView().getAdapter().getItemCount() == 3);

        // switchAlbum reuses the same grid fragment; the wait shows its adapter reloads down to
        // Camera's two items.
        host.grid.switchAlbum(albums.get(1));
        await("the Camera album in the grid", () -> gridView().getAdapter().getItemCount() == 2);
    }

    private void pressNext() throws InterruptedException {
        // the next button drops clicks within 300 ms (wall clock) of the last one
        Thread.sleep(320);
        host.strip.getView().findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStripTakesItsCountRefusesOneMoreAndHandsOnTheUris() throws InterruptedException {
        host.showAlbum(loadAlbums().get(0));
        await("the grid", () -> gridView().getAdapter().getItemCount() == 3);

        // With one of two required photos in the strip, Next shows the count toast and does not
        // call onConfirm.
        tapPhoto(0);
        pressNext();
        assertEquals("Select 2 photos", ShadowToast.getTextOfLatestToast());
        assertTrue(host.confirmed.isEmpty());

        tapPhoto(2);
        tapPhoto(1);
        assertEquals("You can select 2 photos at most", ShadowToast.getTextOfLatestToast());
        // After positions 0 and 2 fill the strip, the tap on position 1 is refused with the
        // at-most toast, and the strip adapter stays at 2 items.
        assertEquals(2, ((RecyclerView) host.strip.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        pressNext();
        // the grid shows the newest photo first, so positions 0 and 2 are the first and third photo
        List<String> expected = new ArrayList<>();
        expected.add(photos.get(0).toString());
        expected.add(photos.get(2).toString());
        // Exactly one confirm, carrying the Uris as strings in the order they were tapped.
        assertEquals(1, host.confirmed.size());
        assertEquals(expected, host.confirmed.get(0));
    }

    @Test
    public void aCollectionListThatTheSystemRebuiltStillReportsBackToItsHost() {
        ActivityController<ListHost> controller = Robolectric.buildActivity(ListHost.class).setup();
        // recreate destroys the activity and builds a new one from its saved state, so ListHost
        // skips adding fragments and the ones found by tag are the restored ones.
        controller.recreate();
        ListHost rebuilt = controller.get();

        rebuilt.getSupportFragmentManager().findFragmentByTag("list").getView().findViewById(R.id.ly_root).performClick();

        // The callback lands in the rebuilt instance's list, so the restored fragment reports to
        // the new host.
        assertEquals(List.of("back"), rebuilt.reported);
    }

    @Test
    public void aPhotoGridThatTheSystemRebuiltStillReportsTheTappedPhoto() {
        ActivityController<ListHost> controller = Robolectric.buildActivity(ListHost.class).setup();
        controller.recreate();
        ListHost rebuilt = controller.get();
        PhotoGridFragment grid = (PhotoGridFragment) rebuilt.getSupportFragmentManager().findFragmentByTag("grid");
        List<PhotoItem> items = new ArrayList<>();
        // The item's path is the Uri string, which onPhotoClicked records through getPath.
        items.add(new PhotoItem(photos.get(0).toString()));
        grid.setCollection(new PhotoCollection("Camera", items));

        RecyclerView cells = (RecyclerView) grid.getView();
        // As in tapPhoto, measuring and laying out binds cell 0 so it can be clicked.
        cells.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        cells.layout(0, 0, 480, 800);
        cells.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertEquals(List.of(photos.get(0).toString()), rebuilt.reported);
    }
}
