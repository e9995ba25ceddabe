/*
 * Draws a closed outline through a list of points and lets the user drag up to four edge handles
 * to move that edge. setPoints keeps the caller's list and calls updateLayout, which rebuilds the
 * path and centres a square handle on each edge's midpoint. onDraw strokes the path and draws the
 * handles enabled in the availableEdges bit mask. A touch that lands on an enabled handle captures
 * the gesture; each move step is offered to the delegate's canMove and, if accepted, shifts the
 * shared Point objects in place before onResize is reported.
 */
package com.velritia.collage.view.imagezoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.velritia.collage.util.DensityUtil;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

public class LayoutResizeActionView extends View {

    /**
     * Receives drag steps in whole pixels since the previous move event; canMove can veto a step,
     * onResize follows once the outline has moved, and onResizeEnd fires when the gesture ends
     * with up or cancel.
     */
    public interface ResizeDelegate {
        void onResize(int edge, int dx, int dy);
        void onResizeEnd();
        boolean canMove(int edge, int dx, int dy);
    }

    /**
     * Each flag is a separate bit so they combine in the mask given to setEdgeAvailable, e.g.
     * edgeLeft | edgeRight = 5 enables only the two side handles.
     */
    public static final int edgeLeft = 1;
    public static final int edgeTop = 2;
    public static final int edgeRight = 4;
    public static final int edgeBottom = 8;

    private final String tag = "LayoutResizeActionView";
    private Paint paint;
    private Drawable leftHandle;
    private Drawable rightHandle;
    private Drawable topHandle;
    private Drawable bottomHandle;

    /**
     * Mask of handles that are drawn and hit-tested; 0 shows the outline with no handles, so every
     * touch falls through.
     */
    private int availableEdges = 0;
    /**
     * Holds a copy of the last rectangle passed to setFrame; this view only stores and returns it.
     */
    private Rect frame = new Rect();
    private Path path;

    /**
     * Corners in the order top-left, top-right, bottom-right, bottom-left; with three points,
     * index 2 serves as both bottom corners.
     */
    private List<Point> points = new ArrayList<>();
    /**
     * Side length in pixels of each square handle.
     */
    private int space = DensityUtil.dp2px(30);
    private int minLength = DensityUtil.dp2px(50);

    /**
     * Position of the previous down or move event, so each move yields an incremental step rather
     * than a total from the start.
     */
    private Point lastTouch = new Point();
    /**
     * Edge flag captured on down, 0 when no handle was hit; reset on up or cancel.
     */
    private int activeEdge = 0;

    private ResizeDelegate delegate;


    public LayoutResizeActionView(Context context) {
        super(context);
        initViews();
    }

    public LayoutResizeActionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LayoutResizeActionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void setDelegate(ResizeDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Tests enabled handles in the order left, top, right, bottom and returns the first whose
     * bounds contain the touch, so on a small outline where handles overlap the earlier one wins;
     * 0 means no hit.
     */
    private int edgeAt(MotionEvent ev) {
        if ((availableEdges & edgeLeft) == edgeLeft) {
            //left handled
            Rect bounds = leftHandle.getBounds();
            if (bounds.contains((int)ev.getX(), (int)ev.getY())) return edgeLeft;
        }

        if ((availableEdges & edgeTop) == edgeTop) {
            Rect bounds = topHandle.getBounds();
            if (bounds.contains((int)ev.getX(), (int)ev.getY())) return edgeTop;
        }

        if ((availableEdges & edgeRight) == edgeRight) {
            Rect bounds = rightHandle.getBounds();
            if (bounds.contains((int)ev.getX(), (int)ev.getY())) return edgeRight;
        }

        if ((availableEdges & edgeBottom) == edgeBottom) {
            Rect bounds = bottomHandle.getBounds();
            if (bounds.contains((int)ev.getX(), (int)ev.getY())) return edgeBottom;
        }

        return 0;
    }

    /**
     * Left and right use one image and top and bottom another, but each is loaded by its own
     * getDrawable call so each keeps its own bounds.
     */
    private void initViews() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DensityUtil.dp2px(2));
        paint.setColor(getResources().getColor(R.color.mid_blue));

