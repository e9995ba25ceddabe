package com.velritia.collage.ui.crop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Overlay of the crop tool: draws the crop frame (FloatDrawable) over the photo and lets the user
 * move it, or drag a corner to resize it. The frame always stays inside the content rect (the
 * photo's area in this view); with a fixed ratio (width over height) it keeps that ratio.
 */
public class CropImageView extends View {

    private static final int MODE_NONE = 0;
    private static final int MODE_MOVE = 1;
    private static final int MODE_CORNER = 2;

    private final FloatDrawable floatDrawable;
    private final RectF contentRect = new RectF();
    private final RectF frame = new RectF();
    /** 0 or less: free frame. */
    private float ratio = 0;

    private int touchMode = MODE_NONE;
    private int corner = -1; // 0 lt, 1 rt, 2 lb, 3 rb
    private float lastX, lastY;

    public CropImageView(Context context) {
        super(context);
        floatDrawable = new FloatDrawable(context);
    }

    /**
     * The area the frame may cover; the frame is reset to the largest one that fits it.
     */
    public void setCropContentRect(RectF rect) {
        contentRect.set(rect);
        fitFrame();
    }

    /**
     * Sets the frame's width/height ratio; 0 or -1 frees it. The frame becomes the largest rect of
     * that ratio inside the content rect, centred.
     */
    public void setFloatRationWH(float ratio) {
        this.ratio = ratio;
        floatDrawable.setFreeMode(ratio <= 0);
        fitFrame();
    }

    /**
     * The frame in whole view pixels, rounded inwards so it never reaches past the content rect.
     */
    public Rect getCropRect() {
        return new Rect((int) Math.ceil(frame.left), (int) Math.ceil(frame.top), (int) Math.floor(frame.right), (int) Math.floor(frame.bottom));
    }

    private void fitFrame() {
        float w = contentRect.width();
        float h = contentRect.height();
        if (ratio > 0 && w > 0 && h > 0) {
            if (w / h > ratio) {
                w = h * ratio;
            } else {
                h = w / ratio;
            }
        }
        float left = contentRect.centerX() - w / 2;
        float top = contentRect.centerY() - h / 2;
        frame.set(left, top, left + w, top + h);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame.isEmpty()) {
            return;
        }
        floatDrawable.setBounds(getCropRect());
        floatDrawable.draw(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                corner = findCorner(x, y);
                if (corner >= 0) {
                    touchMode = MODE_CORNER;
                } else if (frame.contains(x, y)) {
                    touchMode = MODE_MOVE;
                } else {
                    touchMode = MODE_NONE;
                }
                return touchMode != MODE_NONE;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX;
                float dy = y - lastY;
                lastX = x;
                lastY = y;
                if (touchMode == MODE_MOVE) {
                    moveFrame(dx, dy);
                } else if (touchMode == MODE_CORNER) {
                    resizeFrame(x, y);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = MODE_NONE;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private int findCorner(float x, float y) {
        float size = floatDrawable.getPointWidth();
        float[][] points = {{frame.left, frame.top}, {frame.right, frame.top}, {frame.left, frame.bottom}, {frame.right, frame.bottom}};
        for (int i = 0; i < points.length; i++) {
            if (Math.abs(points[i][0] - x) < size && Math.abs(points[i][1] - y) < size) {
                return i;
            }
        }
        return -1;
    }

    private void moveFrame(float dx, float dy) {
        dx = Math.max(contentRect.left - frame.left, Math.min(contentRect.right - frame.right, dx));
        dy = Math.max(contentRect.top - frame.top, Math.min(contentRect.bottom - frame.bottom, dy));
        frame.offset(dx, dy);
    }

    /**
     * The corner opposite the dragged one stays put; the frame keeps the minimum size, the content
     * bounds and, when fixed, the ratio.
     */
    private void resizeFrame(float x, float y) {
        float ax = (corner == 0 || corner == 2) ? frame.right : frame.left;
        float ay = (corner == 0 || corner == 1) ? frame.bottom : frame.top;
        x = Math.max(contentRect.left, Math.min(contentRect.right, x));
        y = Math.max(contentRect.top, Math.min(contentRect.bottom, y));
        float min = floatDrawable.getMinSize();
        float w = Math.max(min, Math.abs(x - ax));
        float h = Math.max(min, Math.abs(y - ay));
        if (ratio > 0) {
            if (w / h > ratio) {
                w = h * ratio;
            } else {
                h = w / ratio;
            }
        }
        float left = x < ax ? ax - w : ax;
        float top = y < ay ? ay - h : ay;
        RectF next = new RectF(left, top, left + w, top + h);
        if (contentRect.contains(next)) {
            frame.set(next);
        }
    }
}
