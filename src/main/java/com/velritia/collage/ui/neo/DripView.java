/*
 * Composes a segmented cut-out over a background, erases the cut-out wherever a drip bitmap is
 * opaque, and lets the user drag, pinch and rotate either the drip layer or the background.
 * drawContent paints the background color and the background bitmap under bgMatrix. It then draws
 * the cut-out in an offscreen layer and erases from it with the drip placed by dripMatrix. onDraw
 * and getResultBitmap both use drawContent. editState 0 sends drags and pinches to the drip matrix
 * and any other value to the background, while rotation and the border act only for 0 and 1.
 * onSizeChanged sets center and fits both matrices.
 */
package com.velritia.collage.ui.neo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.almeros.android.multitouch.gesturedetectors.RotateGestureDetector;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;

/**
 * 负责 滴胶效果和背景 绘制
 */
public class DripView extends View {
    private static final String TAG = "DripView";
    protected ScaleGestureDetector.OnScaleGestureListener scaleListener;
    private RotateGestureDetector gestureDetector;
    private boolean scaling = false;
    private Paint dripPaint;
    private Paint borderPaint;
    private Paint bitmapPaint;
    /** 滴胶资源掩模*/
    private Bitmap dripBitmap;
    private Bitmap bgBitmap;
    private Bitmap oriBitmap;
    /** 抠图后的Bitmap*/
    private Bitmap segBitmap;
    private PorterDuffXfermode dstOutMode;
    private PorterDuffXfermode dstOverMode;
    /**
     * viewRect bounds the offscreen layer and segRect is where the cut-out is stretched; both
     * match the view size.
     */
    private RectF viewRect;
    private RectF segRect;
    private RectF tmpRect = new RectF();

    /**
     * These map drip and background bitmap pixels to view coordinates.
     */
    private Matrix dripMatrix = new Matrix();
    private Matrix bgMatrix = new Matrix();

    private int bgColor = Color.WHITE;

    /** 编辑状态，滴胶编辑/背景编辑*/
    private int editState;

    /** 是否显示图片边界*/
    private boolean showBorder;

    //触摸以及手势  - start
    /** 上一次触摸坐标，用于比较触摸移动的偏移量*/
    private PointF lastTouch = new PointF();
    /** 第二个触摸点坐标*/
    private PointF secondTouch = new PointF();
    /** View的绘制中心*/
    private PointF center = new PointF();

    /** 第一点到第二点的距离*/
    private float lastSpan = 0;
    //触摸以及手势 --end
    
    private void drawContent(Canvas canvas) {
        // Background color and bitmap are drawn first, then a layer where the cut-out is drawn and
        // the drip erases from it.
        tmpRect.set(viewRect);
        canvas.drawColor(bgColor);
        if (bgBitmap != null) {
            canvas.drawBitmap(bgBitmap, bgMatrix, bitmapPaint);
        }
        // The layer keeps DST_OUT from erasing the background beneath; only the cut-out loses
        // pixels.
        int i = canvas.saveLayer(tmpRect, bitmapPaint, Canvas.ALL_SAVE_FLAG);
        if (segBitmap != null) {
            canvas.drawBitmap(segBitmap, null, segRect, bitmapPaint);
        }
        // DST_OUT removes destination pixels in proportion to the drip's alpha.
        dripPaint.setXfermode(dstOutMode);
        if (dripBitmap != null) {
            // The drip matrix is concatenated onto the current canvas matrix rather than replacing
            // it, so the scale applied by getResultBitmap also reaches the drip; the original
            // matrix is restored afterwards.
            Matrix save = canvas.getMatrix();
            Matrix dripMix = new Matrix(save);
            dripMix.preConcat(dripMatrix);
            canvas.setMatrix(dripMix);
            float size = getDripSize();
            // The shader paints the drip bitmap in its own pixel coordinates, and with CLAMP
            // tiling its edge pixels stretch across the rest of this oversized rect. The rect runs
            // from -size to size across and from 0 to size down, measured from the drip origin.
            canvas.drawRect(-size, 0, size, size, dripPaint);
            canvas.setMatrix(save);
        }
        canvas.restoreToCount(i);
    }

    /**
     * 计算滴胶缩放前尺寸
     * @return 纵横相同尺寸
     */
    private float getDripSize() {
        // Maps a 3-4-5 segment through dripMatrix to recover the inverse of its scale: scale = 5 /
        // mapped length, so a matrix scaling by 2 gives length 10 and scale 0.5. The view diagonal
        // plus the mapped origin's distance from the view's top-left, converted to drip units, is
        // long enough to cover the view from the drip origin. Example: scale 0.5, diagonal 1000
        // and distance 200 give 600.
        float[] pts = {0, 0, 3, 4};
        dripMatrix.mapPoints(pts);
        float scale = (float) (5/Math.sqrt(Math.pow((pts[0] - pts[2]), 2) + Math.pow((pts[1] - pts[3]), 2)));
        // 视图斜边长
        float sSize = (float) Math.sqrt(getHeight() * getHeight() + getWidth() * getWidth());
        // 滴胶原点到视图左上角距离
        float dist = (float) Math.sqrt(Math.pow(pts[0], 2) + Math.pow(pts[1], 2));

        DebugLog2.logMessage(" -scale-" + scale + " -diagonal-"+ sSize +" -offset-"+dist);
        return (scale * (dist + sSize));
    }

