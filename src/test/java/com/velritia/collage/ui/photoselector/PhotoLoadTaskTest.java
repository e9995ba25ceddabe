/*
 * Exercises PhotoLoadTask against FakeMediaStore registered as the media provider. Each test
 * writes blank PNGs, inserts rows that point at them with a given orientation, runs the task, and
 * polls until the listener has logged two callbacks. The calls list records callback order with
 * request codes, and loaded keeps the list passed to onPhotosSelected. The tests check that a Uri
 * with no row is dropped, that results are rotated by orientation and fitted to maxSize, and that
 * maxCount caps how many are decoded.
 */
package com.velritia.collage.ui.photoselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoLoadTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test, so calls starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();
    private ArrayList<Bitmap> loaded;

    @Before
    public void setUp() {
        // Registering the fake under MediaStore.AUTHORITY sends this test's media Uris from the
        // content resolver to it.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * Writes a blank width×height PNG to a new temp file and inserts a row whose _data is that
     * path. The returned Uri carries the new row id, which the provider's openFile maps back to
     * the file.
     */
    private Uri photo(int width, int height, int orientation) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put("orientation", orientation);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Request code 7 is echoed in every callback, so the calls entries show the code set here came
     * back. The loop stops after two entries (start plus one outcome) or after 500 rounds; it
     * never fails by itself, so a timeout surfaces in the caller's assertions.
     */
    private void load(ArrayList<Uri> uris, int maxSize, int maxCount) throws InterruptedException {
        PhotoLoadTask task = new PhotoLoadTask();
        task.setRequestCode(7);
        task.setListener(new PhotoLoadTask.PhotoSelectorListener() {
            @Override
            public void onProcessStart(int requestCode) {
                calls.add("start " + requestCode);
            }

            @Override
            public void onPhotosSelected(ArrayList<Bitmap> bitmaps, int requestCode) {
                calls.add("selected " + requestCode);
                loaded = bitmaps;
            }

            @Override
            public void onProcessFailed(int requestCode) {
                calls.add("failed " + requestCode);
            }
        });
        task.setUris(uris);
        task.setMaxSize(maxSize);
        task.setMaxCount(maxCount);
        // The same list is handed over both through setUris and as execute's argument.
        task.execute(uris);
        for (int i = 0; i < 500 && calls.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    @Test
    public void theHandedOnUrisComeBackAsUprightBitmapsWithinTheSize() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(photo(400, 200, 0));
        // No row has id 99, so opening this Uri finds no row and throws FileNotFoundException.
        uris.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99"));
        uris.add(photo(300, 100, 90));

        // Even with maxCount 0, both readable photos come back, so 0 does not cap the count here.
        load(uris, 100, 0);

        // the Uri with no photo behind it is left out
        assertEquals(List.of("start 7", "selected 7"), calls);
        assertEquals(2, loaded.size());
        // 400×200 fitted into 100 gives 100×50. 300×100 at orientation 90 turns upright to
        // 100×300, and fitting that into 100 gives 100×300/3 = 33.3, truncated to 33×100.
        assertEquals(100, loaded.get(0).getWidth());
        assertEquals(50, loaded.get(0).getHeight());
        assertEquals(33, loaded.get(1).getWidth());
        assertEquals(100, loaded.get(1).getHeight());
    }

    @Test
    public void atMostMaxCountPhotosAreDecoded() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(photo(40, 40, 0));
        uris.add(photo(40, 40, 0));

        // maxCount 1 with two rows yields a single bitmap. The 1000 limit exceeds 40, so the photo
        // keeps its 40 px width and is not enlarged.
        load(uris, 1000, 1);

        assertEquals(List.of("start 7", "selected 7"), calls);
        assertEquals(1, loaded.size());
        assertEquals(40, loaded.get(0).getWidth());
    }
}
