package com.velritia.collage.ui.smudge;

import android.graphics.Bitmap;

/**
 * Callbacks of MosaicGLSurfaceView to the mosaic and smudge tools.
 */
public interface SmudgeListener {
    /** The painted result, after exportResult(). */
    void onBitmapUpdated(Bitmap bitmap);

    /** Called after each stroke, undo or redo. */
    void onUndoRedoChanged(boolean canUndo, boolean canRedo);
}
