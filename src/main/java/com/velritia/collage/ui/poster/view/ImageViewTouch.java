/*
 * An image view that adds pinch zoom, drag panning, fling, double-tap zoom cycling, long press and
 * single-tap callbacks on top of ImageViewTouchBase. onTouchEvent first checks collageIds and
 * tracks down and move positions for its own tap detection. It then feeds the scale detector, and
 * passes events to the gesture detector only while no pinch is in progress. Last, it forwards each
 * event to an optional moving listener. currentScale mirrors the zoom level so that pinch factors
 * can be multiplied onto it, and zoomDirection together with zoomStep drive the double-tap cycle.
 * The detectors are created in init, so touch handling depends on init having run.
 */
package com.velritia.collage.ui.poster.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.view.ImagesMovingView;
import com.velritia.collage.view.imagezoom.bitmap.ZoomBitmapDrawable;

public class ImageViewTouch extends ImageViewTouchBase {

    /**
     * Lower bound for every zoom clamp in this class; the upper bound is getMaxZoom().
     */
    static final float MIN_SCALE = 0.1F;
    private static final String TAG = "ImageViewTouch";
    protected ScaleGestureDetector scaleDetector;
    protected GestureDetector gestureDetector;
    protected int touchSlop;
    protected float currentScale;
    protected int zoomDirection; // 1 = in, -1 = out;
    protected float zoomStep;
    protected boolean doubleTapEnabled = true;
    protected boolean scaleEnabled = true;
    protected boolean scrollEnabled = true;
    private float touchDownX;
    private float touchDownY;
    private boolean hasMoved = false;
    protected GestureDetector.OnGestureListener gestureListener;
    protected ScaleGestureDetector.OnScaleGestureListener scaleListener;
    private SingleTapListener singleTapListener;
    private DoubleTapListener doubleTapListener;
    private LongPressListener longPressListener;
    private ImagesMovingView.MovingListener movingListener;

