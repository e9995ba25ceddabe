/*
 * Drives PhotoShareActivity the way the editor opens it after a save. openWithSavedImage writes a
 * 120x80 red bitmap through PhotoFileUtils and calls PhotoShareActivity.start from a bare
 * activity. It checks that the captured intent targets the share screen, builds the activity from
 * it, and keeps the file in saved for later checks. The tests click views by id and read the
 * intents the screen starts from Robolectric's shadow, skipping unrelated ones until the expected
 * one appears.
 */
package com.velritia.collage.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.velritia.collage.ui.main.MainActivity;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collagemaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The share screen after a save: the saved picture, sharing it through the chooser, home, back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoShareActivityTest {
    /**
     * The shown bitmap must have exactly these sides, so the test can tell that the image view
     * holds this picture at full size.
     */
    private static final int WIDTH = 120;
    private static final int HEIGHT = 80;

    /**
     * Each openWithSavedImage call replaces it, so after the second call in the back test it names
     * the newer file.
     */
    private File saved;

    private PhotoShareActivity openWithSavedImage() {
        Bitmap picture = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        saved = PhotoFileUtils.saveBitmapToStorage(picture);
        assertTrue(saved.exists());

        // Intents started from this bare activity are recorded by its shadow instead of launched,
        // and the recorded one is used to build the real share screen.
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        PhotoShareActivity.start(editor, Uri.fromFile(saved));
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(PhotoShareActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PhotoShareActivity.class, started).setup().get();
    }

    /** The next started intent with this action; earlier ones (an ad, say) are skipped. */
    private static Intent nextStarted(Activity activity, String action) {
        // getNextStartedActivity removes intents in start order and returns null once none are
        // left, so the loop stops at the first match or at null, which the assertion turns into a
        // failure.
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !action.equals(intent.getAction()));
        assertNotNull("nothing started with " + action, intent);
        return intent;
    }

    @Test
    public void showsTheSavedPictureAndSharesItThroughTheChooser() {
        PhotoShareActivity share = openWithSavedImage();

        ImageView result = share.findViewById(R.id.img_result);
        Bitmap shown = ((BitmapDrawable) result.getDrawable()).getBitmap();
        assertEquals(WIDTH, shown.getWidth());
        assertEquals(HEIGHT, shown.getHeight());

        // The share button must make the panel visible before its "more" option is clicked.
        share.findViewById(R.id.btn_share).performClick();
        assertEquals(View.VISIBLE, share.findViewById(R.id.ly_share_container).getVisibility());
        share.findViewById(R.id.btn_share_more).performClick();

        Intent chooser = nextStarted(share, Intent.ACTION_CHOOSER);
        // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT, so the stream uri is
        // read from that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // a file uri, or the FileProvider's content uri of the same file
        assertEquals(saved.getName(), stream.getLastPathSegment());
    }

    @Test
    public void homeGoesBackToTheHomeScreen() {
        PhotoShareActivity share = openWithSavedImage();

        share.findViewById(R.id.layout_home).performClick();

        // Same skipping as nextStarted, but matched by target class, because the home intent is
        // explicit; intents with no component are passed over.
        Intent home;
        do {
            home = shadowOf(share).getNextStartedActivity();
        } while (home != null && (home.getComponent() == null
                || !MainActivity.class.getName().equals(home.getComponent().getClassName())));
        assertNotNull("the home screen was not started", home);
        // With CLEAR_TOP the existing MainActivity is brought back and the activities above it are
        // closed, instead of a new copy being stacked.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void backClosesTheSharePanelBeforeLeaving() {
        PhotoShareActivity share = openWithSavedImage();
        // Opens the panel so the first back has something to close.
        share.findViewById(R.id.btn_share).performClick();

        share.onBackPressed();
        assertFalse("the open panel takes the back", share.isFinishing());

        // A second screen on which the panel is never opened, so the two back behaviours are
        // checked on separate instances.
        PhotoShareActivity other = openWithSavedImage();
        other.onBackPressed();
        assertTrue("with no panel open back leaves", other.isFinishing());
    }
}
