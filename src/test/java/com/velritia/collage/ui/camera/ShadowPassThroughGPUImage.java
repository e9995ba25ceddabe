package com.velritia.collage.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Off-screen renderer for the tests: the host JVM has no OpenGL, so a bitmap passes through the
 * filter unchanged (a copy, as GPUImage returns a new bitmap).
 */
@Implements(value = GPUImage.class, isInAndroidSdk = false)
public class ShadowPassThroughGPUImage {

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setFilter(GPUImageFilter filter) {
    }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
