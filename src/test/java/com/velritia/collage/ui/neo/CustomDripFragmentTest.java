/*
 * Runs the drip editor end to end on a synthetic photo. It seeds a temporary storage root with a
 * model file and a zipped background, opens CustomDripFragment through FragmentNavigator inside
 * FragmentHostActivity, waits for the cut-out, picks a background from the list and presses
 * complete. The result listener captures the AdjustResult, whose bitmap is then checked pixel by
 * pixel. Manager singletons are cleared and the storage property is set before each test, and the
 * property is removed afterwards. Work off the main thread is awaited by alternating looper idling
 * with real sleeps.
 */
package com.velritia.collage.ui.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.segment.info.DripManager;
import com.velritia.collage.segment.info.SpriteInfoManager;
import com.velritia.collage.ui.common.BaseImageFragment;
import com.velritia.collage.ui.common.FragmentHostActivity;
import com.velritia.collage.ui.common.FragmentNavigator;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collagemaker.R;

import java.io.ByteArrayOutputStream;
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
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Bitmap, Canvas and PNG compression operate on real pixels, which the
 * getPixel assertions depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomDripFragmentTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Sets each manager's static field named instance to null through reflection, so no state
        // cached by an earlier test carries over into this one.
        for (Class<?> manager : new Class<?>[]{SpriteInfoManager.class, DripManager.class}) {
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // serve writes files under this same root, keyed by object path, so the property and serve
        // must agree on the folder.
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("firebase.storage.dir");
    }

    /**
     * Creates only the parent directories; the caller writes the file itself.
     */
    private File serve(String objectPath) {
        File file = new File(storage.getRoot(), objectPath);
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Polls up to 500 rounds. Each round advances the main looper by 20 ms and sleeps 10 ms of
     * real time for background threads, so a condition gets about 5 s of wall time and 10 s of
     * looper time before the AssertionError.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Checking again after the loop tells a condition met in the last round apart from a
        // timeout.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    @Test
    public void dripBackgroundIsDrawnUnderTheCutOut() throws Exception {
        // the segmentation model and the first background of json_drip_bg_config.json, as stored
        try (FileOutputStream out = new FileOutputStream(serve("neos/model/segmentmodel"))) {
            out.write(new byte[]{0x1c, 0, 0, 0, 'T', 'F', 'L', '3', 0, 0, 0, 0});
        }
        // The background is solid blue and the same 200×100 size as the photo. Its PNG bytes are
        // stored under an entry named drip_bg.webp.
        Bitmap blue = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(serve("neos/drip_bgs/110101.zip")))) {
            zip.putNextEntry(new ZipEntry("drip_bg.webp"));
            zip.write(png.toByteArray());
        }

        // a photo: white background, a red subject in the middle
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.WHITE);
        Bitmap subject = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        subject.eraseColor(Color.RED);
        // The 60×40 subject covers (70,30) to (130,70). The pixel at (100,50) therefore lies
        // inside it, while (10,50) and (190,90) lie in the white surround that the background
        // should replace.
        new Canvas(photo).drawBitmap(subject, 70, 30, null);

        AppCompatActivity opener = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CustomDripFragment fragment = CustomDripFragment.newInstance();
        fragment.setBitmap(photo);
        // A one-element array lets the lambda store the result, since a captured local must be
        // effectively final.
        AdjustResult[] delivered = new AdjustResult[1];
        fragment.setResultListener((BaseImageFragment sender, AdjustResult result) -> {
            assertSame(fragment, sender);
            delivered[0] = result;
        });
        // The fragment is shown by starting an activity. The test rebuilds that recorded intent as
        // FragmentHostActivity, which then hosts the fragment.
        FragmentNavigator.show(opener, fragment);
        AppCompatActivity activity = Robolectric.buildActivity(FragmentHostActivity.class,
                shadowOf(opener).getNextStartedActivity()).setup().get();

        // The DripView is added to image_container later, so the test waits for the container to
        // exist and have a child before casting child 0.
        await("the drip view", () -> activity.findViewById(R.id.image_container) != null
                && ((ViewGroup) activity.findViewById(R.id.image_container)).getChildCount() > 0);
        DripView dripView = (DripView) ((ViewGroup) activity.findViewById(R.id.image_container)).getChildAt(0);
        await("the cut-out", () -> dripView.getSegBitmap() != null);

        activity.findViewById(R.id.btn_bg).performClick();
        RecyclerView backgrounds = activity.findViewById(R.id.bg_recycle_view);
        // Waits until the holder at adapter position 1 is bound, because
        // findViewHolderForAdapterPosition returns null for a position not yet laid out.
        await("the background list", () -> backgrounds.findViewHolderForAdapterPosition(1) != null);
        // Thread.sleep advances real time, which idleFor does not; the pause comes before each
        // tap.
        Thread.sleep(350);
        backgrounds.findViewHolderForAdapterPosition(1).itemView.performClick();
        await("the background", () -> dripView.getBgBitmap() != null);

        Thread.sleep(350);
        activity.findViewById(R.id.lsq_completeButton).performClick();
        // No looper idling follows the click, so the listener must be called during performClick
        // for this assertion to pass.
        assertNotNull(delivered[0]);
        Bitmap result = delivered[0].bitmap;
        assertEquals(200, result.getWidth());
        assertEquals(100, result.getHeight());
        assertEquals("the subject stays on top", Color.RED, result.getPixel(100, 50));
        assertEquals("the background shows where the cut-out is clear", Color.BLUE, result.getPixel(10, 50));
        assertEquals(Color.BLUE, result.getPixel(190, 90));
    }
}
