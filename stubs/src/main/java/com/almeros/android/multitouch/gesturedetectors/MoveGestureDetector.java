// Stand-in for MoveGestureDetector of Almeros' android-gesture-detectors
// (com.almeros.android-gesture-detectors:library), which the registry does not serve. It does the
// library's work: it follows the focal point (mean of all pointers) of a touch stream and reports how
// far it moved since the last accepted move.
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class MoveGestureDetector {

    /**
     * Moves are reported only while the touch pressure keeps at least this share of the previous
     * event's pressure, as in the library; a sharp drop means a finger is being lifted.
     */
    private static final float PRESSURE_THRESHOLD = 0.67f;

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);

        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }

        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }

    private final OnMoveGestureListener listener;
    private boolean inProgress;
    private MotionEvent prevEvent;
    private final PointF focusDelta = new PointF();

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (!inProgress) {
            if (action == MotionEvent.ACTION_DOWN) {
                reset();
                prevEvent = MotionEvent.obtain(event);
                focusDelta.set(0, 0);
                inProgress = listener.onMoveBegin(this);
            }
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onMoveEnd(this);
                reset();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The focal point jumps when a finger is added or lifted; start measuring afresh.
                replacePrev(event);
                focusDelta.set(0, 0);
                break;
            case MotionEvent.ACTION_MOVE:
                PointF prev = focalPoint(prevEvent);
                PointF curr = focalPoint(event);
                focusDelta.set(curr.x - prev.x, curr.y - prev.y);
                float prevPressure = prevEvent.getPressure();
                if (prevPressure <= 0 || event.getPressure() / prevPressure > PRESSURE_THRESHOLD) {
                    if (listener.onMove(this)) {
                        replacePrev(event);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Movement of the focal point since the last move the listener accepted.
     */
    public PointF getFocusDelta() {
        return focusDelta;
    }

    private void replacePrev(MotionEvent event) {
        if (prevEvent != null) {
            prevEvent.recycle();
        }
        prevEvent = MotionEvent.obtain(event);
    }

    private void reset() {
        if (prevEvent != null) {
            prevEvent.recycle();
            prevEvent = null;
        }
        inProgress = false;
    }

    /** Mean position of the pointers. */
    private static PointF focalPoint(MotionEvent e) {
        float x = 0, y = 0;
        int count = e.getPointerCount();
        for (int i = 0; i < count; i++) {
            x += e.getX(i);
            y += e.getY(i);
        }
        return new PointF(x / count, y / count);
    }
}
