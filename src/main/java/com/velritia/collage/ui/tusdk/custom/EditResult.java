package com.velritia.collage.ui.tusdk.custom;

import android.graphics.Bitmap;

import java.io.File;

/**
 * What a tool of the BaseEditPhotoFragment editor stack made: the edited bitmap, and the file it
 * was saved to once BaseEditPhotoFragment.saveResult has written it (null before, or when the
 * write failed).
 */
public class EditResult {
    public Bitmap bitmap;
    public File file;
}
