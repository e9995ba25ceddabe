/*
 * Renders a one-photo poster layout through PosterComposeView and checks the composed bitmap pixel
 * by pixel. A 10x10 mask PNG is written to a temporary folder. The layout JSON is parsed with
 * PosterConfigParser, and each mask entry's folderName is pointed at that folder so that the
 * relative mask path resolves there. The view is then sized, given the layout, refreshed, handed
 * one red photo, measured and laid out at 100x100 before getImageResult is read. Pixel checks
 * scale poster coordinates by the result's width over 100, so they hold at whatever size the
 * result comes out.
 */
package com.velritia.collage.ui.poster.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.velritia.collage.App;
import com.velritia.collage.poster.cache.PosterConfigParser;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosterComposeViewTest {

    /**
     * JUnit gives each run a fresh directory for the mask file and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void thePhotoShowsOnlyInsideItsMaskAndTheTextLiesOnTop() throws Exception {
        // mask: left half opaque, right half transparent
        Bitmap mask = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Only x 0 to 5 is painted opaque black; the rest keeps the zero, fully transparent pixels
        // a new ARGB_8888 bitmap starts with.
        new Canvas(mask).drawRect(0, 0, 5, 10, paint(Color.BLACK));
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "mask.png"))) {
            // PNG keeps the alpha channel the mask depends on; a JPEG would turn the transparent
            // half opaque.
            mask.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // All three frames cover the whole 100x100 poster, so the mask's opaque half maps to
        // poster x 0 to 50, while the text box sits at x 10 to 90, y 70 to 90.
        TPhotoComposeInfo info = PosterConfigParser.parseComposeInfo("{\"width\":100,\"height\":100,"
                + "\"backgroundColor\":\"#FFFFFF\","
                + "\"photoMaskInfoArray\":[{\"maskImagePath\":\"mask.png\","
                + "\"backgroundFrame\":{\"left\":0,\"top\":0,\"right\":100,\"bottom\":100},"
                + "\"foregroundFrame\":{\"left\":0,\"top\":0,\"right\":100,\"bottom\":100},"
                + "\"innerFrame\":{\"left\":0,\"top\":0,\"right\":100,\"bottom\":100}}],"
                + "\"decorateInfoArray\":[{\"type\":1,\"text\":\"Hi\",\"textColor\":-1,\"fontSize\":10,"
                + "\"backgroundColor\":\"#0000FF\",\"frame\":{\"left\":10,\"top\":70,\"right\":90,\"bottom\":90}}]}", 9001);
        // the mask image lies in a downloaded-style folder
        for (com.velritia.collage.ui.poster.model.TPhotoMaskInfo m : info.photoMaskInfoArray) {
            // The parsed entries hold only the relative "mask.png", so this must run before the
            // view loads the masks.
            m.folderName = folder.getRoot().getAbsolutePath();
        }

        PosterComposeView view = new PosterComposeView(App.getAppContext());
        view.setCanvasSize(100, 100);
        view.setComposeInfo(info);
        view.refreshContent();
        Bitmap photo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ArrayList<Bitmap> photos = new ArrayList<>();
        photos.add(photo);
        view.setMaskImages(photos);
        // Exact 100x100 measure and layout give the view a real size before getImageResult; an
        // unlaid-out view has zero width and height.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);

        Bitmap result = view.getImageResult();
        // If the result comes out 200 pixels wide, s is 2 and poster point (25,30) is read at
        // pixel (50,60).
        float s = result.getWidth() / 100f;

        // (25,30) lies in the mask's opaque half and above the text box, so the red photo shows;
        // (75,30) is in the transparent half, where the white background shows.
        assertEquals(Color.RED, result.getPixel((int) (25 * s), (int) (30 * s)));
        assertEquals(Color.WHITE, result.getPixel((int) (75 * s), (int) (30 * s)));
        // the text box (blue at 60%) covers the photo at its place
        int onText = result.getPixel((int) (12 * s), (int) (72 * s));
        // (12,72) is just inside the text frame: the photo must not show through, and blue above
        // 100 proves the box's colour reached the result.
        assertNotEquals(Color.RED, onText);
        assertEquals(true, Color.blue(onText) > 100);
    }

    private static Paint paint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        return p;
    }
}
