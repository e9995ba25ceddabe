package com.velritia.collage.view;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Touch state shared by the sticker layers (StickerComposeView, TextStickerComposeView): one finger
 * drags the selected sticker, a finger on its corner handle scales and rotates it about its centre,
 * two fingers pinch and turn it. The layer keeps selection and handles and says which gesture starts;
 * this keeps the mode and the last finger positions and moves the Target.
 */
public class StickerGesture {

    /**
     * The selected sticker, as the gesture moves it.
     */
    public interface Target {
        void moveBy(float dx, float dy);

        PointF getCenter();

        /**
         * Scales by scale and turns by degrees about the centre.
         */
        void scaleAndRotate(float scale, float degrees);
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ROTATE_SCALE = 2;
    private static final int MODE_PINCH = 3;

    private int touchMode = MODE_NONE;
    private float lastX, lastY;
    private float lastSpan, lastAngle;

    public void reset() {
        touchMode = MODE_NONE;
    }

    public void startDrag(float x, float y) {
        touchMode = MODE_DRAG;
        lastX = x;
        lastY = y;
    }

    /**
     * A finger went down on the corner handle.
     */
    public void startRotateScale(float x, float y) {
        touchMode = MODE_ROTATE_SCALE;
        lastX = x;
        lastY = y;
    }

    /**
     * A second finger went down; fewer than two fingers change nothing.
     */
    public void startPinch(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            touchMode = MODE_PINCH;
            lastSpan = span(event);
            lastAngle = angle(event);
        }
    }

    /**
     * One of two fingers went up: the finger left on screen goes on dragging from where it is.
     */
    public void pointerUp(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            startDrag(event.getX(remaining), event.getY(remaining));
        }
    }

    /**
     * Moves the target by an ACTION_MOVE, as the current mode says.
     */
    public void move(MotionEvent event, Target target) {
        float x = event.getX();
        float y = event.getY();
        if (touchMode == MODE_DRAG) {
            target.moveBy(x - lastX, y - lastY);
            lastX = x;
            lastY = y;
        } else if (touchMode == MODE_ROTATE_SCALE) {
            PointF c = target.getCenter();
            float oldDist = distance(c.x, c.y, lastX, lastY);
            float newDist = distance(c.x, c.y, x, y);
            if (oldDist > 0 && newDist > 0) {
                float degrees = (float) Math.toDegrees(Math.atan2(y - c.y, x - c.x)
                        - Math.atan2(lastY - c.y, lastX - c.x));
                target.scaleAndRotate(newDist / oldDist, degrees);
            }
            lastX = x;
            lastY = y;
        } else if (touchMode == MODE_PINCH && event.getPointerCount() >= 2) {
            float span = span(event);
            float angle = angle(event);
            if (lastSpan > 0 && span > 0) {
                target.scaleAndRotate(span / lastSpan, angle - lastAngle);
            }
            lastSpan = span;
            lastAngle = angle;
        }
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    private static float span(MotionEvent event) {
        return distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
