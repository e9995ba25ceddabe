package com.velritia.collage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velritia.collage.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay for swapping photos by dragging: it draws a half-transparent copy of the dragged photo
 * under the finger and outlines the target (one of the cells given with setTargetRects) the finger
 * is over. The owner reads getStartRect and getTargetRect when the finger lifts.
 */
public class ImagesMovingView extends View {

    /**
     * Reports the touches of a photo view to the owner of the overlay, and a finished move from one
     * cell index to another.
     */
    public interface MovingListener {
        void onMovingTouch(MotionEvent event, View view);

        void onMovingPositionChanged(int from, int to);
    }

    public boolean dragging;

    private final List<Rect> targetRects = new ArrayList<>();
    private final List<Path> targetPaths = new ArrayList<>();
    private Rect startRect;
    private Rect targetRect;
    private int targetIndex = -1;
    private Bitmap movingImage;
    private final RectF imageRect = new RectF();
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImagesMovingView(Context context) {
        super(context);
        init();
    }

    public ImagesMovingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        imagePaint.setAlpha(160);
        targetPaint.setStyle(Paint.Style.STROKE);
        targetPaint.setColor(Color.parseColor("#FF4081"));
        targetPaint.setStrokeWidth(DensityUtil.dp2px(getContext(), 3));
    }

    /**
     * The drag starts from startRect with a copy of bitmap; null for either ends the drag picture.
     * The copy is drawn at half the size of its cell, centred on the finger.
     */
    public void setMovingImage(Rect startRect, Bitmap bitmap) {
        this.startRect = startRect;
        this.movingImage = bitmap;
        this.targetRect = null;
        this.targetIndex = -1;
        if (startRect != null && bitmap != null) {
            float w = startRect.width() / 2.0f;
            float h = bitmap.getHeight() * w / bitmap.getWidth();
            imageRect.set(startRect.centerX() - w / 2, startRect.centerY() - h / 2,
                    startRect.centerX() + w / 2, startRect.centerY() + h / 2);
        }
        invalidate();
    }

    /**
     * Moves the dragged copy so that its centre is at (x, y) and picks the target under that
     * point: the path of a target when paths are set, else its rectangle.
     */
    public void moveImageTo(int x, int y) {
        dragging = true;
        imageRect.offset(x - imageRect.centerX(), y - imageRect.centerY());
        targetIndex = findTarget(x, y);
        targetRect = targetIndex >= 0 ? targetRects.get(targetIndex) : null;
        invalidate();
    }

    private int findTarget(int x, int y) {
        for (int i = 0; i < targetRects.size(); i++) {
            if (i < targetPaths.size() && targetPaths.get(i) != null) {
                RectF bounds = new RectF();
                Path path = targetPaths.get(i);
                path.computeBounds(bounds, true);
                Region region = new Region();
                region.setPath(path, new Region((int) bounds.left, (int) bounds.top,
                        (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom)));
                if (region.contains(x, y)) {
                    return i;
                }
            } else if (targetRects.get(i).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    public void setTargetRects(List<Rect> rects) {
        targetRects.clear();
        if (rects != null) {
            targetRects.addAll(rects);
        }
    }

    /** Outlines matching the target rectangles one to one, for targets that are not rectangles. */
    public void setTargetPaths(List<Path> paths) {
        targetPaths.clear();
        if (paths != null) {
            targetPaths.addAll(paths);
        }
    }

    public Rect getStartRect() {
        return startRect;
    }

    /** The target under the last move, or null when the finger is over none. */
    public Rect getTargetRect() {
        return targetRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (targetRect != null) {
            if (targetIndex < targetPaths.size() && targetPaths.get(targetIndex) != null) {
                canvas.drawPath(targetPaths.get(targetIndex), targetPaint);
            } else {
                canvas.drawRect(targetRect, targetPaint);
            }
        }
        if (movingImage != null && !movingImage.isRecycled() && startRect != null) {
            canvas.drawBitmap(movingImage, null, imageRect, imagePaint);
        }
    }
}
