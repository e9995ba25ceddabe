/*
 * Paints a half-transparent black (alpha 128) over the whole view except the rect last given to
 * setClearRect. Each call copies the rect and redraws; onDraw fills the four bands around it.
 */
package com.velritia.collage.ui.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Dims everything around the crop frame (the clear rect) with a translucent black.
 */
public class CropMaskView extends View {

    private final Paint paint = new Paint();
    private final Rect clearRect = new Rect();

    public CropMaskView(Context context) {
        super(context);
        paint.setColor(Color.argb(128, 0, 0, 0));
    }

    public void setClearRect(Rect rect) {
        clearRect.set(rect);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // The top and bottom bands span the full width, and the side bands only span the clear
        // rect's height, so no area is painted twice. Before any setClearRect the rect is
        // (0,0,0,0), so the bottom band alone covers the whole view.
        canvas.drawRect(0, 0, w, clearRect.top, paint);
        canvas.drawRect(0, clearRect.bottom, w, h, paint);
        canvas.drawRect(0, clearRect.top, clearRect.left, clearRect.bottom, paint);
        canvas.drawRect(clearRect.right, clearRect.top, w, clearRect.bottom, paint);
    }
}
