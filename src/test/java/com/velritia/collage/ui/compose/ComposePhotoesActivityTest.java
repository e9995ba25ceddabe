/*
 * Opens the grid collage screen the way the photo picker does and checks what it shows and saves.
 * The tests cover pixel colours of the drawn collage, the size and JPEG type of the saved picture,
 * the save folder chosen in the save-path picker, how a new layout treats the border, and a tiled
 * pattern background. Its static helpers are shared with the free-style test. open picks two
 * solid-colour JPEGs and waits for the collage view, clickSave clears the click filter and presses
 * save, and waitFor idles the main looper until a check such as startedScreen returns non-null.
 */
package com.velritia.collage.ui.compose;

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
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.settings.ResolutionType;
import com.velritia.collage.ui.main.FileSystemActivity;
import com.velritia.collage.ui.main.SavePathActivity;
import com.velritia.collage.ui.main.filescan.FileListAdapter;
import com.velritia.collage.ui.photoselector.NewPhotoSelectorActivity;
import com.velritia.collage.ui.share.PhotoShareActivity;
import com.velritia.collage.util.BackgroundSettings;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collage.util.ui.ImageSizeUtils;
import com.velritia.collage.util.ui.ViewUtils;
import com.velritia.collage.view.ImageCollageView;
import com.velritia.collagemaker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.Supplier;

