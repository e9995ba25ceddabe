package com.velritia.collage.ui.poster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.ui.photoselector.NewPhotoSelectorActivity;
import com.velritia.collage.ui.share.PhotoShareActivity;
import com.velritia.collagemaker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The poster screen as the photo picker opens it after a poster was chosen: it composes the photos
 * into the poster, and saving opens the share screen with the saved JPEG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosterComposeActivityTest {

    /** Poster 2-1 (asset posters/2-1): a top and a bottom half, one photo each. */
    private static final int POSTER_2_1 = 2001;

    private static String writeJpeg(String name, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file).toString();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for " + what, met);
    }

    /** The poster library picks poster 2-1, the picker confirms the two photos. */
    private static PosterComposeActivity openWithPosterAndPhotos(ArrayList<String> photos) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Activity posterLibrary = Robolectric.buildActivity(Activity.class).setup().get();
        NewPhotoSelectorActivity.startForPosterWithRes(posterLibrary, 2, POSTER_2_1);
        return pickPhotos(posterLibrary, photos);
    }

    /** The picker that the poster library started confirms the photos. */
    private static PosterComposeActivity pickPhotos(Activity posterLibrary, ArrayList<String> photos) {
        NewPhotoSelectorActivity picker = Robolectric.buildActivity(NewPhotoSelectorActivity.class,
                shadowOf(posterLibrary).getNextStartedActivity()).setup().get();
        picker.onConfirm(photos);
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(PosterComposeActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PosterComposeActivity.class, next).setup().get();
    }

    @Test
    public void composesThePhotosAndSavingOpensTheShareScreen() throws Exception {
        ArrayList<String> photos = new ArrayList<>();
        photos.add(writeJpeg("top.jpg", Color.RED));
        photos.add(writeJpeg("bottom.jpg", Color.BLUE));
        Bitmap result = save(openWithPosterAndPhotos(photos), 2);
        // the first photo fills the top half of the poster, the second the bottom half
        assertReddish(result.getPixel(result.getWidth() / 2, result.getHeight() / 4));
        assertBluish(result.getPixel(result.getWidth() / 2, result.getHeight() * 3 / 4));
    }

    @Test
    public void theLibraryOffersPostersUpToNinePhotosAndAThreePhotoOneSaves() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        PosterMaterialActivity library = Robolectric.buildActivity(PosterMaterialActivity.class).setup().get();
        RecyclerView grid = library.findViewById(R.id.recycler_view);
        // a header for each photo count, 1 to 9, and the bundled posters: ten of 1 photo, four of each other count
        assertEquals(9 + 10 + 8 * 4, grid.getAdapter().getItemCount());

        // the first poster of 3 photos (3-1, three rows) follows the sections of 1 and 2 photos
        int first3 = 1 + 10 + 1 + 4 + 1;
        grid.scrollToPosition(first3);
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(first3).itemView.findViewById(R.id.iv_image).performClick();
        ArrayList<String> photos = new ArrayList<>();
        photos.add(writeJpeg("one.jpg", Color.RED));
        photos.add(writeJpeg("two.jpg", Color.GREEN));
        photos.add(writeJpeg("three.jpg", Color.BLUE));
        Bitmap result = save(pickPhotos(library, photos), 3);
        assertReddish(result.getPixel(result.getWidth() / 2, result.getHeight() / 6));
        int middle = result.getPixel(result.getWidth() / 2, result.getHeight() / 2);
        assertTrue(Integer.toHexString(middle), Color.green(middle) > 200 && Color.red(middle) < 60);
        assertBluish(result.getPixel(result.getWidth() / 2, result.getHeight() * 5 / 6));
    }

    /** Waits for the photos, saves, and returns the JPEG that the share screen is opened with. */
    private static Bitmap save(PosterComposeActivity poster, int photoCount) throws Exception {
        View loading = poster.findViewById(R.id.avi_loading);
        await("the photos", () -> poster.resultBitmaps.size() == photoCount && loading.getVisibility() != View.VISIBLE);

        Thread.sleep(350); // taps within 300 ms (wall clock) of the last one are dropped
        poster.findViewById(R.id.btn_save).performClick();
        Intent[] share = new Intent[1];
        await("the share screen", () -> (share[0] = shadowOf(poster).getNextStartedActivity()) != null
                && PhotoShareActivity.class.getName().equals(share[0].getComponent().getClassName()));

        Uri saved = share[0].getParcelableExtra("image_uri");
        assertNotNull(saved);
        assertTrue(saved.getPath().endsWith(".jpg"));
        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        assertNotNull("not a JPEG: " + saved, result);
        return result;
    }

    private static void assertReddish(int pixel) {
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 60);
    }

    private static void assertBluish(int pixel) {
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 60);
    }
}
