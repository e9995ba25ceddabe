package com.velritia.collage.ui.poster.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.velritia.collage.view.imagezoom.bitmap.BitmapProvider;

/**
 * A zoomable, pannable photo (ImageViewTouch) clipped by a mask bitmap stretched over the view:
 * only where the mask is opaque the photo shows. Used for the photo slots of posters and the
 * PIP frame; drawMaskedImage / drawMask paint the same clipped photo into an export canvas.
 */
public class MaskImageView extends ImageViewTouch {

    private Bitmap mask;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MaskImageView(Context context) {
        super(context);
        setup();
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setColor(Color.parseColor("#FF4081"));
        selectPaint.setStrokeWidth(4f);
    }

    /** A null mask shows the whole photo. */
    public void setMask(Bitmap mask) {
        this.mask = mask;
        invalidate();
    }

    /** Redraws with the current mask after its bitmap or the view size changed. */
    public void reloadMask() {
        requestLayout();
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawMaskedImage(canvas);
        if (isSelected()) {
            canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, selectPaint);
        }
    }

    /**
     * The photo as shown, clipped by the mask, in this view's coordinates (origin at its top
     * left): the poster export translates the canvas to the slot first.
     */
    public void drawMaskedImage(Canvas canvas) {
        Drawable d = getDrawable();
        if (d == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        int layer = canvas.saveLayer(new RectF(0, 0, getWidth(), getHeight()), null);
        canvas.save();
        canvas.concat(getImageViewMatrix());
        Bitmap bitmap = d instanceof BitmapProvider
                ? ((BitmapProvider) d).getBitmap() : null;
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, imagePaint);
        } else {
            d.draw(canvas);
        }
        canvas.restore();
        if (mask != null && !mask.isRecycled()) {
            canvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), maskPaint);
        }
        canvas.restoreToCount(layer);
    }

    /** The PIP export: same as drawMaskedImage. */
    public void drawMask(Canvas canvas) {
        drawMaskedImage(canvas);
    }
}
