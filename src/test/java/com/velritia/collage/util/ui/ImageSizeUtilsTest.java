/*
 * Checks how ImageSizeUtils picks an output side length from the saved resolution setting and the
 * device memory class. startAppWithMemoryClass sets the shadow activity manager's memory class and
 * reruns App.onCreate. Each test then switches the setting through PreferenceHelper and reads the
 * size back.
 */
package com.velritia.collage.util.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.velritia.collage.App;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.settings.ResolutionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageSizeUtilsTest {

    /** Restarts the App with the given memory class, as a device of that kind would start it. */
    private static App startAppWithMemoryClass(int memoryClass) {
        App app = (App) RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryClass(memoryClass);
        // Runs onCreate a second time on the same application object after the memory class has
        // changed, so whatever it derives from that class reflects the new value.
        app.onCreate();
        return app;
    }

    @Test
    public void savedPicturesGetTheSizeOfTheSavedResolutionOnAHighMemoryPhone() {
        App app = startAppWithMemoryClass(512);

        // With no resolution saved, the size equals the RESOLUTION_1 size, so that setting acts as
        // the default.
        assertEquals("regular until a resolution is chosen", 1660, ImageSizeUtils.getDefaultImageSize());
        PreferenceHelper.setPhotoSaveSolution(app, ResolutionType.RESOLUTION_0);
        assertEquals(1280, ImageSizeUtils.getDefaultImageSize());
        PreferenceHelper.setPhotoSaveSolution(app, ResolutionType.RESOLUTION_1);
        assertEquals(1660, ImageSizeUtils.getDefaultImageSize());
        PreferenceHelper.setPhotoSaveSolution(app, ResolutionType.RESOLUTION_2);
        assertEquals(2048, ImageSizeUtils.getDefaultImageSize());
    }

    @Test
    public void lowMemoryDevicesUseTheSmallerSizes() {
        App app = startAppWithMemoryClass(64);

        PreferenceHelper.setPhotoSaveSolution(app, ResolutionType.RESOLUTION_0);
        assertEquals(720, ImageSizeUtils.getDefaultImageSize());
        PreferenceHelper.setPhotoSaveSolution(app, ResolutionType.RESOLUTION_1);
        assertEquals(960, ImageSizeUtils.getDefaultImageSize());
        PreferenceHelper.setPhotoSaveSolution(app, ResolutionType.RESOLUTION_2);
        assertEquals(1280, ImageSizeUtils.getDefaultImageSize());
        // Nine photos in one collage are loaded much smaller than one.
        assertEquals(400, ImageSizeUtils.getMaxSizeForImageCount(9));
    }
}
