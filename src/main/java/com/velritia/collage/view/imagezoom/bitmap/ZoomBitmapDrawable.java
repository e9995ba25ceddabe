/*
 * Wraps one Bitmap as a Drawable that draws it unscaled at the canvas origin through a dithering,
 * filtering paint. The bitmap's pixel size is reported as both intrinsic and minimum size, and
 * alpha, color filter and anti-aliasing all go through the same paint.
 */
package com.velritia.collage.view.imagezoom.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

/**
 * simple implementation of {@link Drawable}
 * hold a {@link Bitmap} to draw.
 */
public class ZoomBitmapDrawable extends Drawable implements BitmapProvider {

  protected Bitmap bitmap;

  protected Paint paint;

  /**
   * Decodes the whole stream into one bitmap; res is not used. BitmapFactory yields null when
   * decoding fails.
   */
  public ZoomBitmapDrawable(final Resources res, final InputStream is) {
    this(BitmapFactory.decodeStream(is));
  }

  public ZoomBitmapDrawable(final Bitmap bitmap) {
    this.bitmap = bitmap;
    paint = new Paint();
    paint.setDither(true);
    paint.setFilterBitmap(true);
  }
  
  @Override
  public Bitmap getBitmap() {
    return bitmap;
  }

  public void setAntiAlias(final boolean aa) {
    paint.setAntiAlias(aa);
    invalidateSelf();
  }

  @Override
  public void draw(final Canvas canvas) {
    // Draws at (0,0) and ignores getBounds, so placement and scaling come from the canvas
    // transform.
    canvas.drawBitmap(bitmap, 0, 0, paint);
  }

  @Override
  public int getIntrinsicHeight() {
    return bitmap.getHeight();
  }

  @Override
  public int getIntrinsicWidth() {
    return bitmap.getWidth();
  }

  @Override
  public int getMinimumHeight() {
    return bitmap.getHeight();
  }

  @Override
  public int getMinimumWidth() {
    return bitmap.getWidth();
  }

  @Override
  public int getOpacity() {
    // Reports translucent whatever the bitmap's content.
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setAlpha(final int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(final ColorFilter cf) {
    paint.setColorFilter(cf);
  }
}
