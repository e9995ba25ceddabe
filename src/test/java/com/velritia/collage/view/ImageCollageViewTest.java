/*
 * Builds an ImageCollageView from the first square two-photo template and checks its rendered
 * output, its border layout and saving. collageOf applies the template at SIZE by SIZE, sets the
 * photos and runs one measure and layout, and cells picks out the photo cells. The first test
 * renders at the saved resolution's size, writes a JPEG through PhotoFileUtils and checks that the
 * media refresh goes through the app's FileProvider. The other tests widen the border and save an
 * empty collage.
 */
package com.velritia.collage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import androidx.core.content.FileProvider;

import com.velritia.collage.App;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.settings.ResolutionType;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collage.util.ui.ImageSizeUtils;
import com.velritia.collage.view.compose.ComposeInfoHelper;
import com.velritia.collage.view.compose.framebg.TPhotoCollageComposeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCollageViewTest {
    /**
     * Side length in pixels of both the template and the view's layout. The output image uses
     * ImageSizeUtils' size instead.
     */
    private static final int SIZE = 600;

    private ImageCollageView collageOf(List<Bitmap> photos) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageCollageView view = new ImageCollageView(activity);
        // the first 1:1 template for two photos: side by side
        TPhotoCollageComposeInfo info = ComposeInfoHelper.findComposeInfo(0, 2);
        view.applyComposeInfo(info, SIZE, SIZE);
        view.setImages(photos, false);
        layout(view);
        return view;
    }

    private static void layout(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY);
        // Both measure specs are exact, so the view is laid out at SIZE by SIZE whatever its
        // content.
        view.measure(spec, spec);
        view.layout(0, 0, SIZE, SIZE);
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The cells in photo order (the cell views carry their index as tag). */
    private static List<View> cells(ImageCollageView view) {
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            // Children without an Integer tag are skipped, and cells come back in child order.
            if (view.getChildAt(i).getTag() instanceof Integer) {
                cells.add(view.getChildAt(i));
            }
        }
        return cells;
    }

    @Test
    public void twoPhotosAreDrawnInTheirCellsAndSavedAtTheChosenSize() throws Exception {
        // RESOLUTION_2 fixes the output size, which getDefaultImageSize then returns for the
        // assertions below.
        PreferenceHelper.setPhotoSaveSolution(App.getAppContext(), ResolutionType.RESOLUTION_2);
        List<Bitmap> photos = new ArrayList<>();
        photos.add(solid(400, 300, Color.RED));
        photos.add(solid(300, 400, Color.BLUE));
        ImageCollageView view = collageOf(photos);

        Bitmap output = view.getOutputImage();
        int outSize = ImageSizeUtils.getDefaultImageSize();
        assertEquals(outSize, output.getWidth());
        assertEquals(outSize, output.getHeight());
        // At a quarter and at three quarters of the width, halfway down, the samples fall inside
        // the left and right cells.
        assertEquals(Color.RED, output.getPixel(outSize / 4, outSize / 2));
        assertEquals(Color.BLUE, output.getPixel(outSize * 3 / 4, outSize / 2));
        // the gap around the cells shows the white background
        assertEquals(Color.WHITE, output.getPixel(1, 1));
        assertEquals(Color.WHITE, output.getPixel(outSize / 2, outSize / 2));

        File saved = PhotoFileUtils.saveBitmapToStorage(output);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the bounds are decoded, which is enough to check the saved file's type and that
        // saving kept the full size.
        try (InputStream in = new FileInputStream(saved)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(outSize, bounds.outWidth);
        assertEquals(outSize, bounds.outHeight);

        // the gallery is told through the app's FileProvider (its roots are cached statically, and
        // each test has another data folder)
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Once the cache is cleared, FileProvider rebuilds its roots from this test's folders
        // before refreshMediaStore builds the URI.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        PhotoFileUtils.refreshMediaStore(saved.getAbsolutePath(), App.getAppContext());
        List<ShadowContentResolver.NotifiedUri> notified =
                shadowOf(App.getAppContext().getContentResolver()).getNotifiedUris();
        assertEquals("com.velritia.collagemaker.fileprovider", notified.get(notified.size() - 1).uri.getAuthority());
    }

    @Test
    public void aWiderBorderMovesTheCells() {
        List<Bitmap> photos = new ArrayList<>();
        photos.add(solid(100, 100, Color.RED));
        photos.add(solid(100, 100, Color.BLUE));
        ImageCollageView view = collageOf(photos);
        // The border starts at getEdge's value, and 20 px are added so the new layout must differ
        // from the first one.
        int startEdge = (int) view.getEdge();
        View left = cells(view).get(0);
        int oldRight = left.getRight();

        int edge = startEdge + 20;
        view.setEdgeWidth(edge);
        // The new positions are read only after another explicit measure and layout.
        layout(view);

        left = cells(view).get(0);
        View right = cells(view).get(1);
        assertNotEquals(oldRight, left.getRight());
        // For a starting border e, the left cell begins e + 20 from the left and top edges, the
        // right cell ends e + 20 short of the right and bottom edges, and the gap between the
        // cells is e + 20 as well.
        assertEquals(edge, left.getLeft());
        assertEquals(edge, left.getTop());
        assertEquals(SIZE - edge, right.getRight());
        assertEquals(SIZE - edge, right.getBottom());
        assertEquals("the gap between the cells is the border", edge, right.getLeft() - left.getRight());
    }

    @Test
    public void savingWithoutPhotosGivesNoFile() {
        ImageCollageView view = collageOf(new ArrayList<>());

        Bitmap output = view.getOutputImage();
        // With no photos, getOutputImage returns null, and saveBitmapToStorage still returns a
        // File, but one that does not exist.
        assertNull(output);
        File saved = PhotoFileUtils.saveBitmapToStorage(output);
        // ComposePhotoesActivity.onSaveFinished takes a missing file as a failed save
        assertFalse(saved.exists());
    }
}
