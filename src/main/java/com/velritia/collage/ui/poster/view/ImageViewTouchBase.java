package com.velritia.collage.ui.poster.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velritia.collage.view.imagezoom.bitmap.ZoomBitmapDrawable;
import com.velritia.collage.view.imagezoom.easing.CubicEasing;
import com.velritia.collage.view.imagezoom.easing.Easing;

/**
 * ImageView that shows its bitmap through a matrix: a base matrix that makes the bitmap cover the
 * view (centre crop), times the user's zoom and pan (suppMatrix). ImageViewTouch adds the
 * gestures; this class does the zoom, pan and their eased animations.
 */
public class ImageViewTouchBase extends ImageView {

    protected static final float DEFAULT_MAX_ZOOM = 3f;

    /** Whether touches drive the image at all; ImageViewTouch ignores touches while false. */
    protected boolean collageIds = true;

    protected Matrix baseMatrix = new Matrix();
    protected Matrix suppMatrix = new Matrix();
    protected final Matrix displayMatrix = new Matrix();
    protected final float[] matrixValues = new float[9];
    protected float maxZoom = DEFAULT_MAX_ZOOM;
    protected Easing easing = new CubicEasing();
    protected Handler handler = new Handler(Looper.getMainLooper());

    private int thisWidth = -1;
    private int thisHeight = -1;

    public ImageViewTouchBase(Context context) {
        super(context);
        init();
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        setImageBitmapWithReset(bm, true);
    }

    /**
     * reset true starts from the fitted image again; false keeps the user's zoom and pan.
     */
    public void setImageBitmapWithReset(Bitmap bm, boolean reset) {
        applyImageDrawable(bm != null ? new ZoomBitmapDrawable(bm) : null, reset, null, DEFAULT_MAX_ZOOM);
    }

    /**
     * Sets the drawable, fits it to the view and, when initMatrix is set, starts the user matrix
     * from initialMatrix (identity when null). maxZoomValue below 1 keeps the default of 3.
     */
    protected void applyImageDrawable(Drawable drawable, boolean initMatrix, Matrix initialMatrix, float maxZoomValue) {
        super.setImageDrawable(drawable);
        maxZoom = maxZoomValue >= 1 ? maxZoomValue : DEFAULT_MAX_ZOOM;
        if (initMatrix) {
            suppMatrix.reset();
            if (initialMatrix != null) {
                suppMatrix.set(initialMatrix);
            }
        }
        updateBaseMatrix();
        onDrawableChanged(drawable);
    }

    protected void onDrawableChanged(Drawable drawable) {
    }

    protected void onZoom(float scale) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (right - left != thisWidth || bottom - top != thisHeight) {
            thisWidth = right - left;
            thisHeight = bottom - top;
            updateBaseMatrix();
        }
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable d = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            float s = Math.max(vw / dw, vh / dh);
            baseMatrix.postScale(s, s);
            baseMatrix.postTranslate((vw - dw * s) / 2f, (vh - dh * s) / 2f);
        }
        setImageMatrix(getImageViewMatrix());
    }

    public Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    /** The user's zoom (1 = fitted). */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    /** Where the bitmap lies in the view; null without a drawable. */
    public RectF getBitmapRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageViewMatrix().mapRect(rect);
        return rect;
    }

    /** Zooms at once to scale (clamped to the max zoom) around centerX, centerY. */
    protected void applyZoom(float scale, float centerX, float centerY) {
        if (scale > maxZoom) {
            scale = maxZoom;
        }
        float delta = scale / getScale();
        suppMatrix.postScale(delta, delta, centerX, centerY);
        onZoom(getScale());
        keepCovered();
        setImageMatrix(getImageViewMatrix());
    }

    protected void animateZoom(final float scale, final float centerX, final float centerY, final float durationMs) {
        final long startTime = System.currentTimeMillis();
        final float oldScale = getScale();
        final float deltaScale = scale - oldScale;
        handler.post(new Runnable() {
            @Override
            public void run() {
                float now = Math.min(durationMs, System.currentTimeMillis() - startTime);
                float target = (float) easing.easeOut(now, oldScale, deltaScale, durationMs);
                applyZoom(target, centerX, centerY);
                if (now < durationMs) {
                    handler.post(this);
                }
            }
        });
    }

    protected void panBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        keepCovered();
        setImageMatrix(getImageViewMatrix());
    }

    protected void animatePanBy(final float dx, final float dy, final float durationMs) {
        final long startTime = System.currentTimeMillis();
        final float[] done = new float[2];
        handler.post(new Runnable() {
            @Override
            public void run() {
                float now = Math.min(durationMs, System.currentTimeMillis() - startTime);
                float x = (float) easing.easeOut(now, 0, dx, durationMs);
                float y = (float) easing.easeOut(now, 0, dy, durationMs);
                panBy(x - done[0], y - done[1]);
                done[0] = x;
                done[1] = y;
                if (now < durationMs) {
                    handler.post(this);
                }
            }
        });
    }

    /**
     * Pulls the image back so it never leaves a gap in the view while it is at least as large as
     * the view; a smaller image is centred.
     */
    private void keepCovered() {
        RectF r = getBitmapRect();
        if (r == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float dx = 0;
        float dy = 0;
        if (r.width() <= getWidth()) {
            dx = (getWidth() - r.width()) / 2f - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < getWidth()) {
            dx = getWidth() - r.right;
        }
        if (r.height() <= getHeight()) {
            dy = (getHeight() - r.height()) / 2f - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < getHeight()) {
            dy = getHeight() - r.bottom;
        }
        suppMatrix.postTranslate(dx, dy);
    }
}
