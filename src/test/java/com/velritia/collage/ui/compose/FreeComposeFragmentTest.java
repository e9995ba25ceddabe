/*
 * Robolectric tests for the free-form collage screen. Each one hosts a FreeComposeFragment, built
 * from solid-colour bitmaps, in a throwaway FragmentActivity. It finds the photo views inside the
 * ComposeFreeView by their Integer tag, which is the photo's index, and drives them either with
 * synthetic touch events or with the fragment's own methods. The first test drags a photo, then
 * checks that replacing its bitmap keeps the new centre, angle and scale. The second deletes a
 * photo through its top-left handle and checks that the others stay put and that a fresh collage
 * still shows all three. The show, photo and photos helpers serve the second test, while the first
 * inlines the same steps.
 */
package com.velritia.collage.ui.compose;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velritia.collage.view.ComposeFreeView;
import com.velritia.collage.view.FreeStyleImageView;
import com.velritia.collagemaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FreeComposeFragmentTest {

    /**
     * Builds a 200x150 ARGB bitmap filled with one colour; all photos have the same size, and only
     * the colour tells them apart.
     */
    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Down time and event time are both now and meta state is 0; dispatchTouchEvent runs the
     * view's own touch handling, and the event goes back to the pool with recycle once dispatched.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aMovedPhotoKeepsItsPlaceWhenItsImageIsReplaced() {
        List<Bitmap> photos = new ArrayList<>();
        photos.add(solid(Color.RED));
        photos.add(solid(Color.BLUE));
        FreeComposeFragment fragment = FreeComposeFragment.newInstance(photos, 600, 600);
        // setup() drives the activity to resumed and commitNow attaches the fragment
        // synchronously, so getView() is non-null on the next lines.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();

        ComposeFreeView freeView = fragment.getView().findViewById(R.id.view_free_compose);
        FreeStyleImageView first = null;
        // Matches the boxed tag Integer 0 with equals, so untagged children are skipped; if none
        // matches, first stays null and the next lines throw a NullPointerException.
        for (int i = 0; i < freeView.getChildCount(); i++) {
            if (Integer.valueOf(0).equals(freeView.getChildAt(i).getTag())) {
                first = (FreeStyleImageView) freeView.getChildAt(i);
            }
        }
        // The centre is copied into a new PointF before the drag, and angle and scale are read
        // now, so the later asserts compare against the values from before any change.
        PointF start = new PointF(first.getCenterPoint().x, first.getCenterPoint().y);
        float angle = first.getLastAngle();
        float scale = first.getLastScale();

        // Down on the centre, a move by (+40, +30) and up at that same spot form one drag; photo 0
        // must end up selected with its centre shifted by exactly that, within 0.5 px, e.g. (300,
        // 300) to (340, 330).
        touch(freeView, MotionEvent.ACTION_DOWN, start.x, start.y);
        touch(freeView, MotionEvent.ACTION_MOVE, start.x + 40, start.y + 30);
        touch(freeView, MotionEvent.ACTION_UP, start.x + 40, start.y + 30);

        assertEquals(0, fragment.getSelectIndex());
        assertEquals(start.x + 40, first.getCenterPoint().x, 0.5f);
        assertEquals(start.y + 30, first.getCenterPoint().y, 0.5f);

        // a filtered copy of the photo comes back: it takes the moved photo's place unchanged
        fragment.replaceFreeBitmap(solid(Color.GREEN), 0);
        // first is the view found before replaceFreeBitmap, so these asserts read the same object
        // and require it to keep its place, angle within 0.01 and scale within 0.01.
        assertEquals(start.x + 40, first.getCenterPoint().x, 0.5f);
        assertEquals(start.y + 30, first.getCenterPoint().y, 0.5f);
        assertEquals(angle, first.getLastAngle(), 0.01f);
        assertEquals(scale, first.getLastScale(), 0.01f);
    }

    @Test
    public void aDeletedPhotoLeavesTheOthersInPlaceAndTheNextCollageWhole() {
        FreeComposeFragment fragment = show(solid(Color.RED), solid(Color.BLUE), solid(Color.GREEN));
        ComposeFreeView freeView = fragment.getView().findViewById(R.id.view_free_compose);
        FreeStyleImageView second = photo(freeView, 1);
        FreeStyleImageView third = photo(freeView, 2);
        // Centres of the second and third photos are copied before anything is deleted.
        PointF secondPlace = new PointF(second.getCenterPoint().x, second.getCenterPoint().y);
        PointF thirdPlace = new PointF(third.getCenterPoint().x, third.getCenterPoint().y);

        // the first photo is selected and its delete handle (top-left corner) tapped
        fragment.selectByIndex(0);
        // getLTpt gives the delete handle's point; a down and up there with no move is a tap,
        // after which the container holds two FreeStyleImageView children.
        Point delete = photo(freeView, 0).getLTpt();
        touch(freeView, MotionEvent.ACTION_DOWN, delete.x, delete.y);
        touch(freeView, MotionEvent.ACTION_UP, delete.x, delete.y);
        assertEquals(2, photos(freeView));

        // the screen lays the photos out again, as on a ratio change
        fragment.deleteSelected();
        // second and third are the views found before the deletion, and their centres must match
        // the saved ones within 0.5 px.
        assertEquals(secondPlace.x, second.getCenterPoint().x, 0.5f);
        assertEquals(secondPlace.y, second.getCenterPoint().y, 0.5f);
        assertEquals(thirdPlace.x, third.getCenterPoint().x, 0.5f);
        assertEquals(thirdPlace.y, third.getCenterPoint().y, 0.5f);

        // a new free collage of three photos still shows all three
        ComposeFreeView next = show(solid(Color.RED), solid(Color.BLUE), solid(Color.GREEN))
                .getView().findViewById(R.id.view_free_compose);
        // A new fragment in a new activity must show all three photos.
        assertEquals(3, photos(next));
    }

    /**
     * Attaches a fragment built from the bitmaps to a new activity; the bitmaps go into an
     * ArrayList, a resizable list of its own, rather than the fixed-size view Arrays.asList
     * returns.
     */
    private static FreeComposeFragment show(Bitmap... bitmaps) {
        List<Bitmap> photos = new ArrayList<>(Arrays.asList(bitmaps));
        FreeComposeFragment fragment = FreeComposeFragment.newInstance(photos, 600, 600);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * Returns the first child whose tag equals the boxed index, or null when no child matches.
     */
    private static FreeStyleImageView photo(ComposeFreeView freeView, int index) {
        for (int i = 0; i < freeView.getChildCount(); i++) {
            if (Integer.valueOf(index).equals(freeView.getChildAt(i).getTag())) {
                return (FreeStyleImageView) freeView.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Counts only FreeStyleImageView children, whatever their tag; other child views in the
     * container are ignored.
     */
    private static int photos(ComposeFreeView freeView) {
        int count = 0;
        for (int i = 0; i < freeView.getChildCount(); i++) {
            count += freeView.getChildAt(i) instanceof FreeStyleImageView ? 1 : 0;
        }
        return count;
    }
}
