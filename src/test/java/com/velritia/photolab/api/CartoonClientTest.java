/*
 * Runs CartoonClient against a local cartoon API server started for each test. startCartoonApi
 * launches it with the client's access key and a chosen secret and points ENDPOINT_PROPERTY at it,
 * and the after-hook clears the property and closes the server. The first test checks that
 * on-device face detection finds the drawn oval and that the signed request returns an inked
 * cartoon of the same size. The second gives the server another secret, so the request is rejected
 * and onError runs.
 */
package com.velritia.photolab.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.velritia.photolab.facedetect.FaceContours;
import com.volcengine.visual.CartoonApiServer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartoonClientTest {

    /** The key pair CartoonClient signs with. */
    private static final String ACCESS_KEY = "YOUR_ACCESS_KEY_ID";
    private static final String SECRET_KEY = "YOUR_SECRET_ACCESS_KEY";

    private CartoonApiServer server;

    private void startCartoonApi(String secretKey) throws Exception {
        server = CartoonApiServer.start(ACCESS_KEY, secretKey);
        System.setProperty(CartoonClient.ENDPOINT_PROPERTY, server.getEndpoint());
    }

    @After
    public void stopCartoonApi() {
        System.clearProperty(CartoonClient.ENDPOINT_PROPERTY);
        if (server != null) {
            server.close();
        }
    }

    /** A 3:4 photo: a skin-coloured face on a blue background, with no dark pixels. */
    private static Bitmap facePhoto() {
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        // Green never drops below 90 in either colour or in any anti-aliased blend of them, so the
        // photo holds no pixel that the dark count would match.
        canvas.drawColor(Color.rgb(40, 90, 200));
        Paint skin = new Paint(Paint.ANTI_ALIAS_FLAG);
        skin.setColor(Color.rgb(224, 172, 140));
        canvas.drawOval(90, 100, 210, 260, skin);
        return photo;
    }

    /** Waits for the client's callback, which arrives on its worker thread. */
    private static Object cartoonOf(Bitmap photo, CartoonClient.CartoonType type) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> result = new AtomicReference<>();
        // Both callbacks count the latch down. The string "error" marks the failure path so that
        // callers can tell it apart from a bitmap.
        CartoonClient.processBitmapAsync(photo, type, new CartoonClient.CartoonCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                result.set(bitmap);
                done.countDown();
            }

            @Override
            public void onError() {
                result.set("error");
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void aDetectedFaceIsSentSignedAndComesBackAsACartoon() throws Exception {
        startCartoonApi(SECRET_KEY);
        Bitmap photo = facePhoto();

        Task<List<Face>> detection = FaceDetection.getClient(new FaceDetectorOptions.Builder()
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL).build()).process(InputImage.fromBitmap(photo, 0));
        // Idles the main looper between 10 ms sleeps, for up to 200 rounds (about two seconds), so
        // that detection can complete before its result is read.
        for (int i = 0; i < 200 && !detection.isComplete(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, detection.getResult().size());
        for (PointF point : FaceContours.fromFace(detection.getResult().get(0)).getFaceOval()) {
            // Each face-oval point must lie inside the drawn oval's box, 90..210 by 100..260,
            // widened by 10 px on every side.
            assertTrue(point.toString(), point.x >= 80 && point.x <= 220 && point.y >= 90 && point.y <= 270);
        }

        Object result = cartoonOf(photo, CartoonClient.CartoonType.POTRAIT_EFFECT_PIXAR);

        assertTrue(String.valueOf(result), result instanceof Bitmap);
        Bitmap cartoon = (Bitmap) result;
        assertEquals(300, cartoon.getWidth());
        assertEquals(400, cartoon.getHeight());
        // The face's outline comes back inked: the photo has no dark pixels, the cartoon has.
        int dark = 0;
        for (int y = 0; y < cartoon.getHeight(); y++) {
            for (int x = 0; x < cartoon.getWidth(); x++) {
                int c = cartoon.getPixel(x, y);
                // A pixel counts as dark only when red, green and blue are all under 60, and more
                // than 50 such pixels show that an outline was drawn.
                if (Color.red(c) < 60 && Color.green(c) < 60 && Color.blue(c) < 60) {
                    dark++;
                }
            }
        }
        assertTrue("dark pixels: " + dark, dark > 50);
    }

    @Test
    public void aRejectedRequestEndsInOnError() throws Exception {
        // The API does not take the app's signature (it knows another secret key) and answers 401.
        startCartoonApi("ANOTHER_SECRET_KEY");

        // "error" is what cartoonOf stores when onError runs.
        assertEquals("error", cartoonOf(facePhoto(), CartoonClient.CartoonType.JP_CARTOON_HK));
    }
}