        leftHandle = getResources().getDrawable(R.mipmap.btn_layout_bounds_h);
        topHandle = getResources().getDrawable(R.mipmap.btn_layout_bounds_v);
        rightHandle = getResources().getDrawable(R.mipmap.btn_layout_bounds_h);
        bottomHandle = getResources().getDrawable(R.mipmap.btn_layout_bounds_v);
    }

    /**
     * Needs four points; with fewer it returns false and changes nothing. Left and right edges
     * move by dx only, top and bottom by dy only, e.g. edgeLeft with dx = 12 moves corners 0 and 3
     * twelve pixels right. An unknown edge value moves nothing but still refreshes the layout.
     */
    private boolean moveEdge(int edge, int dx, int dy) {
        if (points == null || points.size() < 4) return false;

        Point topLeft = points.get(0);
        Point topRight = points.get(1);
        Point bottomRight = points.get(2);
        Point bottomLeft = points.get(2);
        if (points.size() > 3) bottomLeft = points.get(3);

        if (edge == edgeLeft) {

            topLeft.x += dx;
            bottomLeft.x += dx;

        } else if (edge == edgeRight) {

            topRight.x += dx;
            bottomRight.x += dx;

        } else if (edge == edgeTop) {
            topLeft.y += dy;
            topRight.y += dy;


        } else if (edge == edgeBottom) {
            bottomLeft.y += dy;
            bottomRight.y += dy;
        }


        updateLayout();
        return true;
    }

    /**
     * Joins the points in list order into a closed path, then centres each handle on its edge's
     * midpoint. If space were 30 px, top corners at (0,0) and (200,0) would give top handle bounds
     * (85,-15,115,15). Callers guarantee at least three points, since index 2 is read
     * unconditionally.
     */
    private void updateLayout() {
        if (path == null) path = new Path();

        path.reset();

        path.moveTo(points.get(0).x, points.get(0).y);
        for (int i= 1 ; i < points.size(); i ++) {
            path.lineTo(points.get(i).x, points.get(i).y);
        }

        path.close();

        Point topLeft = points.get(0);
        Point topRight = points.get(1);
        Point bottomRight = points.get(2);
        // With only three points, bottom-left is the same object as bottom-right, so the left
        // handle sits between corners 0 and 2.
        Point bottomLeft = points.get(2);
        if (points.size() > 3) bottomLeft = points.get(3);

        leftHandle.setBounds(
                ((topLeft.x + bottomLeft.x)/2 - space/2),
                ((topLeft.y + bottomLeft.y)/2 - space/2),
                ((topLeft.x + bottomLeft.x)/2 + space/2),
                ((topLeft.y + bottomLeft.y)/2 + space/2)
        );

        rightHandle.setBounds(
                ((topRight.x + bottomRight.x)/2 - space/2),
                ((topRight.y + bottomRight.y)/2 - space/2),
                ((topRight.x + bottomRight.x)/2 + space/2),
                ((topRight.y + bottomRight.y)/2 + space/2)
        );

        topHandle.setBounds(
                ((topLeft.x + topRight.x)/2 - space/2),
                ((topLeft.y + topRight.y)/2 - space/2),
                ((topLeft.x + topRight.x)/2 + space/2),
                ((topLeft.y + topRight.y)/2 + space/2)
        );

        bottomHandle.setBounds(
                ((bottomLeft.x + bottomRight.x)/2 - space/2),
                ((bottomLeft.y + bottomRight.y)/2 - space/2),
                ((bottomLeft.x + bottomRight.x)/2 + space/2),
                ((bottomLeft.y + bottomRight.y)/2 + space/2)
        );

        postInvalidate();
    }

    /**
     * Hides the outline until the next setPoints or moveEdge, which rebuild the path.
     */
    public void clearPath() {
        path = null;
        invalidate();
    }

    /**
     * Touches are handled here rather than in onTouchEvent. Returning true on down only when a
     * handle was hit keeps the rest of the gesture coming to this view; otherwise the touch is
     * left to views below.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // find the touched edge handle
                lastTouch.set((int) ev.getX(), (int) ev.getY());
                activeEdge = edgeAt(ev);
                return activeEdge != 0;

            case MotionEvent.ACTION_MOVE:
                //dispatch update
                int dx = (int) ev.getX() - lastTouch.x;
                int dy = (int) ev.getY() - lastTouch.y;
                // Without a delegate nothing moves; the outline is moved before onResize so the
                // delegate sees the updated points.
                if (delegate != null && delegate.canMove(activeEdge, dx, dy)) {
                    moveEdge(activeEdge, dx, dy);
                    delegate.onResize(activeEdge, dx, dy);

                }
                // Updated even when the step is refused, so a vetoed step is dropped, not added to
                // the next one.
                lastTouch.set((int) ev.getX(), (int) ev.getY());
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (delegate != null) delegate.onResizeEnd();
                activeEdge = 0;
                break;

        }

        return false;
    }

    public Rect getFrame() {
        return frame;
    }

    public int getSpace() {
        return space;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Before any path is built, or after clearPath, neither outline nor handles are drawn.
        if (path == null) return;

        canvas.drawPath(path, paint);

        if ((availableEdges & edgeLeft) == edgeLeft) {
            //left handled
            leftHandle.draw(canvas);
        }

        if ((availableEdges & edgeTop) == edgeTop) {
            topHandle.draw(canvas);
        }

        if ((availableEdges & edgeRight) == edgeRight) {
            rightHandle.draw(canvas);
        }

        if ((availableEdges & edgeBottom) == edgeBottom) {
            bottomHandle.draw(canvas);
        }
    }


    /**
     * Takes effect at the next draw and touch; no invalidate is issued here.
     */
    public void setEdgeAvailable(int value) {
        availableEdges = value;
    }

    /**
     * Copies the values, so later changes to the argument do not reach this view; null is ignored.
     */
    public void setFrame(Rect frame) {
        if (frame == null) return;
        this.frame.set(frame);
    }

    /**
     * Sets the outline points; at least three are needed,
     * edges can only be moved with four.
     * @param points outline points
     */
    public void setPoints(List<Point> points) {
        // Shorter lists leave the previous outline in place. The list is kept, not copied, so
        // dragging edits the caller's Point objects.
        if (points == null || points.size() < 3) return;
        this.points = points;

        updateLayout();

    }
}
