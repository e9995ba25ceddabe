/*
 * Renders CircleImageView to bitmaps with native graphics to check its rounded clipping and its
 * aspect ratio. redView fills a view with solid red and gives it four equal corner radii. drawn
 * lays the view out once and draws it into an ARGB bitmap whose pixels the tests read. The last
 * test hosts the view in an activity instead, so that layout passes run on the main looper.
 */
package com.velritia.collage.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleImageViewTest {

    private static CircleImageView redView(Activity activity, int corner) {
        CircleImageView view = new CircleImageView(activity);
        view.setImageDrawable(new ColorDrawable(Color.RED));
        view.setCorners(corner, corner, corner, corner);
        return view;
    }

    /** One measure and one layout at the given width, as a newly inflated view gets, then a draw. */
    private static Bitmap drawn(CircleImageView view, int width) {
        // The width is exact and the height is unspecified, so the view picks its own height. At
        // width 100 it comes out tall enough for the pixel reads below.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void theCornersAreClippedFromTheFirstLayout() {
        Bitmap bitmap = drawn(redView(Robolectric.buildActivity(Activity.class).setup().get(), 20), 100);

        // A corner radius of 20 leaves pixel (0, 0) outside the rounded edge, while the centre
        // stays red.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0));
        assertEquals(Color.RED, bitmap.getPixel(50, 50));
    }

    @Test
    public void aSquareWithCornersOfHalfItsWidthIsDrawnAsACircle() {
        Bitmap bitmap = drawn(redView(Robolectric.buildActivity(Activity.class).setup().get(), 50), 100);

        // A radius of 50 on a 100 square makes a full circle. (5, 5) and (94, 94) lie about 64 and
        // 62 px from the centre (50, 50), outside the radius of 50.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(5, 5));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(94, 94));
        assertEquals(Color.RED, bitmap.getPixel(50, 50));
    }

    @Test
    public void aNewAspectRatioReshapesALaidOutView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CircleImageView view = redView(activity, 0);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        // Before any ratio is set, a 300-wide wrap-content view comes out 300 tall, a 1:1 shape.
        assertEquals(300, view.getHeight());

        view.setAspectRatio(1.5f);
        ShadowLooper.idleMainLooper();

        // A ratio of 1.5 gives 300 / 1.5 = 200. The value is read after the looper has run the new
        // layout pass.
        assertEquals(200, view.getHeight());
    }
}