    public ImageViewTouch(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTouch(final Context context) {
        super(context);
    }

    /**
     * Redraws the current bitmap with the view's image matrix, scaled by the ratio of the output
     * width to the view width. For example, a 540 px wide view with w = 1080 gives scale 2, so the
     * visible layout is reproduced at double resolution. The drawable must be a
     * ZoomBitmapDrawable, or the cast fails.
     */
    public Bitmap renderBitmap(int w, int h) {
        Bitmap result = null;
        ZoomBitmapDrawable drawable = (ZoomBitmapDrawable) getDrawable();
        Bitmap bitmap = drawable.getBitmap();
        float scale = (float) w / (float) getWidth();
        result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Matrix m = getImageMatrix();
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        m.postScale(scale, scale);
        canvas.drawBitmap(bitmap, m, paint);
        return result;
    }

    /**
     * Cycles the double-tap zoom. It steps up by zoomStep while two more steps would still fit
     * under maxZoom, then jumps to maxZoom and flips the direction, then returns to 1. With
     * maxZoom 3 and zoomStep 1: from 1, 1+2 <= 3 gives 2; from 2, 4 > 3 gives 3; the next call
     * gives 1.
     */
    protected float getNextZoomScale(float currentScale, float maxZoom) {
        // 放大
        if (zoomDirection == 1) {
            if ((currentScale + (zoomStep * 2)) <= maxZoom) {
                return currentScale + zoomStep;
            } else {
                zoomDirection = -1;
                return maxZoom;
            }
        } else {
            zoomDirection = 1;
            return 1;
        }
    }

    /**
     * currentScale is clamped to the range from MIN_SCALE to max zoom, while the animation itself
     * is given itemScale as passed in.
     */
    public void zoomTo(float itemScale, float centerX, float centerY) {
        currentScale = Math.min(getMaxZoom(), Math.max(itemScale, MIN_SCALE));
        animateZoom(itemScale, centerX, centerY, 5);
        invalidate();
    }

    @Override
    protected void applyImageDrawable(Drawable bitmap,
                     boolean init_matrix, Matrix initial_matrix, float defaultScale) {
        super.applyImageDrawable(bitmap, init_matrix, initial_matrix, defaultScale);
        // Recomputed for each new drawable, so the double-tap cycle is based on that drawable's
        // max zoom.
        zoomStep = getMaxZoom() / 3;
    }

    public boolean getDoubleTapEnabled() {
        return doubleTapEnabled;
    }

    protected GestureDetector.OnGestureListener getGestureListener() {
        return new GestureListener();
    }

    protected ScaleGestureDetector.OnScaleGestureListener getScaleListener() {
        return new ScaleListener();
    }

    @Override
    protected void init() {
        super.init();

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        gestureListener = getGestureListener();
        scaleListener = getScaleListener();
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        gestureDetector = new GestureDetector(getContext(), gestureListener, null, true);
        currentScale = 1.0f;
        zoomDirection = 1;
    }

    @Override
    protected void onDrawableChanged(Drawable updatedBitmap) {
        super.onDrawableChanged(updatedBitmap);
        float[] values = new float[9];
        // Reads the horizontal scale out of the display matrix, so the next pinch multiplies from
        // the zoom actually shown.
        displayMatrix.getValues(values);
        currentScale = values[Matrix.MSCALE_X];
    }

    @Override
    protected void onZoom(float deltaScale) {
        super.onZoom(deltaScale);

        // While a pinch runs, ScaleListener owns currentScale; other zoom paths write the new
        // scale here.
        if (!scaleDetector.isInProgress()) {
            currentScale = deltaScale;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here leaves the event unconsumed, and no detector or listener sees it.
        if (!collageIds) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                // A move counts once either axis drifts more than 10 px from the down point;
                // hasMoved then suppresses the single-tap callback on release.
                if (Math.abs(event.getX() - touchDownX) > 10 || Math.abs(event.getY() - touchDownY) > 10) {
                    hasMoved = true;
                }

                DebugLog2.logMessage("MaskView onTouchEvent Move");
                break;
            }

            case MotionEvent.ACTION_UP:
                DebugLog2.logMessage("MaskView onTouchEvent UP");
                // This tap check is separate from the GestureDetector. It fires on every release
                // without drift, including each tap of a double tap and the release after a long
                // press.
                if (!hasMoved) {
                    if (singleTapListener != null) {
                        singleTapListener.onSingleTap();
                    }
                }
                hasMoved = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                hasMoved = false;
                break;
        }
        scaleDetector.onTouchEvent(event);

        // Scroll, fling, long-press and double-tap handling is skipped while a pinch is active, so
        // panning does not fight the zoom.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }

        if (movingListener != null) {
            movingListener.onMovingTouch(event, ImageViewTouch.this);
        }

        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
        this.doubleTapListener = doubleTapListener;
    }

    public void setDoubleTapToZoomEnabled(boolean b) {
        doubleTapEnabled = b;
    }

    public void setLongPressListener(LongPressListener longPressListener) {
        this.longPressListener = longPressListener;
    }

    public void setMovingListener(ImagesMovingView.MovingListener delegate) {
        movingListener = delegate;
    }

    public void setScaleEnabled(boolean value) {
        scaleEnabled = value;
    }

    public void setScrollEnabled(boolean value) {
        scrollEnabled = value;
    }

    public void setSingleTapListener(SingleTapListener singleTapListener) {
        this.singleTapListener = singleTapListener;
    }

    public interface SingleTapListener {
        void onSingleTap();
    }

    public interface DoubleTapListener {
        void onDoubleTap();
    }

    public interface LongPressListener {
        void onLongPress2();
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!collageIds) {
                return super.onDoubleTap(e);
            }

