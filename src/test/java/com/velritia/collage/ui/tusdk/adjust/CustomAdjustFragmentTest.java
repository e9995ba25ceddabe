/*
 * Opens CustomAdjustFragment on a gray 120x80 photo and checks that its single slider remembers a
 * separate value for each adjustment button. FragmentNavigator.show starts a FragmentHostActivity
 * from an opener activity. The test builds that activity from the captured intent and idles the
 * main looper so the fragment's views exist before lookup. Buttons are found by tag among the
 * children of ly_action_wrapview and clicked through click, which first clears the click debounce.
 */
package com.velritia.collage.ui.tusdk.adjust;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.lang.reflect.Field;

import androidx.appcompat.app.AppCompatActivity;

import com.velritia.collage.ui.common.FragmentHostActivity;
import com.velritia.collage.ui.common.FragmentNavigator;
import com.velritia.collage.util.ui.ViewUtils;
import com.velritia.collagemaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomAdjustFragmentTest {

    private static void click(ViewGroup buttons, String key) {
        // the click debounce is static and on the wall clock: forget the previous click
        try {
            // The private static lastClickTime is set to 0 by reflection so each click counts
            // however soon it follows the last; if the field is renamed, this becomes an
            // AssertionError.
            Field last = ViewUtils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Only direct children are scanned; the first one whose tag equals the key is clicked, and
        // no match fails the test.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (key.equals(button.getTag())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + key);
    }

    @Test
    public void eachAdjustmentKeepsItsOwnSliderValue() {
        AppCompatActivity opener = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // GPUImage refuses to start on a device without OpenGL ES 2.
        ConfigurationInfo glEs2 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits and the minor in its lower
        // 16, so 0x20000 reads as 2.0.
        glEs2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) opener.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(glEs2);

        Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        // The result callback does nothing, since the test reads only the slider.
        CustomAdjustFragment fragment = CustomAdjustFragment.newInstance((sender, result) -> { });
        fragment.setBitmap(photo);
        FragmentNavigator.show(opener, fragment);
        AppCompatActivity activity = Robolectric.buildActivity(FragmentHostActivity.class,
                shadowOf(opener).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup buttons = activity.findViewById(R.id.ly_action_wrapview);
        SeekBar slider = activity.findViewById(R.id.scn_opacity_seekbar);
        // Eleven adjustment buttons, and the slider sits at 50 before any is chosen.
        assertEquals(11, buttons.getChildCount());
        assertEquals(50, slider.getProgress());

        // one-sided adjustments start at 0, two-sided ones at the neutral middle
        click(buttons, "adjust_fade");
        assertEquals(0, slider.getProgress());
        click(buttons, "adjust_contrast");
        assertEquals(50, slider.getProgress());
        // Contrast is set to 80; brightness then shows its own 50, and contrast shows 80 again, so
        // values are kept per adjustment, not shared.
        slider.setProgress(80);
        click(buttons, "adjust_brightness");
        assertEquals(50, slider.getProgress());
        click(buttons, "adjust_contrast");
        assertEquals(80, slider.getProgress());
    }
}
