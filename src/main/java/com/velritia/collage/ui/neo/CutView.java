/*
 * Lets the user mark which parts of a source image to keep by painting on a view-sized mask
 * bitmap, then shows the source through that mask. Each stroke or auto-mask reset becomes a
 * CutStep in operations, and historyIndex is the cursor of applied steps. A new step discards any
 * redo tail, redo replays the next step onto the mask, and undo rebuilds the mask from white by
 * replaying every step before the cursor. Touch points reach mask space through invertedMatrix,
 * which two-finger pan and zoom keep as the inverse of viewMatrix. maskCanvas exists only after
 * onSizeChanged.
 */
package com.velritia.collage.ui.neo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CutView extends View {
    /**
     * Stroke types: MODE_ERASE paints opaque white so the source shows again, MODE_KEEP paints
     * transparent so it is hidden, and MODE_RESET marks a step that reapplies the auto mask.
     */
    public static final int MODE_KEEP = 1;
    public static final int MODE_ERASE = 2;
    public static final int MODE_RESET = 3;

    /**
     * One history entry. For strokes, path holds touch (view) coordinates and matrix holds the
     * view-to-mask transform from when the stroke began, so replay lands where the stroke was
     * drawn even after later zooming. Reset steps use the one-argument constructor and leave
     * matrix null and width zero, which replay never reads for them. pending is true from
     * ACTION_DOWN until the first move.
     */
    class CutStep {
        Path path;
        Matrix matrix;
        int type;
        int width;
        boolean pending;

        CutStep(int type) {
            path = new Path();
            this.type = type;
        }

        CutStep(int type, Matrix matrix, int width) {
            path = new Path();
            this.type = type;
            this.matrix = matrix;
            this.width = width;
        }
    }

    /** 编辑标志类型*/
    private int maskPaintType = MODE_KEEP;
    /** 笔宽*/
    private int pathWidth = 40;

    public interface OperateListener {
        /**
         * 操作通知代理
         * @param canUndo 是否可以撤销
         * @param canRedo 是否可以反撤销
         */
        void onStateChanged(boolean canUndo, boolean canRedo);
    }
    /** 原图*/
    private Bitmap srcBitmap;
    /** 标志图*/
    private Bitmap maskBitmap;
    /** 标志画布*/
    private Canvas maskCanvas;
    /**笔画轨迹*/
    private Path currentPath;
    /**
     * Applied steps are indexes 0 to historyIndex, and entries past historyIndex are the redo
     * tail; historyIndex -1 means nothing is applied.
     */
    private List<CutStep> operations = new ArrayList();
    /** 历史操作记录游标*/
    private int historyIndex = -1;
    /** 资源自动标志图*/
    private Bitmap autoMaskBitmap;
    /** 重置位置游标*/
    private int resetIndex = -1;
    /** 画笔*/
    private Paint markPaint;
    /**
     * SRC_IN draws the auto mask only where the mask already has alpha; DST_IN keeps source pixels
     * only where the mask has alpha.
     */
    private Paint srcInPaint;
    private Paint dstInPaint;
    private Paint strokePaint;
    private OperateListener operateListener;
    /** 原图坐标系到视图坐标系的变换*/
    private Matrix viewMatrix = new Matrix();
    /** 视图坐标系到原图坐标系的逆变换*/
    private Matrix invertedMatrix = new Matrix();
    /** 绘制边界区域*/
    private Rect bounds = new Rect();
    
    /**
     * Previous touch point, used as the control point when smoothing a stroke.
     */
    private float lastX;
    private float lastY;
    /**
     * First-finger position and finger distance from the previous two-finger event, used for the
     * pan and zoom deltas.
     */
    private float lastFocusX;
    private float lastFocusY;
    private float lastSpan;

    /**
     * Example: a reset at index 1 with historyIndex 2 gives true; with historyIndex 0 the
     * comparison gives false.
     */
    public boolean hasResetInHistory() {
        return resetIndex != -1 && resetIndex <= historyIndex;
    }

    public boolean canRedo() {
        return historyIndex < operations.size() - 1;
    }

    public boolean canUndo() {
        return historyIndex > -1;
    }

    public CutView(Context context) {
        super(context);
        initPaints();
    }

    public CutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        markPaint = new Paint();
        markPaint.setColor(Color.YELLOW);
        srcInPaint = new Paint();
        srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        dstInPaint = new Paint();
        dstInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // SRC replaces mask pixels instead of blending, so a transparent stroke clears the mask to
        // alpha zero; with default blending a transparent color would leave the mask unchanged.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public void setAutoMaskImage(Bitmap bitmap) {
        // Keeps the first non-null bitmap given; later bitmaps are ignored and the stored one is
        // reused.
        if (autoMaskBitmap == null) {
            autoMaskBitmap = bitmap;
        }

        // The mask is changed only after onSizeChanged has created it and while no reset is
        // applied; otherwise the bitmap is just stored, and onSizeChanged calls back here.
        if (maskCanvas != null && !hasResetInHistory()) {
            // Drops the stroke in progress so onDraw does not paint it again over the reset.
            currentPath = null;
            maskCanvas.setMatrix(new Matrix());
            // The identity matrix is used because bounds is already in mask coordinates. On a
            // freshly whitened mask, SRC_IN gives the auto mask itself.
            maskCanvas.drawBitmap(autoMaskBitmap, null, bounds, srcInPaint);

            // Starting new history discards the redo tail. Example: five steps with historyIndex 1
            // keep only steps 0 and 1.
            if (historyIndex < operations.size() - 1) {
                operations = operations.subList(0, historyIndex + 1);
            }
            operations.add(new CutStep(MODE_RESET));
            historyIndex++;
            // Records where the reset sits, so hasResetInHistory blocks a second reset until this
            // one is undone.
            resetIndex = historyIndex;
            invalidate();
            if (operateListener != null) {
                operateListener.onStateChanged(canUndo(), canRedo());
            }
        }
    }
    /**
     * Applies the step just after the cursor directly to the current mask, without rebuilding it.
     * The listener is notified even when nothing could be redone.
     */
    public void redo() {
        if (canRedo()) {
            currentPath = null;
            CutStep step = operations.get(historyIndex + 1);
            if (step.type == MODE_RESET) {
                maskCanvas.setMatrix(new Matrix());
                maskCanvas.drawBitmap(autoMaskBitmap, null, bounds, srcInPaint);  // 重做恢复
                resetIndex = historyIndex + 1;
            } else {
                strokePaint.setColor(step.type == MODE_ERASE ? Color.WHITE : Color.TRANSPARENT);
                strokePaint.setStrokeWidth(step.width);
                // The stroke's saved matrix maps its touch-space path into mask space.
                maskCanvas.setMatrix(step.matrix);
                maskCanvas.drawPath(step.path, strokePaint);
            }
            historyIndex++;
            invalidate();
        }
        if (operateListener != null) {
            operateListener.onStateChanged(canUndo(), canRedo());
        }
    }

    /**
     * Rebuilds the mask because strokes overwrite pixels and cannot be reversed: a fresh white
     * mask is created and steps 0 to historyIndex - 1 are replayed, leaving out the step being
     * undone. Example: with [stroke, reset, stroke] and historyIndex 2, steps 0 and 1 are
     * replayed, resetIndex becomes 1 and the cursor moves to 1.
     */
    public void undo() {
        if (canUndo()) {
            currentPath = null;
            maskBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            this.maskCanvas = new Canvas(maskBitmap);
            maskCanvas.drawColor(Color.WHITE);
            for (int i = 0; i < historyIndex; i++) {
                CutStep step = operations.get(i);
                if (step.type == MODE_RESET) {
                    maskCanvas.setMatrix(new Matrix());
                    maskCanvas.drawBitmap(autoMaskBitmap, null, bounds, srcInPaint);  // 重算恢复
                    // Tracks the last replayed reset so that resetIndex matches the rebuilt mask.
                    resetIndex = i;
                } else {
                    strokePaint.setColor(step.type == MODE_ERASE ? Color.WHITE : Color.TRANSPARENT);
                    strokePaint.setStrokeWidth(step.width);
                    maskCanvas.setMatrix(step.matrix);
                    maskCanvas.drawPath(step.path, strokePaint);
                }
            }
            // Undoing a reset clears resetIndex, so setAutoMaskImage may apply the auto mask
            // again.
            if (operations.get(historyIndex).type == MODE_RESET) {
                resetIndex = -1;
            }
            historyIndex--;
            invalidate();
        }
        if (operateListener != null) {
            operateListener.onStateChanged(canUndo(), canRedo());
        }
    }

    /**
     * Scales the view-sized mask to the source image size with filtering; srcBitmap must be set
     * and the view laid out.
     */
    public Bitmap getMaskBitmap() {
        return Bitmap.createScaledBitmap(maskBitmap, srcBitmap.getWidth(), srcBitmap.getHeight(), true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // bounds is in image space; viewMatrix places it on screen with the current pan and zoom.
        canvas.setMatrix(viewMatrix);
        // The yellow backdrop shows wherever the mask hides the source.
        canvas.drawRect(bounds, markPaint);
        if (currentPath != null) {
            // 更新mask
            strokePaint.setColor(maskPaintType == MODE_ERASE ? Color.WHITE : Color.TRANSPARENT);
            strokePaint.setStrokeWidth(pathWidth);
            maskCanvas.setMatrix(invertedMatrix);
            maskCanvas.drawPath(currentPath, strokePaint);
        }

        // 用mask对image进行裁剪
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(srcBitmap, null, bounds, markPaint);
        canvas.drawBitmap(maskBitmap, null, bounds, dstInPaint);
        canvas.restoreToCount(saved);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size gives a fresh white, fully shown mask and matching bounds; earlier strokes
        // are not replayed onto it.
        bounds.set(0, 0, w, h);
        maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        this.maskCanvas = new Canvas(maskBitmap);
        maskCanvas.drawColor(Color.WHITE);
        if (autoMaskBitmap != null) {
            // 初始化mask图
            setAutoMaskImage(autoMaskBitmap);
        }
    }

    /**
     * Appends a new stroke step after the applied history and discards any redo tail. Its path
     * becomes the current path. invertedMatrix is copied so that later pan or zoom does not move
     * this stroke on replay.
     */
    private void addOperation() {
        Matrix saved = new Matrix(invertedMatrix);
        CutStep input = new CutStep(maskPaintType, saved, pathWidth);
        currentPath = input.path;
        if (historyIndex < operations.size() - 1) {
            operations = operations.subList(0, historyIndex + 1);
        }
        operations.add(input);
        historyIndex++;

        if (operateListener != null) {
            operateListener.onStateChanged(canUndo(), canRedo());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();

        //单指触摸 -- 抠图操作
        if (pointerCount == 1) {
            // ACTION_DOWN always starts a new history step.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    addOperation();
                    currentPath.moveTo(event.getX(), event.getY());
                    // Marked pending so that a second finger arriving before any movement can
                    // remove this empty step.
                    operations.get(historyIndex).pending = true;
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Quadratic smoothing uses the previous point as the control point and the
                    // midpoint as the end. Example: last (0, 0) and current (10, 0) give quadTo(0,
                    // 0, 5, 0).
                    float dx = (lastX + event.getX()) / 2;
                    float dy = (lastY + event.getY()) / 2;
                    // currentPath is null after a pinch, undo, redo or reset, so one-finger moves
                    // draw nothing until the next ACTION_DOWN.
                    if (currentPath != null) {
                        currentPath.quadTo(lastX, lastY, dx, dy);
                        operations.get(historyIndex).pending = false;
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    postInvalidate();
                    break;
            }
        }

        // 双指操作 -- 缩放、平移
        if (pointerCount == 2) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The span is the distance between the two fingers; the focus tracks only the
                    // first finger.
                    lastSpan = (float) Math.hypot(event.getX() - event.getX(1), event.getY() - event.getY(1));
                    lastFocusX = event.getX();
                    lastFocusY = event.getY();
                    currentPath = null;
                    // 删除未定型的操作
                    if (historyIndex > -1 && operations.get(historyIndex).pending) {
                        operations.remove(historyIndex);
                        historyIndex--;
                        if (operateListener != null) {
                            operateListener.onStateChanged(canUndo(), canRedo());
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 缩放触发
                    float span = (float) Math.hypot(event.getX() - event.getX(1), event.getY() - event.getY(1));
                    float spanChange = Math.abs(span - lastSpan);
                    // Zoom happens only when the span changed by more than 5 px, about the
                    // fingers' midpoint; pan happens only when it changed by less than 20 px.
                    // Changes in between do both. Example: lastSpan 200 and span 210 scale by 1.05
                    // and also pan.
                    if (spanChange > 5) {
                        float scale = span / lastSpan;
                        viewMatrix.postScale(scale, scale, event.getX() / 2 + event.getX(1) / 2, event.getY() / 2 + event.getY(1) / 2);
                        lastSpan = span;
                    }
                    // 平移触发
                    if (spanChange < 20) {
                        // The pan follows the first finger's movement since the last event.
                        viewMatrix.postTranslate(event.getX() - lastFocusX, event.getY() - lastFocusY);
                    }
                    lastFocusX = event.getX();
                    lastFocusY = event.getY();
                    // Keeps invertedMatrix the inverse of viewMatrix, which onDraw and
                    // addOperation use to map touch points into mask space.
                    viewMatrix.invert(invertedMatrix);
                    postInvalidate();
                    break;
            }
        }

        // Consumes every event so the whole gesture keeps arriving at this view.
        return true;
    }

    public void setSrcImage(Bitmap bm) {
        // Drawn on every onDraw and used by getMaskBitmap for the output size, so it must be set
        // before the view first draws.
        srcBitmap = bm;
    }

    /**
     * 设置当前标志类型
     *
     * @param type MODE_ERASE 还原显示操作
     *             MODE_KEEP 隐藏操作
     */
    public void setMaskPaintType(int type) {
        // Read when the next stroke starts and on every frame of the stroke in progress.
        maskPaintType = type;
    }

    public void setOperateDelegate(OperateListener operateDelegate) {
        // Receives canUndo and canRedo after each history change.
        this.operateListener = operateDelegate;
    }

    public void setPathWidth(int pathWidth) {
        // Like the paint type, the width is stored in the step when a stroke starts and read live
        // while that stroke is drawn.
        this.pathWidth = pathWidth;
    }
}