            // When double-tap zoom is disabled, only the doubleTapListener callback below still
            // runs.
            if (doubleTapEnabled) {
                float scale = getScale();
                float targetScale = scale;

                targetScale = ImageViewTouch.this.getNextZoomScale(scale, ImageViewTouch.this.getMaxZoom());
                targetScale = Math.min(ImageViewTouch.this.getMaxZoom(), Math.max(targetScale, ImageViewTouch.MIN_SCALE));
                currentScale = targetScale;

                // A tap inside the displayed bitmap animates the zoom around the tap point; a tap
                // outside zooms at once around the bitmap centre. With no bitmap rect, no zoom is
                // applied, but currentScale has already been updated.
                if (getBitmapRect() != null) {
                    if (e.getX() >= getBitmapRect().left && e.getX() <= getBitmapRect().right && e.getY() >= getBitmapRect().top && e.getY() <= getBitmapRect().bottom) {
                        ImageViewTouch.this.animateZoom(targetScale, e.getX(), e.getY(), 200);
                    } else {
                        ImageViewTouch.this.applyZoom(targetScale, getBitmapRect().centerX(), getBitmapRect().centerY());
                    }
                }
                invalidate();
            }

            if (doubleTapListener != null) {
                doubleTapListener.onDoubleTap();
            }
            return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (!collageIds) {
                return;
            }

            // Only acts when the view is long-clickable and not pinching; it notifies the listener
            // before performing the standard long click.
            if (isLongClickable()) {
                if (!scaleDetector.isInProgress()) {
                    if (longPressListener != null) {
                        longPressListener.onLongPress2();
                    }

                    setPressed(true);
                    performLongClick();
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!collageIds) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            if (!scrollEnabled) {
                return false;
            }

            if (e1 == null || e2 == null) {
                return false;
            }
            // Multi-finger events are left to the scale detector and never pan.
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                return false;
            }
            if (scaleDetector.isInProgress()) {
                return false;
            }

            // The framework's scroll distance is the previous position minus the current one, so
            // it is negated to move the image with the finger.
            ImageViewTouch.this.panBy(-distanceX, -distanceY);
            invalidate();

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!collageIds) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            if (!scrollEnabled) {
                return false;
            }

            if (e1 == null || e2 == null) {
                return false;
            }
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                return false;
            }
            if (scaleDetector.isInProgress()) {
                return false;
            }

            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();

            // A fling faster than 800 on either axis adds a further pan of half the total drag
            // from the down event. For example, a 200 px drag to the right adds 100 px, animated
            // with duration 300.
            if (Math.abs(velocityX) > 800 || Math.abs(velocityY) > 800) {
                ImageViewTouch.this.animatePanBy(diffX / 2, diffY / 2, 300);
                invalidate();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!collageIds) {
                return super.onScale(detector);
            }

            // getScaleFactor is relative to the last handled scale event, so multiplying it by
            // currentScale gives the absolute target. For example, currentScale 1.5 with factor
            // 1.1 gives 1.65, which is then clamped to the range from MIN_SCALE to max zoom.
            float span = detector.getScaleFactor() * ImageViewTouch.this.currentScale;
            if (scaleEnabled) {
                float targetScale = Math.min(ImageViewTouch.this.getMaxZoom(),
                        Math.max(span, ImageViewTouch.MIN_SCALE));

                if (getBitmapRect() != null) {
                    // The zoom pivots on the pinch focus when it lies over the bitmap; otherwise
                    // it pivots on the bitmap centre.
                    if (detector.getFocusX() >= getBitmapRect().left && detector.getFocusX() <= getBitmapRect().right && detector.getFocusY() >= getBitmapRect().top && detector.getFocusY() <= getBitmapRect().bottom) {
                        ImageViewTouch.this.applyZoom(targetScale, detector.getFocusX(), detector.getFocusY());
                    } else {
                        ImageViewTouch.this.applyZoom(targetScale, getBitmapRect().centerX(), getBitmapRect().centerY());
                    }
                }

                currentScale = Math.min(ImageViewTouch.this.getMaxZoom(),
                        Math.max(targetScale, ImageViewTouch.MIN_SCALE));
                // After a pinch, the next double tap always starts by zooming in.
                zoomDirection = 1;
                invalidate();
                // Returning true lets the detector reset its factor baseline. The false branch
                // below makes it keep accumulating the factor from the last accepted event.
                return true;
            }
            return false;
        }
    }
}
