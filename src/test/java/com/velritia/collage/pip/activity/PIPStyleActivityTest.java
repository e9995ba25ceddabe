/*
 * Tests the picture-in-picture editor PIPStyleActivity, from the photo it opens with to the
 * picture it saves. setUp clears PipResourceManager's singleton and registers one downloaded
 * frame, 7001, whose mask, foreground and icon PNGs are drawn here so the expected pixels are
 * known; tearDown clears the singleton again. Each test opens the activity through startFromPhoto
 * or startFromLibrary on a throwaway host, then polls the main looper until the photo loads or an
 * error dialog appears. save taps the save button and decodes the file handed to
 * PhotoShareActivity. The pixel helpers map 612-space points into the 480-pixel output and tell
 * sharp stripes from the purple blur.
 */
package com.velritia.collage.pip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.App;
import com.velritia.collage.model.PIPResInfo;
import com.velritia.collage.pip.PipResourceManager;
import com.velritia.collage.ui.common.ConfirmDialog;
import com.velritia.collage.ui.share.PhotoShareActivity;
import com.velritia.collagemaker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PIPStyleActivityTest {

    /** Frame 7001 of pip_res.json as its download leaves it: window 300x300 in the 612 space. */
    private static final Rect WINDOW = new Rect(156, 100, 456, 400);
    /**
     * Side of the square test photo; save asserts the output has this size, and showsPhoto and
     * showsBlur scale 612-space coordinates by PHOTO / 612.
     */
    private static final int PHOTO = 480;

    @Before
    public void setUp() throws Exception {
        // Clears any catalogue left by an earlier test before the storage path is read below.
        resetCatalogue();
        // The downloaded frame: the mask lets the photo through on the window's left half only,
        // the foreground paints a green band along the bottom of the picture.
        File folder = new File(PipResourceManager.getInstance().getStorage().getPath(), "pip_7001");
        folder.mkdirs();
        Bitmap mask = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Columns 0 to 49 of the 100-wide mask are white and the rest transparent; the assertions
        // expect the photo to show through only the left part of the window, x 156 to about 306.
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 100; y++) {
                mask.setPixel(x, y, Color.WHITE);
            }
        }
        Bitmap fg = Bitmap.createBitmap(612, 612, Bitmap.Config.ARGB_8888);
        // Rows 560 to 611 of the 612x612 foreground are green; in the 480 output that band starts
        // at about row 560 * 480 / 612 = 439, which includes the sampled row PHOTO - 10 = 470.
        for (int x = 0; x < 612; x++) {
            for (int y = 560; y < 612; y++) {
                fg.setPixel(x, y, Color.GREEN);
            }
        }
        writePng(mask, new File(folder, "mask.png"));
        writePng(fg, new File(folder, "fg.png"));
        // The mask bitmap is also written as the icon file.
        writePng(mask, new File(folder, "icon.png"));
        // A network frame stored in the pip_7001 folder written above, with WINDOW as its window;
        // addDownloaded puts it in the catalogue the activity reads for resId 7001.
        PIPResInfo frame = PIPResInfo.buildNetworkPIPResInfo(7001, "Frame 1", "icon.png", "fg.png", "mask.png", "pip_7001", WINDOW);
        PipResourceManager.getInstance().addDownloaded(frame);
    }

    @After
    public void tearDown() throws Exception {
        resetCatalogue();
    }

    private static void resetCatalogue() throws Exception {
        // Nulls the private static instance field of PipResourceManager by reflection, so one
        // test's catalogue does not reach the next; renaming that field makes getDeclaredField
        // throw NoSuchFieldException.
        Field instance = PipResourceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void writePng(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Red and blue stripes, 24 px wide: sharp in the photo, purple once blurred. */
    private static Uri stripedPhoto() throws IOException {
        Bitmap photo = Bitmap.createBitmap(PHOTO, PHOTO, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < PHOTO; x++) {
            for (int y = 0; y < PHOTO; y++) {
                // (x / 24) % 2 picks the colour: x 0 to 23 is red, 24 to 47 blue and so on, which
                // gives ten stripes of each colour across 480 pixels.
                photo.setPixel(x, y, (x / 24) % 2 == 0 ? Color.RED : Color.BLUE);
            }
        }
        File file = new File(App.getAppContext().getCacheDir(), "pip_photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 does not keep colours exactly, so the pixel checks compare
            // against thresholds of 200, 60 and 80 rather than exact values.
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    /** PIPStyleActivity as the photo picker opens it. */
    private static PIPStyleActivity open(Uri photo) {
        // startFromPhoto needs an activity to start from; the Intent recorded on the picker's
        // shadow is then used to build the real PIPStyleActivity.
        AppCompatActivity picker = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PIPStyleActivity.startFromPhoto(picker, photo.toString(), 7001);
        return Robolectric.buildActivity(PIPStyleActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
    }

    /** Opened with the striped photo, once it has loaded. */
    private PIPStyleActivity openWithPhoto() throws Exception {
        PIPStyleActivity activity = open(stripedPhoto());
        ImageView background = activity.findViewById(R.id.iv_bg_view);
        // The photo loads asynchronously, so the loop waits up to 500 polls of 10 ms for the
        // background view to get a drawable; one more idle then runs work posted after the load.
        for (int i = 0; i < 500 && background.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("the photo loads", background.getDrawable());
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps save and returns the picture the share screen is opened with. */
    private Bitmap save(PIPStyleActivity activity) throws Exception {
        // Saving ends by starting PhotoShareActivity with the saved file's Uri in image_uri; the
        // loop waits up to about five seconds for that Intent.
        activity.findViewById(R.id.btn_save).performClick();
        Intent share = null;
        for (int i = 0; i < 500 && share == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            share = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertNotNull("saving opens the share screen", share);
        assertEquals(PhotoShareActivity.class.getName(), share.getComponent().getClassName());
        Uri saved = share.getParcelableExtra("image_uri");
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(PHOTO, picture.getWidth());
        assertEquals(PHOTO, picture.getHeight());
        return picture;
    }

    /** True when the row of pixels around the 612-space point (x, y) shows both sharp stripes. */
    private static boolean showsPhoto(Bitmap picture, int x, int y) {
        boolean red = false, blue = false;
        // Maps a 612-space point into the output: for (230, 250), py = 250 * 480 / 612 = 196 and
        // px runs from 180 - 30 to 180 + 30.
        int py = y * PHOTO / 612;
        // The 61-pixel run is wider than two 24-pixel stripes, so an unblurred stretch of the
        // photo contains both a clearly red and a clearly blue pixel.
        for (int px = x * PHOTO / 612 - 30; px <= x * PHOTO / 612 + 30; px++) {
            int c = picture.getPixel(px, py);
            red |= Color.red(c) > 200 && Color.blue(c) < 60;
            blue |= Color.blue(c) > 200 && Color.red(c) < 60;
        }
        return red && blue;
    }

    /** True when the pixels there are the blurred photo: red and blue mixed. */
    private static boolean showsBlur(Bitmap picture, int x, int y) {
        int py = y * PHOTO / 612;
        for (int px = x * PHOTO / 612 - 30; px <= x * PHOTO / 612 + 30; px++) {
            int c = picture.getPixel(px, py);
            // One pixel whose red and blue differ by more than 80, or whose red is below 60, is a
            // stripe or not the purple mix, and it fails the whole check.
            if (Math.abs(Color.red(c) - Color.blue(c)) > 80 || Color.red(c) < 60) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void savingComposesThePhotoInTheFirstFrameAndOpensTheShareScreen() throws Exception {
        Bitmap picture = save(openWithPhoto());

        // x 230 lies in the window's open left half, x 380 in its masked-out right half, and y 40
        // is above the window's top at 100.
        assertTrue("inside the mask: the photo", showsPhoto(picture, 230, 250));
        assertTrue("window's masked-out half: the blur", showsBlur(picture, 380, 250));
        assertTrue("outside the window: the blur", showsBlur(picture, 300, 40));
        // Row PHOTO - 10 = 470 lies in the green foreground band, so the frame must be drawn over
        // both the photo and the blur.
        int band = picture.getPixel(PHOTO / 2, PHOTO - 10);
        assertTrue("the frame on top", Color.green(band) > 200 && Color.red(band) < 60 && Color.blue(band) < 60);
    }

    @Test
    public void switchingFrameKeepsThePhoto() throws Exception {
        PIPStyleActivity activity = openWithPhoto();
        // The next frame of the strip, built in 809: window (62, 30)-(335, 605), its whole window shows.
        RecyclerView strip = activity.findViewById(R.id.recycle_view);
        // Taps the second icon in the strip; idling lets the frame change finish before save is
        // tapped.
        strip.getChildAt(1).findViewById(R.id.iv_icon_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap picture = save(activity);
        // In the 612 space, x 200 lies inside the new window's span of 62 to 335 and x 500 lies
        // outside it, both at y 520.
        assertTrue("the photo in the new window", showsPhoto(picture, 200, 520));
        assertTrue("outside it: the blur", showsBlur(picture, 500, 520));
    }

    @Test
    public void anUnreadablePhotoShowsAnErrorAndConfirmingCloses() throws Exception {
        // Text bytes under a .jpg name cannot be decoded as an image, and the activity must
        // respond with the dialog tagged Photo Error.
        File notAPhoto = new File(App.getAppContext().getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(notAPhoto)) {
            out.write("not an image".getBytes());
        }
        PIPStyleActivity activity = open(Uri.fromFile(notAPhoto));
        ConfirmDialog dialog = null;
        // The dialog appears after the asynchronous load fails, so the fragment manager is polled
        // the same way as the photo load above.
        for (int i = 0; i < 500 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (ConfirmDialog) activity.getSupportFragmentManager().findFragmentByTag("Photo Error");
            Thread.sleep(10);
        }
        assertNotNull("the photo error dialog", dialog);
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming the error must finish the editor.
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnreadableLibraryPathShowsAnError() throws Exception {
        File notAPhoto = new File(App.getAppContext().getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(notAPhoto)) {
            out.write("not an image".getBytes());
        }
        AppCompatActivity library = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // startFromLibrary takes an absolute file path instead of a Uri string; here a single idle
        // is already enough for the dialog to be shown.
        PIPStyleActivity.startFromLibrary(library, notAPhoto.getAbsolutePath(), 7001);
        PIPStyleActivity activity = Robolectric.buildActivity(PIPStyleActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ConfirmDialog dialog = (ConfirmDialog) activity.getSupportFragmentManager().findFragmentByTag("Photo Error");
        assertNotNull("the photo error dialog", dialog);
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }
}
