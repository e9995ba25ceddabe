// Stand-in for RotateGestureDetector of Almeros' android-gesture-detectors
// (com.almeros.android-gesture-detectors:library), which the registry does not serve. It does the
// library's work: while two fingers are down it measures the turn of the line between them.
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector {

    /** As in the library: a sharp pressure drop means a finger is leaving, so that event is skipped. */
    private static final float PRESSURE_THRESHOLD = 0.67f;

    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);

        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    private final OnRotateGestureListener listener;
    private boolean inProgress;
    private MotionEvent prevEvent;
    private float prevDx, prevDy, currDx, currDy;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (!inProgress) {
            if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() >= 2) {
                reset();
                prevEvent = MotionEvent.obtain(event);
                updateState(event);
                inProgress = listener.onRotateBegin(this);
            }
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                updateState(event);
                listener.onRotateEnd(this);
                reset();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() < 2) {
                    break;
                }
                updateState(event);
                float prevPressure = prevEvent.getPressure(0) + prevEvent.getPressure(1);
                float currPressure = event.getPressure(0) + event.getPressure(1);
                if (prevPressure <= 0 || currPressure / prevPressure > PRESSURE_THRESHOLD) {
                    if (listener.onRotate(this)) {
                        prevEvent.recycle();
                        prevEvent = MotionEvent.obtain(event);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Turn in degrees of the line from the first to the second finger since the last rotation the
     * listener accepted; positive when it turned counter-clockwise on screen.
     */
    public float getRotationDegreesDelta() {
        double diff = Math.atan2(prevDy, prevDx) - Math.atan2(currDy, currDx);
        return (float) Math.toDegrees(diff);
    }

    private void updateState(MotionEvent curr) {
        if (prevEvent.getPointerCount() >= 2) {
            prevDx = prevEvent.getX(1) - prevEvent.getX(0);
            prevDy = prevEvent.getY(1) - prevEvent.getY(0);
        }
        if (curr.getPointerCount() >= 2) {
            currDx = curr.getX(1) - curr.getX(0);
            currDy = curr.getY(1) - curr.getY(0);
        } else {
            currDx = prevDx;
            currDy = prevDy;
        }
    }

    private void reset() {
        if (prevEvent != null) {
            prevEvent.recycle();
            prevEvent = null;
        }
        inProgress = false;
        prevDx = prevDy = currDx = currDy = 0;
    }
}
