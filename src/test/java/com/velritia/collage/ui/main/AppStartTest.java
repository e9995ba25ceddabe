/*
 * Starts the app's screens from real intents under Robolectric and follows each hand-off through
 * the intents Robolectric records. setUp grants media and camera permissions and fills a
 * FakeMediaStore provider with three coloured PNGs for the pickers to list. The start helper
 * builds whatever activity an intent names and drains the main looper. Each test then reads the
 * next started intent to move on: from the splash to home, from the home buttons to their screens,
 * from a shared image to the editor, and from back presses to the rate dialog and exit.
 */
package com.velritia.collage.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velritia.collage.cartoon.FaceDetectorActivity;
import com.velritia.collage.config.PromoteConfigHelper;
import com.velritia.collage.pip.activity.PIPCameraActivity;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.camera.RealTimeCameraActivity;
import com.velritia.collage.ui.common.ConfirmDialog;
import com.velritia.collage.ui.photoselector.FakeMediaStore;
import com.velritia.collage.ui.photoselector.NewPhotoSelectorActivity;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collage.ui.poster.activity.PosterMaterialActivity;
import com.velritia.collage.ui.tusdk.adjust.MultiEditFragment;
import com.velritia.collagemaker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, as Android runs it: the launcher intent from the manifest opens the splash, which
 * moves on to the home screen. Each screen reached is saved as a PNG under target/screens, so
 * `mvn -B test -Dtest=AppStartTest` is also the way to look at the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * The Robolectric application, used for its package manager, content resolver, cache dir and
     * strings.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen starts, so screens that check these permissions find them
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        // Robolectric's media player takes the screens' placeholder videos as media of its default length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Three photos on the device, in colours that tell them apart, for the pickers to show.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        for (int color : new int[]{0xFFCC3333, 0xFF33AA55, 0xFF3366CC}) {
            // Named after the colour in hex, so 0xFFCC3333 is stored as ffcc3333.png in the cache
            // dir.
            File photo = new File(app.getCacheDir(), Integer.toHexString(color) + ".png");
            Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ContentValues values = new ContentValues();
            // Each row carries the file path, MIME type and byte size, and is inserted through the
            // content resolver into the fake provider registered above.
            values.put(MediaStore.MediaColumns.DATA, photo.getPath());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.SIZE, photo.length());
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    @Test
    public void startReachesHomeWithItsButtons() throws Exception {
        // The intent the manifest declares for the launcher, as a home screen would send it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launcher);
        assertTrue(splash instanceof SplashActivity);
        screenshot(splash, "splash");

        // No ad network here: the splash waits out its ad timeout, then opens the home screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // getNextStartedActivity hands back the recorded intent and removes it, so each start is
        // read only once.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity home = start(next);
        screenshot(home, "home");
        for (int id : new int[]{R.id.btn_collage, R.id.btn_collage_free, R.id.btn_edit, R.id.btn_mag,
                R.id.btn_pip2, R.id.btn_cartoon, R.id.btn_library, R.id.btn_camera_bottom, R.id.btn_setting}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
    }

    @Test
    public void aLateAdAnswerDoesNotOpenHomeTwice() {
        // Built directly from SplashActivity, without the launcher intent.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // The ad network answers after the splash has moved on.
        splash.onInterstitialAdFailed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first start was already consumed above, so null here means the late failure started
        // nothing new.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void eachHomeButtonOpensItsScreen() throws Exception {
        // Each row holds the button id, the activity class that button must start, and a name used
        // both in the failure message and as the screenshot file.
        Object[][] routes = {
                {R.id.btn_collage, NewPhotoSelectorActivity.class, "collage"},
                {R.id.btn_collage_free, NewPhotoSelectorActivity.class, "free_collage"},
                {R.id.btn_edit, NewSinglePhotoSelectorActivity.class, "editor"},
                {R.id.btn_mag, PosterMaterialActivity.class, "poster"},
                {R.id.btn_pip2, PIPCameraActivity.class, "pip"},
                {R.id.btn_cartoon, FaceDetectorActivity.class, "cartoon"},
                {R.id.btn_library, MainLibraryActivity.class, "library"},
                {R.id.btn_camera_bottom, RealTimeCameraActivity.class, "camera"},
                {R.id.btn_setting, SettingsActivity.class, "settings"},
        };
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same home instance serves every row; each click's intent is consumed before the next
        // click.
        for (Object[] route : routes) {
            home.findViewById((Integer) route[0]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertNotNull("nothing opened for " + route[2], next);
            assertEquals(((Class<?>) route[1]).getName(), next.getComponent().getClassName());
            screenshot(start(next), (String) route[2]);
        }

        home.findViewById(R.id.btn_pro).performClick();
        // The dialog fragment arrives through a posted transaction, so the looper runs before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("home_pro_dialog"));

        // Share asks first, then offers the app's link as text.
        home.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation dialog is tagged with the share_value string.
        ConfirmDialog ask = (ConfirmDialog) home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.share_value));
        ask.getDialog().findViewById(R.id.btn_ok).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.velritia.collagemaker"));

        // The promote icon opens the promoted app's store page.
        home.findViewById(R.id.btn_promote).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The data must equal the URL that PromoteConfigHelper gives.
        assertEquals(PromoteConfigHelper.getInstance().getStoreUrl(), store.getDataString());
    }

    @Test
    public void sharedImageOpensTheEditor() throws Exception {
        File photo = new File(app.getCacheDir(), "shared.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // Restricting the intent to this package lets resolveActivity pick the app's own handler,
        // and start needs the copy with that component because it loads the class the component
        // names.
        send.setPackage(app.getPackageName());
        Intent resolved = new Intent(send).setComponent(
                app.getPackageManager().resolveActivity(send, 0).activityInfo.getComponentName());
        Activity splash = start(resolved);

        // The editor opens in a screen of its own, so it stays when the splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The splash finishes after the idle; the editor comes from the next intent it started.
        assertTrue(splash.isFinishing());
        FragmentActivity editorScreen = (FragmentActivity) start(shadowOf(splash).getNextStartedActivity());
        // The first fragment on the editor screen must be a MultiEditFragment.
        assertTrue(editorScreen.getSupportFragmentManager().getFragments().get(0) instanceof MultiEditFragment);
        screenshot(editorScreen, "shared_image_editor");
    }

    @Test
    public void backOnHomeAsksToRateOnceThenExits() throws Exception {
        // The rate dialog comes with the second start of the home screen.
        PreferenceHelper.MainLauncherCounter.increment(app);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        // First press: the rate dialog appears and the activity stays.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RateDialogFragment));
        assertFalse(home.isFinishing());

        // The second press only shows the press-again toast; the third finishes the activity.
        home.onBackPressed();
        assertEquals(app.getString(R.string.press_again_exit_application), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    private static Activity start(Intent intent) throws Exception {
        // Throws if the named class is missing or is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets what the screen loads in the background (albums, thumbnails) come in before it is drawn.
        for (int i = 0; i < 50; i++) {
            // Fifty rounds of idling plus a 20 ms sleep give background threads about one second
            // of real time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so a decor view not yet laid out still
        // gets a 1 by 1 bitmap.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // A relative path, resolved against the process's working directory.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
