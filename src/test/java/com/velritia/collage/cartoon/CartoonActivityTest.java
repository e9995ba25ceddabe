/*
 * Runs CartoonActivity under Robolectric with native graphics against a local CartoonApiServer,
 * whose endpoint reaches CartoonClient through a system property. Each test starts the server,
 * sets the VIP type in preferences, opens the activity on a generated face JPEG, then idles the
 * main looper until the screen settles. Whether a cartoon arrived is judged by counting near-black
 * pixels in the main image: the generated photo has none, so dark pixels can only come from the
 * returned picture. The @After method clears the property and closes the server after every test.
 */
package com.velritia.collage.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.billing.BillingActivity;
import com.velritia.collagemaker.R;
import com.velritia.photolab.api.CartoonClient;
import com.volcengine.visual.CartoonApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The cartoon screen on the local replacement of the cartoon API.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartoonActivityTest {

    /** The key pair CartoonClient signs with. */
    private static final String ACCESS_KEY = "YOUR_ACCESS_KEY_ID";
    /**
     * startCartoonApi pairs ACCESS_KEY with either this secret or a different one; with a
     * different one the server rejects the client's requests.
     */
    private static final String SECRET_KEY = "YOUR_SECRET_ACCESS_KEY";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Class<? extends Activity> cartoonActivity = CartoonActivity.class;
    private CartoonApiServer server;

    private void startCartoonApi(String secretKey) throws Exception {
        server = CartoonApiServer.start(ACCESS_KEY, secretKey);
        // Every test calls this before openCartoon, so the property already holds the local
        // endpoint when the activity is built.
        System.setProperty(CartoonClient.ENDPOINT_PROPERTY, server.getEndpoint());
    }

    @After
    public void stopCartoonApi() {
        // The property is cleared even when no server was started.
        System.clearProperty(CartoonClient.ENDPOINT_PROPERTY);
        if (server != null) {
            server.close();
        }
    }

    /** The face detector's crop: a skin-coloured face on a blue background, with no dark pixels. */
    private File facePhoto() throws Exception {
        // 300 by 400 pixels. The background (40, 90, 200) and the skin oval (224, 172, 140) each
        // have a channel of at least 60, and blends of the two at the anti-aliased edge or from
        // JPEG keep green between 90 and 172, so the photo itself counts zero dark pixels.
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(40, 90, 200));
        Paint skin = new Paint(Paint.ANTI_ALIAS_FLAG);
        skin.setColor(Color.rgb(224, 172, 140));
        // The oval spans x 90 to 210 and y 100 to 260, centred across the 300-pixel width.
        canvas.drawOval(90, 100, 210, 260, skin);
        File file = new File(context.getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Opened as the face detector opens it (CartoonActivity.start2). */
    private Activity openCartoon(File photo) {
        // Image_Uri_Data carries the photo as a file URI string; CartoonFrom is left empty.
        Intent intent = new Intent(context, cartoonActivity)
                .putExtra("Image_Uri_Data", Uri.fromFile(photo).toString())
                .putExtra("CartoonFrom", "");
        // setup() takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(cartoonActivity, intent).setup().get();
    }

    /**
     * Fails the test after 20 seconds; between checks it sleeps 20 ms and idles the main looper so
     * UI updates posted by the background request get applied.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // A condition already true on entry returns at once without idling the looper.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean loading(Activity activity) {
        // Only VISIBLE counts as loading; INVISIBLE and GONE both read as finished.
        return activity.findViewById(R.id.loading_container).getVisibility() == View.VISIBLE;
    }

    /** Near-black pixels in the shown picture: the photo has none, a cartoon's outlines have. */
    private static int darkPixelsShown(Activity activity) {
        Drawable drawable = ((ImageView) activity.findViewById(R.id.iv_main)).getDrawable();
        // With no picture set, or one that is not a BitmapDrawable, the count is 0, which the
        // waits treat as no cartoon yet.
        if (!(drawable instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap shown = ((BitmapDrawable) drawable).getBitmap();
        int dark = 0;
        for (int y = 0; y < shown.getHeight(); y++) {
            for (int x = 0; x < shown.getWidth(); x++) {
                int c = shown.getPixel(x, y);
                // A pixel is dark only when all three channels are under 60; the background (40,
                // 90, 200), for example, fails on green and blue.
                if (Color.red(c) < 60 && Color.green(c) < 60 && Color.blue(c) < 60) {
                    dark++;
                }
            }
        }
        return dark;
    }

    @Test
    public void aSubscriberSeesTheFacePhotoAsACartoon() throws Exception {
        startCartoonApi(SECRET_KEY);
        // VIP type 2 here and 0 in the locked test are the two values these tests contrast.
        PreferenceHelper.setVipType(context, 2);

        Activity activity = openCartoon(facePhoto());
        // More than 50 dark pixels once loading has ended shows the cartoon has replaced the
        // photo.
        waitFor(() -> !loading(activity) && darkPixelsShown(activity) > 50);

        // For this VIP type the lock overlay is hidden and saving is offered.
        assertEquals(View.GONE, activity.findViewById(R.id.ly_lock).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_save).getVisibility());
    }

    @Test
    public void aRejectedRequestShowsTheNetworkError() throws Exception {
        // The API does not take the app's signature (it knows another secret key) and answers 401.
        startCartoonApi("ANOTHER_SECRET_KEY");
        PreferenceHelper.setVipType(context, 2);

        Activity activity = openCartoon(facePhoto());
        // The wait ends on any toast; the assertion then checks that it is the network error
        // string.
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(context.getString(R.string.error_net), ShadowToast.getTextOfLatestToast());
        assertTrue(!loading(activity));
        // Zero dark pixels means no cartoon was shown.
        assertEquals(0, darkPixelsShown(activity));
    }

    @Test
    public void withoutASubscriptionTheStyleStaysLockedAndUnlockOpensThePaywall() throws Exception {
        startCartoonApi(SECRET_KEY);
        PreferenceHelper.setVipType(context, 0);

        Activity activity = openCartoon(facePhoto());
        // Waits for loading to end with the lock overlay showing.
        waitFor(() -> !loading(activity) && activity.findViewById(R.id.ly_lock).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, activity.findViewById(R.id.btn_save).getVisibility());
        View unlock = activity.findViewById(R.id.btn_unlock);
        assertEquals(View.VISIBLE, unlock.getVisibility());
        unlock.performClick();
        // Robolectric records the started intent instead of launching it, and
        // getNextStartedActivity returns it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), next.getComponent().getClassName());
        // The paywall learns where it was opened from through KEY_BILL_FROM set to
        // BillingActivity.UTM_CT.
        assertEquals(BillingActivity.UTM_CT, next.getStringExtra("KEY_BILL_FROM"));
    }
}
