/*
 * Robolectric tests for the crop screen, run in native graphics mode so the cropped bitmaps carry
 * real pixels that getPixel can read. cropWith opens a CropFragment through FragmentNavigator and
 * builds the FragmentHostActivity from the intent the opener started. It then clicks the ratio
 * item tagged with the given label, clicks the complete button and returns the AdjustResult that
 * the fragment's callback received. The tests check the result's aspect ratio and that its centre
 * pixel is still the source's red.
 */
package com.velritia.collage.ui.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import androidx.appcompat.app.AppCompatActivity;

import com.velritia.collage.ui.common.FragmentHostActivity;
import com.velritia.collage.ui.common.FragmentNavigator;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collage.util.ui.ViewUtils;
import com.velritia.collagemaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropFragmentTest {

    private AdjustResult cropWith(String ratioLabel) {
        AppCompatActivity opener = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // A one-element array lets the lambda store the result, since a lambda may only capture
        // effectively final locals.
        AdjustResult[] got = new AdjustResult[1];
        CropFragment fragment = CropFragment.newInstance((sender, result) -> got[0] = result);
        fragment.setBitmap(photo);
        FragmentNavigator.show(opener, fragment);
        // FragmentNavigator.show starts an activity, which Robolectric records but does not
        // launch, so the test builds FragmentHostActivity from that intent and idles the main
        // looper to run the posted setup work.
        AppCompatActivity activity = Robolectric.buildActivity(FragmentHostActivity.class,
                shadowOf(opener).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        CustomCropActionScrollView ratios = activity.findViewById(R.id.crop_scroll_view);
        ViewGroup items = (ViewGroup) ratios.getChildAt(0);
        // Clicks every item whose tag equals the label; if no tag matches, no ratio item is
        // clicked.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (ratioLabel.equals(items.getChildAt(i).getTag())) {
                items.getChildAt(i).performClick();
            }
        }
        // the click debounce is static and on the wall clock: forget an earlier test's click
        try {
            Field last = ViewUtils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // With the debounce reset, this click is accepted, and idling the looper lets the result
        // reach the callback before the null check.
        activity.findViewById(R.id.lsq_completeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the crop reports a result", got[0]);
        return got[0];
    }

    @Test
    public void cropToSquareGivesASquareBitmap() {
        Bitmap out = cropWith("1-1").bitmap;
        assertNotNull(out);
        // Width and height may differ by up to 2 px, and the centre pixel must still be red, so
        // the output is cut from the photo.
        assertEquals(out.getWidth(), out.getHeight(), 2);
        assertEquals(Color.RED, out.getPixel(out.getWidth() / 2, out.getHeight() / 2));
    }

    @Test
    public void cropToNineSixteenGivesThatRatio() {
        Bitmap out = cropWith("9-16").bitmap;
        // 9/16 is 0.5625 and the width/height ratio must be within 0.02 of it, e.g. 112x200 gives
        // 0.56 and passes.
        assertEquals(9 / 16.0, out.getWidth() / (double) out.getHeight(), 0.02);
    }
}
