package com.velritia.collage.ui.adjust;

import android.graphics.Bitmap;

/**
 * Receives the picture exported by an AdjustGLSurfaceView (exportBitmap()), called on a worker
 * thread.
 */
public interface AdjustOperateDelegate {

    void onBitmapProcessed(Bitmap bitmap);
}