/**
 * The grid collage screen as the photo picker opens it: the picked photos' uris in "CollageIds".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposePhotoesActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants the media-image permission before any screen is built, so the screens that load
        // the picked photos see it as already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @Test
    public void twoPhotosAreShownAndSavedAtTheChosenSizeForTheShareScreen() throws Exception {
        PreferenceHelper.setPhotoSaveSolution(app, ResolutionType.RESOLUTION_2);
        ComposePhotoesActivity compose = open();

        ImageCollageView collage = collageOf(compose);
        Bitmap shown = draw(collage);
        // The opening layout places the photos side by side. Sampling at a quarter and three
        // quarters of the width, at mid height, lands inside the red and the blue cell.
        assertColor(Color.RED, shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 2));
        assertColor(Color.BLUE, shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() / 2));

        clickSave(compose);
        Intent share = waitFor(() -> startedScreen(compose, PhotoShareActivity.class));
        Bitmap saved = savedJpeg(share);
        // With RESOLUTION_2 chosen, both sides of the saved picture equal the default image size.
        assertEquals(ImageSizeUtils.getDefaultImageSize(), saved.getWidth());
        assertEquals(ImageSizeUtils.getDefaultImageSize(), saved.getHeight());
    }

    @Test
    public void theFolderPickedInTheSavePathPickerGetsTheNextCollage() throws Exception {
        // the picker lists the folders beside the current save folder
        File folder = new File(new File(PhotoFileUtils.getStorageDir()).getParentFile(), "app_Collages");
        // mkdirs returning true also proves the folder did not exist before the test.
        assertTrue(folder.mkdirs());
        ActivityController<SavePathActivity> savePath = Robolectric.buildActivity(SavePathActivity.class).setup();
        savePath.get().findViewById(R.id.store_path_btn).performClick();
        // The picker is built from the intent SavePathActivity started, so it receives whatever
        // extras that screen passes.
        FileSystemActivity picker = Robolectric.buildActivity(FileSystemActivity.class,
                startedScreen(savePath.get(), FileSystemActivity.class)).setup().get();
        ListView folders = picker.findViewById(R.id.folder_list_view);
        int row = ((FileListAdapter) folders.getAdapter()).getPosition(folder.getPath());
        // getView with no recycled view inflates a fresh row for the folder's position. Clicking
        // its button picks the folder, which the checks below confirm.
        folders.getAdapter().getView(row, null, folders).findViewById(R.id.btn_bg_picture).performClick();

        // Pausing and resuming the save-path screen makes it show the path again, and the text
        // check relies on that.
        savePath.pause().resume();
        assertEquals(folder.getPath(), ((TextView) savePath.get().findViewById(R.id.absolute_path_name)).getText().toString());
        ComposePhotoesActivity compose = open();
        clickSave(compose);
        Uri saved = waitFor(() -> startedScreen(compose, PhotoShareActivity.class)).getParcelableExtra("image_uri");
        // The saved picture's uri is a file uri whose parent directory must be the picked folder.
        assertEquals(folder, new File(saved.getPath()).getParentFile());
        // PhotoFileUtils keeps its preferences in a static, so the pick would outlive this test
        PhotoFileUtils.saveStorePath(null);
    }

    @Test
    public void anotherLayoutReLaysTheCellsOutAndStartsFromItsOwnBorder() throws Exception {
        ComposePhotoesActivity compose = open();
        ImageCollageView collage = collageOf(compose);
        // The edge the opening layout starts with, before the user changes it.
        float templateGap = collage.getEdge();

        // a wider border, then the second 2-photo layout of the style strip (one above the other)
        compose.onEdgeChanged((int) templateGap + 30);
        ViewGroup strip = (ViewGroup) ((ViewGroup) compose.findViewById(R.id.frame_style_scroll_view)).getChildAt(0);
        strip.getChildAt(1).performClick();
        // Waits until the collage has no pending layout request, meaning the new cells have been
        // measured and placed; returning null keeps waitFor looping.
        waitFor(() -> collage.isLayoutRequested() ? null : true);

        Bitmap shown = draw(collage);
        // The second 2-photo layout stacks the cells, so red is sampled at the centre of the top
        // half and blue at the centre of the bottom half.
        assertColor(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 4));
        assertColor(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() * 3 / 4));
        assertEquals("a new layout drops the user's border", templateGap, collage.getEdge(), 0.01f);

        // the same layout again keeps the border the user set since
        compose.onEdgeChanged((int) templateGap + 30);
        strip.getChildAt(1).performClick();
        // Clicking the layout already in use leaves the edge at templateGap + 30. With a template
        // gap of 10, the edge reads 40, not 10.
        assertEquals(templateGap + 30, collage.getEdge(), 0.01f);
    }

    @Test
    public void aBuiltInPatternTilesTheBackgroundAndTheSavedPictureHoldsIt() throws Exception {
        ComposePhotoesActivity compose = open();
        compose.onEdgeChanged(80); // a wide border, where the background shows
        ViewGroup panel = compose.findViewById(R.id.view_background);
        // the first group of the strip, then its first pattern
        tap(((ViewGroup) panel.findViewById(R.id.collage_bg_group_view).findViewById(R.id.recycler_view)).getChildAt(0));
        tap(((ViewGroup) panel.findViewById(R.id.collage_bg_scroll_view).findViewById(R.id.recycler_view)).getChildAt(0));
        // The first pattern of the first group is recorded under the name flower_bg_1.
        assertEquals("flower_bg_1", BackgroundSettings.getBackgroundName());

        Bitmap tile = BitmapFactory.decodeStream(app.getAssets().open("pattern/flower_1.png"));
        // The colour at the centre of the tile asset is the one searched for in the saved picture.
        int patternColor = tile.getPixel(tile.getWidth() / 2, tile.getHeight() / 2);
        clickSave(compose);
        Bitmap saved = savedJpeg(waitFor(() -> startedScreen(compose, PhotoShareActivity.class)));
        // the tile repeats behind the photos: its disc's colour, with the tile's white between
        int tiled = 0, all = 0;
        for (int y = 0; y < saved.getHeight(); y += 8) {
            for (int x = 0; x < saved.getWidth(); x += 8, all++) {
                tiled += near(patternColor, saved.getPixel(x, y)) ? 1 : 0;
            }
        }
        // The pattern must cover more than a fifth and less than four fifths of the samples, so
        // neither a missing pattern nor a flat fill passes. With 10000 samples, the count must
        // fall strictly between 2000 and 8000.
        assertTrue("pattern pixels: " + tiled + " of " + all, tiled > all / 5 && tiled < all * 4 / 5);
    }

    /**
     * Clears the click filter and clicks the item's background view. waitFor then idles the main
     * looper exactly once, since its supplier returns at once.
     */
    private static void tap(View item) throws Exception {
        allowClick();
        item.findViewById(R.id.collage_bg_view).performClick();
        waitFor(() -> true);
    }

    /** As the home screen's Collage button leads: the picker without a ComeFrom. */
    private ComposePhotoesActivity open() throws Exception {
        return open(ComposePhotoesActivity.class, null, ImageCollageView.class);
    }

    /**
     * Picks two photos (a red and a blue JPEG) in the picker opened with comeFrom, opens the screen it
     * starts and waits until the loaded photos are laid out in a view of the given type.
     */
    static <T extends Activity> T open(Class<T> screen, String comeFrom, Class<? extends View> collageType) throws Exception {
        // Two solid JPEGs go into the app cache and are passed as file uris, as the picker would
        // pass them: a landscape red one of 400×300 and a portrait blue one of 300×400.
        ArrayList<String> ids = new ArrayList<>();
        ids.add(Uri.fromFile(jpeg("red.jpg", 400, 300, Color.RED)).toString());
        ids.add(Uri.fromFile(jpeg("blue.jpg", 300, 400, Color.BLUE)).toString());
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), NewPhotoSelectorActivity.class);
        // Without ComeFrom the picker leads to the grid screen, and with freeCollage it leads to
        // the free-style screen, as the two test classes show.
        if (comeFrom != null) {
            pick.putExtra("ComeFrom", comeFrom);
        }
        NewPhotoSelectorActivity selector = Robolectric.buildActivity(NewPhotoSelectorActivity.class, pick).setup().get();
        // Confirming the selection makes the picker start the next screen, and startedScreen
        // fetches that screen's intent while skipping any other start.
        selector.onConfirm(ids);
        Intent next = startedScreen(selector, screen);
        assertNotNull(next);
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        // Photos load off the main thread. The screen counts as ready only when a view of the
        // wanted type exists under collage_layout with a non-zero width.
        waitFor(() -> {
            View collage = find(activity.findViewById(R.id.collage_layout), collageType);
            return collage != null && collage.getWidth() > 0 ? true : null;
        });
        return activity;
    }

    private static File jpeg(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * A depth-first search that returns the view itself if it matches, otherwise the first match
     * among its descendants in child order, or null if none matches.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ImageCollageView collageOf(Activity activity) {
        ImageCollageView collage = find(activity.findViewById(R.id.collage_layout), ImageCollageView.class);
        assertNotNull(collage);
        // A zero width would make draw fail, because a bitmap needs positive dimensions.
        assertTrue(collage.getWidth() > 0);
        return collage;
    }

    /** Equal but for the JPEG's rounding. */
    static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), near(expected, actual));
    }

    /**
     * Sums the absolute red, green and blue differences and ignores alpha. (247, 6, 3) against red
     * gives 8 + 6 + 3 = 17 and passes, while (230, 0, 0) gives 25 and fails.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    /**
     * Draws the view in software onto a bitmap of its current size, so the view must already be
     * laid out.
     */
    private static Bitmap draw(View view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    /** The picture the share screen is opened with, which must be a JPEG file. */
    static Bitmap savedJpeg(Intent share) {
        Uri saved = share.getParcelableExtra("image_uri");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // decodeFile fills outMimeType from the file's contents, not its name, so a PNG saved
        // under a .jpg name would still fail the check.
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        return bitmap;
    }

    /**
     * The save finishes asynchronously, so callers wait for the share screen with waitFor.
     */
    static void clickSave(Activity activity) throws Exception {
        allowClick();
        activity.findViewById(R.id.layout_next).performClick();
    }

    /** Clicks within 300 ms (wall clock) of the last accepted one are dropped. */
    private static void allowClick() throws Exception {
        // lastClickTime is a private static field of ViewUtils, hence null as the target. Setting
        // it to 0 puts the last accepted click at the epoch, so the next click always passes the
        // 300 ms check.
        Field last = ViewUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
    }

    /** The next started intent for that screen; others (an ad, say) are skipped. */
    static Intent startedScreen(Activity activity, Class<?> screen) {
        Intent intent;
        // Each call consumes intents from the shadow's queue, so skipped intents are lost, and a
        // null result means no start of the wanted screen is left.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !screen.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    /** Idles the main looper until the work on other threads gives a result. */
    static <T> T waitFor(Supplier<T> result) throws Exception {
        // Runs up to 500 rounds of idling followed by a 20 ms sleep, about 10 seconds of sleep in
        // all, before giving up with an AssertionError.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
