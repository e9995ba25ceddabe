/*
 * Opens MultiEditFragment from a plain activity with startEditorWithFunction on a JPEG written to
 * the cache directory, builds the FragmentHostActivity from the intent that call starts, and
 * drives the editor by clicks. Loads, tool results, blurs and saves finish off the main thread and
 * post back, so tests poll with waitFor, which alternates idling the main looper with real sleeps.
 * Each tool opens in its own FragmentHostActivity built from the editor screen's next started
 * intent, and completing it replaces the editor's bitmap. MosaicGLSurfaceViewTest reuses the
 * public members by calling setup and teardown on an instance of this class.
 */
package com.velritia.collage.ui.tusdk.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.velritia.collage.ui.common.BaseImageFragment;
import com.velritia.collage.ui.common.FragmentHostActivity;
import com.velritia.collage.ui.share.PhotoShareActivity;
import com.velritia.collage.util.ui.EditToolType;
import com.velritia.collage.util.ui.ViewUtils;
import com.velritia.collagemaker.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The single-photo editor as the photo selector opens it: startEditorWithFunction on a file:// photo,
 * shown in a screen of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiEditFragmentTest {

    /**
     * Kept so that closeEditor can walk the editor screen down to destroy.
     */
    private ActivityController<FragmentHostActivity> host;
    /**
     * Public so that MosaicGLSurfaceViewTest can reach the editor's screen and fragment through
     * its instance.
     */
    public FragmentActivity screen;
    public MultiEditFragment editor;

    @Before
    public void openEditorOnATestPhoto() throws Exception {
        // Written as JPEG at quality 95, so later pixel checks use ranges instead of exact
        // colours.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "edit_me.jpg");
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        // a red disc on blue
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Centre (60,40), radius 30: the disc spans x 30 to 90 and y 10 to 70, so blue remains on
        // every side of it.
        new Canvas(bitmap).drawCircle(60, 40, 30, red);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        AppCompatActivity selector = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MultiEditFragment.startEditorWithFunction(selector, Uri.fromFile(photo).toString(), 0, 0, 0);
        host = Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(selector).getNextStartedActivity());
        screen = host.setup().get();
        // Assumes the editor is the host's first fragment; anything else there makes this cast
        // fail.
        editor = (MultiEditFragment) screen.getSupportFragmentManager().getFragments().get(0);
        // Once the photo has loaded, 400 ms more of looper time lets delayed posts from the load
        // run before the test starts.
        waitFor(() -> editor.loadBitmap() != null);
        idle(400);
    }

    /** The editor leaves the BillingHelper singleton's listeners as it found them only when destroyed. */
    @After
    public void closeEditor() {
        // The lifecycle is walked down in order, so the fragment's teardown runs as it would on a
        // device.
        host.pause().stop().destroy();
    }

    @Test
    public void showsThePhotoAndItsToolStrip() {
        // the frame holds the background view, then the photo, then the edit overlay
        ImageView photoView = (ImageView) ((ViewGroup) screen.findViewById(R.id.image_container)).getChildAt(1);
        Bitmap shown = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth());
        assertEquals(80, shown.getHeight());
        assertRed(shown.getPixel(60, 40));

        ViewGroup strip = screen.findViewById(R.id.lsq_actions_wrapview);
        List<Object> tools = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            tools.add(strip.getChildAt(i).getTag());
        }
        // The strip's tags, in order, must equal getMainToolTypes, so reordering or adding a tool
        // changes what this expects.
        assertEquals(new ArrayList<Object>(EditToolType.getMainToolTypes()), tools);
        // nothing to undo or redo on the photo as loaded
        assertFalse(screen.findViewById(R.id.lsq_step_prev).isEnabled());
        assertFalse(screen.findViewById(R.id.lsq_step_next).isEnabled());
    }

    @Test
    public void savingWritesTheEditedPhotoAsJpegAndOpensTheShareScreen() throws Exception {
        cropToSquare();

        Bitmap written = save();
        // Cropping the 120x80 photo to 1:1 gives about 80x80; the delta of 2 allows rounding in
        // the crop.
        assertEquals("the cropped square, not the original", written.getWidth(), written.getHeight(), 2);
        assertRed(written.getPixel(written.getWidth() / 2, written.getHeight() / 2));
    }

    @Test
    public void backAsksFirstAndLeavesOnlyOnYes() {
        // The first back must only raise a confirm dialog.
        screen.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertFalse(screen.isFinishing());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "No"
        idle(50);
        // Closing the dialog with the positive button must leave the editor open.
        assertFalse(confirm.isShowing());
        assertFalse(screen.isFinishing());

        screen.getOnBackPressedDispatcher().onBackPressed();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Leaving sits on the negative button; its text is checked so that the press below really
        // is the yes answer.
        assertEquals(screen.getString(R.string.yes), confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(50);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aToolResultCanBeUndoneAndRedone() throws Exception {
        cropToSquare();
        View undo = screen.findViewById(R.id.lsq_step_prev);
        View redo = screen.findViewById(R.id.lsq_step_next);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        tap(undo);
        // Undo goes back to the 120x80 photo as loaded, which is the bottom of the history, so
        // undo turns off there.
        waitFor(() -> editor.loadBitmap().getWidth() == 120 && editor.loadBitmap().getHeight() == 80);
        assertFalse("the loaded photo is never undone", undo.isEnabled());
        assertTrue(redo.isEnabled());

        tap(redo);
        waitFor(() -> editor.loadBitmap().getWidth() == editor.loadBitmap().getHeight());
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
    }

    @Test
    public void squareBlurPutsThePhotoOnABlurredCopyOfItself() throws Exception {
        // Layout tool, then its background section, then blur, then complete: the photo is placed
        // on a square, blurred background.
        tap(((ViewGroup) screen.findViewById(R.id.lsq_actions_wrapview)).findViewWithTag(EditToolType.TypeLayout));
        tap(screen.findViewById(R.id.btn_backgound));
        tap(screen.findViewById(R.id.btn_blur));
        tap(screen.findViewById(R.id.lsq_completeButton));
        idle(50); // the square frame's layout pass

        Bitmap written = save();
        // The square takes the photo's longer side, 120.
        assertEquals(120, written.getWidth());
        assertEquals(120, written.getHeight());
        assertRed(written.getPixel(60, 60));
        // above and below the photo: its blue with some of the disc's red blurred in (not the white default)
        for (int y : new int[] {10, 110}) {
            int band = written.getPixel(60, y);
            // Blue above 180 with some red from the blurred disc; green below 40 rules out the
            // white default, whose green would be 255.
            assertTrue(Integer.toHexString(band), Color.blue(band) > 180 && Color.red(band) > 8 && Color.green(band) < 40);
        }
    }

    /** Presses save and returns the JPEG handed to the share screen. */
    public Bitmap save() throws Exception {
        // The done button saves and then starts the share screen.
        tap(screen.findViewById(R.id.lsq_doneButton));
        Intent[] share = new Intent[1];
        // An array of one lets the lambda keep the intent it finds; getNextStartedActivity removes
        // each intent it returns, so the match has to be stored on the spot.
        waitFor(() -> (share[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(PhotoShareActivity.class.getName(), share[0].getComponent().getClassName());
        // The share screen gets the file uri in the "image_uri" extra, and its path is opened
        // directly.
        File saved = new File(((Uri) share[0].getParcelableExtra("image_uri")).getPath());
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(saved)) {
            assertEquals(2, in.read(head));
        }
        // JPEG files begin with the bytes FF D8; & 0xFF undoes Java's sign extension, so byte 0xFF
        // reads as 255 instead of -1 before the two bytes are joined.
        assertEquals("a JPEG file", 0xFFD8, ((head[0] & 0xFF) << 8) | (head[1] & 0xFF));
        return BitmapFactory.decodeFile(saved.getPath());
    }

    /** Opens a tool from the strip in its own screen; the tool gets the editor's current bitmap. */
    public FragmentActivity openTool(EditToolType tool) throws Exception {
        Bitmap before = editor.loadBitmap();
        tap(((ViewGroup) screen.findViewById(R.id.lsq_actions_wrapview)).findViewWithTag(tool));
        FragmentActivity toolScreen = Robolectric.buildActivity(FragmentHostActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        idle(50);
        // assertSame checks that the tool receives the editor's own bitmap object, not a copy.
        assertSame(before, ((BaseImageFragment) toolScreen.getSupportFragmentManager().getFragments().get(0)).getBitmap());
        return toolScreen;
    }

    /** Crops to 1:1 and waits until the editor shows the square. */
    private void cropToSquare() throws Exception {
        FragmentActivity cropScreen = openTool(EditToolType.TypeCuter);

        ViewGroup ratios = (ViewGroup) ((ViewGroup) cropScreen.findViewById(R.id.crop_scroll_view)).getChildAt(0);
        // The ratio views sit inside the scroll view's first child, and 1:1 is found by its "1-1"
        // tag.
        tap(ratios.findViewWithTag("1-1"));
        tap(cropScreen.findViewById(R.id.lsq_completeButton));
        waitFor(() -> editor.loadBitmap().getWidth() == editor.loadBitmap().getHeight());
        assertTrue("the tool's screen closes with its result", cropScreen.isFinishing());
    }

    public static void assertRed(int pixel) {
        // Loose bounds, so JPEG noise and blurring keep a red pixel red.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
    }

    /** The click debounce is static and on the wall clock: forget the previous click, then click. */
    public static void tap(View view) throws Exception {
        Field last = ViewUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
        // performClick returns true only when a click listener ran, so tapping a view without one
        // fails the test.
        assertTrue(view.performClick());
    }

    public static void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs every task due within that time,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Photo loads, blurs and saves run on worker threads that post back to the main looper. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms looper time plus 10 ms real sleep, about 10 s of looper
        // time, before "timed out". The sleep gives worker threads real time, since idling runs
        // only main-looper tasks.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            idle(20);
            Thread.sleep(10);
        }
    }
}
