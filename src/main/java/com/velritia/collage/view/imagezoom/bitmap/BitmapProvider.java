package com.velritia.collage.view.imagezoom.bitmap;

import android.graphics.Bitmap;

/**
 * provides the {@link Bitmap} held by this object.
 */
public interface BitmapProvider {
  
  /**
   * ZoomBitmapDrawable returns its held bitmap itself, not a copy.
   */
  Bitmap getBitmap();
}
