/*
 * Opens ArtLabEditActivity on a 60x40 photo written to a temporary file, and checks tapping a
 * style, saving, and applying a style. Before each test the ArtStyleConfig singleton is cleared by
 * reflection, and the firebase.storage.dir property points at a fresh folder where serveFirstStyle
 * puts the first style's zip. After each test the property is removed and the static click time is
 * reset. The work runs off the main thread, so await alternates main-looper idling with short
 * sleeps until a condition holds. The apply test installs shadows that invert colours and skip
 * decryption; the failure test runs without them, so the model cannot run.
 */
package com.velritia.collage.ui.artlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.artstyle.ArtStyleConfig;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.ui.share.PhotoShareActivity;
import com.velritia.collage.util.ui.ViewUtils;
import com.velritia.collagemaker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtLabEditActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ArtLabEditActivity activity;

    @Before
    public void setUp() throws Exception {
        // Nulls the private static singleton so that style download state from one test is not
        // seen by the next.
        Field instance = ArtStyleConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // serveFirstStyle writes under this per-test folder, which is where the style download is
        // expected to find its zip.
        System.setProperty("firebase.storage.dir", folder.newFolder("storage").getPath());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("firebase.storage.dir");
        forgetLastClick();
    }

    private void open() throws Exception {
        File photo = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            // One opaque colour makes every pixel alike, so a single sample at (5, 5) is enough to
            // compare the photo before and after styling.
            picture.eraseColor(0xFF336699);
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArtLabEditActivity.class);
        intent.putExtra("Image_Uri", Uri.fromFile(photo).toString());
        intent.putExtra("Style_ID", 0);
        activity = Robolectric.buildActivity(ArtLabEditActivity.class, intent).setup().get();
        ImageView image = activity.findViewById(R.id.iv_art_image);
        // The photo is loaded asynchronously, so opening counts as done once the image view has a
        // drawable.
        await(() -> image.getDrawable() != null);
    }

    /**
     * Sleeps at most 500 × 10 ms = 5 s of wall clock and advances the looper by up to 500 × 20 ms.
     * It returns silently if done never holds, leaving the caller's assertions to fail.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * The click debounce is static and on the wall clock: forget any earlier test's tap.
     */
    private static void forgetLastClick() throws Exception {
        Field last = ViewUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
    }

    private void tapStyle(int position) throws Exception {
        // Reset before every tap so that it is not dropped as too soon after the one before.
        forgetLastClick();
        RecyclerView list = activity.findViewById(R.id.folder_recycler_view);
        // Measured and laid out by hand at 1000x200 so that view holders exist for the tapped
        // positions.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 200);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.icon_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingALockedStyleAsksToUnlockIt() throws Exception {
        open();

        tapStyle(1); // 602 is a VIP style

        // The dialog is looked up by the tag "unlockAd", and no toast may appear along with it.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("unlockAd") instanceof UnlockDialog);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void saveOpensTheShareScreenWithTheSavedPhoto() throws Exception {
        open();

        activity.findViewById(R.id.btn_save).performClick();
        // Saving finishes asynchronously; the test waits until some activity has been started.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoShareActivity.class.getName(), share.getComponent().getClassName());
        Uri saved = share.getParcelableExtra("image_uri");
        // The share intent's "image_uri" must point at a file that is not empty.
        assertTrue(new File(saved.getPath()).length() > 0);
    }

    /** The first style's model, as the style catalogue serves it. */
    private static void serveFirstStyle() throws Exception {
        // Resolved against the property set in setUp, so this must run after setUp; the zip holds
        // one entry, style601.bin, with three bytes.
        File zip = new File(System.getProperty("firebase.storage.dir"), "artstyles/style601.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("style601.bin"));
            out.write(new byte[]{1, 2, 3});
        }
    }

    @Test
    @Config(shadows = {ShadowStyleModel.class, ShadowStyleModel.ShadowFileEnDecrypt.class})
    public void aStyleAppliedShowsTheStyledPhotoAtItsSize() throws Exception {
        serveFirstStyle();
        open();
        ImageView image = activity.findViewById(R.id.iv_art_image);
        Bitmap photo = ((BitmapDrawable) image.getDrawable()).getBitmap();

        tapStyle(0);
        // Compared by identity, so the wait ends when the drawable shows a different bitmap
        // object.
        await(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != photo);

        Bitmap styled = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(photo.getWidth(), styled.getWidth());
        assertEquals(photo.getHeight(), styled.getHeight());
        // XOR with 0x00FFFFFF flips the RGB bits and keeps alpha, as ShadowStyleModel does; a
        // pixel of 0xFF336699 would become 0xFFCC9966.
        assertEquals(photo.getPixel(5, 5) ^ 0x00FFFFFF, styled.getPixel(5, 5));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aStyleModelThatCannotLoadReportsTheFailureAndKeepsThePhoto() throws Exception {
        serveFirstStyle();
        open();
        ImageView image = activity.findViewById(R.id.iv_art_image);
        Bitmap photo = ((BitmapDrawable) image.getDrawable()).getBitmap();

        tapStyle(0);
        // The wait ends on the failure toast.
        await(() -> ShadowToast.getLatestToast() != null);

        // the style was downloaded, then the ncnn_style library (absent here) could not run it
        assertTrue(ArtStyleConfig.getInstance().isDownloaded(ArtStyleConfig.getInstance().getStyleInfos().get(0)));
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(activity.getString(R.string.process_failed), ShadowToast.getTextOfLatestToast());
        // assertSame: the image view must still show the very bitmap it showed before the tap.
        assertSame(photo, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }
}
