/*
 * Holds the output of an adjustment: an image file, a bitmap, or both.
 */
package com.velritia.collage.ui.tusdk.adjust;

import android.graphics.Bitmap;

import java.io.File;

public class AdjustResult {
    public File file;
    public Bitmap bitmap;
}