    public DripView(Context context) {
        super(context);
        init(context);
    }

    public DripView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        dripPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        dripPaint.setAntiAlias(true);
        dripPaint.setFilterBitmap(true);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(DensityUtil.dp2px(1f));
        borderPaint.setColor(Color.BLUE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);

        dstOverMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
        dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        viewRect = new RectF();
        segRect = new RectF();

        initGestureDetector();
    }

    /**
     * 旋转手势检测
     */
    private void initGestureDetector() {
        // The drip (editState 0) or background (1) turns about the view center by the negated
        // rotation delta.
        gestureDetector = new RotateGestureDetector(getContext(), new RotateGestureDetector.SimpleOnRotateGestureListener() {
            @Override
            public boolean onRotate(RotateGestureDetector detector) {
                if (editState == 0) {
                    dripMatrix.postRotate(-detector.getRotationDegreesDelta(), center.x, center.y);
                } else if (editState == 1
                        ) {
                    bgMatrix.postRotate(-detector.getRotationDegreesDelta(), center.x, center.y);
                }
                invalidate();

                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawContent(canvas);

        // While a finger is down, a border outlines the edited bitmap's bounds. setMatrix replaces
        // the canvas matrix with the bitmap's own, and restore puts the original back.
        if (showBorder) {
            canvas.save();
            if (editState == 0 && dripBitmap != null) {
                canvas.setMatrix(dripMatrix);
                canvas.drawRect(0, 0, dripBitmap.getWidth(), dripBitmap.getHeight(), borderPaint);
            } else if (editState == 1 && bgBitmap != null) {
                canvas.setMatrix(bgMatrix);
                canvas.drawRect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight(), borderPaint);
            }
            canvas.restore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewRect.set(0, 0, w, h);
        segRect.set(0,0, w, h);
        // center is also the pivot for pinch and rotation.
        center.set(w/2f,h/2f);

        DebugLog2.logMessage("onSizeChanged w = " + w + " h = " + h);

        // Refitting on a size change discards any user transform.
        fitDripMatrix();
        fitBgMatrix();
    }

    /**
     * 逻辑：
     * 移动：第二个触摸点还未按下
     * 缩放：两个触摸点按下
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        // Events with more than two pointers skip drag and pinch handling but still reach the
        // rotation detector.
        if (pointerCount <= 2) {
            int i = event.getActionMasked();
            switch (i) {
                case MotionEvent.ACTION_DOWN:
                    // lastTouch tracks the first finger, and the border shows for the whole
                    // gesture.
                    lastTouch.set((float) event.getX(0), (float) event.getY(0));
                    showBorder = true;
                    invalidate();

                    break;
                case MotionEvent.ACTION_UP:
                    scaling = false;
                    showBorder = false;
                    invalidate();

                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    secondTouch.set((float) event.getX(1), (float) event.getY(1));
                    // A pinch starts only when the fingers begin at least 120 px apart; closer
                    // fingers leave scaling false.
                    lastSpan = (float) Math.hypot(lastTouch.x - secondTouch.x, lastTouch.y - secondTouch.y);
                    scaling = lastSpan >= 120;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pointerCount == 1) {
                        // Once scaling is set, one-finger drags stay off until every finger lifts,
                        // because only ACTION_UP and ACTION_CANCEL clear it.
                        if (!scaling) {
                            // The drag moves the drip (editState 0), or otherwise the background,
                            // by the finger's delta.
                            float mx = (float) event.getX(0) - lastTouch.x;
                            float my = (float)event.getY(0) - lastTouch.y;
                            if (editState == 0) {
                                dripMatrix.postTranslate(mx, my);
                            } else {
                                bgMatrix.postTranslate(mx, my);
                            }
                            invalidate();
                            lastTouch.set((float) event.getX(0), (float) event.getY(0));
                        }
                    } else if (scaling) {
                        lastTouch.set((float) event.getX(0), (float) event.getY(0));
                        secondTouch.set((float) event.getX(1), (float) event.getY(1));

                        // Measured between the two live fingers, as lastTouch follows the first
                        // finger during a pinch. The span is floored at 50 px so the ratio never
                        // nears zero. Example: 200 to 250 scales by 1.25.
                        float span = (float) Math.hypot(lastTouch.x - secondTouch.x, lastTouch.y - secondTouch.y);
                        span = span < 50 ? 50 : span;

                        // Scaling is about the view center, not the fingers, and happens only
                        // while the previous span exceeds 120 px; lastSpan is updated either way.
                        if (lastSpan > 120) {
                            float scale = span / lastSpan;
                            if (editState == 0) {
                                dripMatrix.postScale(scale, scale, center.x, center.y);
                            } else {
                                bgMatrix.postScale(scale, scale, center.x, center.y);
                            }
                            invalidate();
                        }
                        lastSpan = span;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    scaling = false;
                    showBorder = false;
                    invalidate();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    DebugLog2.logMessage("ACTION_POINTER_UP");
                    // Re-anchors lastTouch on the finger that stays down, so the next delta or
                    // span starts from its real position.
                    int keep = event.getActionIndex() == 0 ? 1 : 0;
                    lastTouch.set(event.getX(keep), event.getY(keep));
                    break;
            }
        }
        // The rotation detector receives every event, whatever the pointer count.
        gestureDetector.onTouchEvent(event);

        return true;
    }

    /**
     * Scales the drip to the view width, centres it horizontally and anchors its bottom to the
     * view bottom. Example: a 1080x1920 view (center 540, 960) and a 540x540 drip give scale 2 and
     * offset (0, 840). Without a drip bitmap the size falls back to half the view dimensions.
     */
    private void fitDripMatrix() {
        int dw = dripBitmap == null ? (int) center.x : dripBitmap.getWidth();
        int dh = dripBitmap == null ? (int) center.y : dripBitmap.getHeight();
        float pScale = (2*center.x)/dw;
        dripMatrix.setScale(pScale, pScale);
        dripMatrix.postTranslate(center.x - dw/2f*pScale,(2*center.y - dh*pScale));
    }

    /**
     * Fits the background to the view width like the drip, but places it a third of the leftover
     * height down. Example: a 1080x1920 view and a 540x540 background give scale 2 and offset (0,
     * 280).
     */
    private void fitBgMatrix() {
        int dw = bgBitmap == null ? (int) center.x : bgBitmap.getWidth();
        int dh = bgBitmap == null ? (int) center.y : bgBitmap.getHeight();
        float pScale = (2*center.x)/dw;
        bgMatrix.setScale(pScale, pScale);
        bgMatrix.postTranslate(center.x - dw/2f*pScale,(2*center.y - dh*pScale)/3f);
    }

    /**
     * 切换编辑状态时使用
     */
    public void setEditState(int state) {
        // Selects which matrix gestures and the border act on.
        this.editState = state;
        invalidate();
    }

    public void setSegBitmap(Bitmap oriBitmap) {
        this.segBitmap = oriBitmap;
    }

    public void setOriBitmap(Bitmap oriBitmap) {
        this.oriBitmap = oriBitmap;
    }

    public void setBgBitmap(Bitmap bgBitmap) {
        this.bgBitmap = bgBitmap;
        // Refits the background at once, dropping any user transform; the fit uses center, which
        // onSizeChanged sets.
        fitBgMatrix();
    }

    public void setDripBitmap(Bitmap dripBitMap) {
        this.dripBitmap = dripBitMap;
        if (dripBitMap != null) {
            // drawContent paints the drip through this shader; with a null bitmap the drip is
            // skipped.
            dripPaint.setShader(new BitmapShader(dripBitMap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        fitDripMatrix();
    }

    public void setBgColor(int color) {
        bgColor = color;
    }

    /**
     * Renders drawContent into a bitmap the size of the cut-out, scaled by cut-out width over view
     * width. Example: a 2160-wide cut-out on a 1080-wide view scales by 2. Without a cut-out it
     * renders 1080x1080 at scale 1.
     */
    public Bitmap getResultBitmap() {
        Bitmap bitmap = null;
        try {
            int sWidth = segBitmap == null ? 1080 : segBitmap.getWidth();
            int seHeight = segBitmap == null ? 1080 : segBitmap.getHeight();
            float scale = sWidth / (center.x * 2);
            if (segBitmap == null) {
                scale = 1;
            }
            bitmap = Bitmap.createBitmap(sWidth, seHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(scale, scale);
            drawContent(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public int getBgColor() {
        return bgColor;
    }

    public Bitmap getBgBitmap() {
        return bgBitmap;
    }

    public Bitmap getSegBitmap() {
        return segBitmap;
    }

    /**
     * 重置drip和bg
     */
    public void reset() {
        // Returns to drip editing with identity matrices, no bitmaps and a white background. The
        // identity matrices stay until a setter or a size change refits them.
        setEditState(0);
        dripMatrix.reset();
        bgMatrix.reset();
        bgColor = Color.WHITE;
        bgBitmap = null;
        dripBitmap = null;
        segBitmap = null;
        invalidate();
    }
}
