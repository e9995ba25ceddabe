/*
 * Displays an original bitmap with a mask and two movable layers above it. The back and front
 * bitmaps share one matrix. A single-finger drag translates it, a wide two-finger pinch scales it
 * and a two-finger twist rotates it, with scaling and rotation about the view centre. Drawing
 * composites mask, back and front in an offscreen layer before that layer lands on the original.
 * getResultBitmap repeats this stack at the mask's or original's pixel size and puts the original
 * beneath it.
 */
package com.velritia.collage.ui.neo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import com.almeros.android.multitouch.gesturedetectors.RotateGestureDetector;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;

public class SegmentView extends AppCompatImageView {

    private static final String TAG = "SegmentView";

    private Bitmap me = null;
    private Bitmap maskBitmap = null;
    private Bitmap backBitmap = null;
    private Bitmap frontBitmap = null;
    private RectF viewRect = null;//视图尺寸
    private RectF dstRect = null;//图片目标尺寸
    private Paint paint = null;

    private PorterDuffXfermode dstOverMode = null;
    private PorterDuffXfermode srcOutMode = null;

    private boolean isPinching = false;//是否手势缩放之中
    /**
     * Transform for backBitmap and frontBitmap in view pixels. fitImage replaces it, gestures post
     * onto it, and clear resets it.
     */
    private Matrix mat = new Matrix();
    private PointF lastTouch = new PointF();
    private RectF layerRect = new RectF();

    private PointF secondTouch = new PointF();
    private PointF center = new PointF();
    /**
     * Pixel distance between the two pointers at the previous pinch step. It decides whether
     * pinching starts and is the divisor of each scale step.
     */
    private float lastSpan = 0;

    private int segmentType = 0;
    private RotateGestureDetector gestureDetector;
    protected ScaleGestureDetector.OnScaleGestureListener scaleListener;

    public SegmentView(Context context) {
        super(context);
        initialize(context);
    }

    public SegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        dstOverMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
        srcOutMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);

        viewRect = new RectF();
        dstRect = new RectF();

        setupGestureDetector();
    }


    private void setupGestureDetector() {
        gestureDetector = new RotateGestureDetector(getContext(), new RotateGestureDetector.SimpleOnRotateGestureListener() {
            @Override
            public boolean onRotate(RotateGestureDetector detector) {
                // The rotation delta is negated before posting, and the matrix turns about the
                // view centre rather than about the touch point.
                mat.postRotate(-detector.getRotationDegreesDelta(), center.x, center.y);
                invalidate();
                return true;
            }
        });
    }

    private void fitImage() {
        int imageWith = (int) center.x;
        if (frontBitmap != null)
            imageWith = frontBitmap.getWidth();
        else if (backBitmap != null)
            imageWith = backBitmap.getWidth();

        int imageHeight = (int) center.y;
        if (frontBitmap != null)
            imageHeight = frontBitmap.getHeight();
        else if (backBitmap != null)
            imageHeight = backBitmap.getHeight();

        // By default the image width is fitted to the view width (center.x * 2). Example: a
        // 540-wide image in a 1080-wide view gives scale 2, and the translate puts its centre on
        // the view centre: 540 - 270*2 = 0. With no bitmap, the size falls back to the centre
        // coordinates, giving scale 2.
        float zoomS = center.x * 2 / imageWith;
        //适配图片的高度
        if (segmentType == 1) {
            // For type 1 the scale instead maps image height to the screen width minus 168dp and
            // two 10dp margins.
            float w = (DensityUtil.getScreenWidth() - DensityUtil.dp2px(168) - DensityUtil.dp2px(10) * 2) / 1.0f;
            zoomS = w / imageHeight;
        }

        //matrix需要先scale 缩放再偏移 translate
        mat.setScale(zoomS, zoomS);
        // setScale above replaces the whole matrix, so each refit discards earlier drags, pinches
        // and rotations. The translate is posted after scaling, so it is in view pixels.
        mat.postTranslate(center.x - imageWith / 2.0f * zoomS, center.y - imageHeight / 2.0f * zoomS);
    }

    /**
     * Keeps the original bitmap and segment type. Only the layers, mask and transform are dropped.
     */
    public void clear() {
        mat.reset();
        backBitmap = null;
        frontBitmap = null;
        maskBitmap = null;
        invalidate();
    }

    public Bitmap getMaskBitmap() {
        return maskBitmap;
    }

    public Bitmap getResultBitmap() {
        Bitmap resultBitmap = null;
        try {
            int imageWith = 1080;
            if (maskBitmap != null)
                imageWith = maskBitmap.getWidth();
            else if (me != null)
                imageWith = me.getWidth();

            int imageHeight = 1080;
            if (maskBitmap != null)
                imageHeight = maskBitmap.getHeight();
            else if (me != null)
                imageHeight = me.getHeight();

            // Matrix coordinates are view pixels, so the canvas is scaled by output width over
            // view width. Example: a 2160-wide mask in a 1080-wide view gives 2. Width and height
            // fall back to 1080 when neither mask nor original is set.
            float zoomS = imageWith * 1.0f / (center.x * 2);

            //创建图片 不需要可以显示的
            resultBitmap = Bitmap.createBitmap(imageWith, imageHeight,
                    android.graphics.Bitmap.Config.ARGB_8888);
            Canvas mCanvas = new Canvas(resultBitmap);
            paint.setXfermode(null);
            if (maskBitmap != null) {
                mCanvas.drawBitmap(maskBitmap, 0f, 0f, paint);
            }

            //先绘制mask 然后再绘制 前景
            mCanvas.save();
            mCanvas.scale(zoomS, zoomS);

            paint.setXfermode(srcOutMode);
            if (backBitmap != null) {
                mCanvas.drawBitmap(backBitmap, mat, paint);
            }
            paint.setXfermode(null);
            if (frontBitmap != null) {
                mCanvas.drawBitmap(frontBitmap, mat, paint);
            }
            mCanvas.restore();


            // DST_OVER adds the original only where the result is not already opaque, so it shows
            // beneath the composited layers.
            paint.setXfermode(dstOverMode);
            mCanvas.drawBitmap(me, 0f, 0f, paint);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        layerRect.set(viewRect);

        //先绘制原图
        canvas.drawBitmap(me, null, dstRect, paint);

        // Inside this offscreen layer, SRC_OUT keeps back-bitmap pixels only where the layer was
        // transparent and clears what lay under them. The layer confines that erase to the mask,
        // so the original drawn above is untouched.
        int count = canvas.saveLayer(layerRect, paint, Canvas.ALL_SAVE_FLAG);
        paint.setXfermode(null);
        if (maskBitmap != null) {
            canvas.drawBitmap(maskBitmap, null, dstRect, paint);
        }

        paint.setXfermode(srcOutMode);
        if (backBitmap != null) {
            canvas.drawBitmap(backBitmap, mat, paint);
        }
        paint.setXfermode(null);
        if (frontBitmap != null) {
            canvas.drawBitmap(frontBitmap, mat, paint);
        }

        canvas.restoreToCount(count);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewRect.set(0, 0, w, h);
        dstRect.set(0, 0, w, h);
        // center feeds fitImage, the gesture pivots and getResultBitmap's scale. Fits made before
        // the first size change used a zero centre and are redone here.
        center.set(w * 1.0f / 2, h * 1.0f / 2);
        DebugLog2.logMessage("onSizeChanged w = " + w + " h = " + h);

        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int count = event.getPointerCount();

        // With more than two pointers, movement and rotation are skipped, but the event is still
        // consumed.
        if (count <= 2) {
            //多点触摸
            switch (event.getActionMasked()) {

                case MotionEvent.ACTION_DOWN:
                    lastTouch.set(event.getX(0), event.getY(0));
                    //按下开始
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (count == 1) {
                        //拖动
                        if (!isPinching) {
                            // A single-finger drag moves the layers by the change since the last
                            // event. isPinching is cleared only on ACTION_UP or ACTION_CANCEL, so
                            // after a pinch the remaining finger does not drag.
                            float moveX = event.getX(0) - lastTouch.x;
                            float moveY = event.getY(0) - lastTouch.y;
                            mat.postTranslate(moveX, moveY);
                            invalidate();
                            lastTouch.set(event.getX(0), event.getY(0));
                        }
                    } else {
                        if (isPinching) {
                            lastTouch.set(event.getX(0), event.getY(0));
                            secondTouch.set(event.getX(1), event.getY(1));
                            // lastTouch follows the first pointer during a pinch, so the span runs
                            // between the two live pointers.
                            float span = (float) Math.hypot(lastTouch.x - secondTouch.x, lastTouch.y - secondTouch.y);
                            // Span is floored at 50, and a step only scales when the previous span
                            // exceeded 120. Example: going from 200 to 240 scales by 1.2 about the
                            // view centre.
                            if (span < 50) {
                                span = 50;
                            }
                            if (lastSpan > 120) {
                                float moveS = span / lastSpan;
                                mat.postScale(moveS, moveS, center.x, center.y);
                                invalidate();
                            }
                            lastSpan = span;

                        }

                    }

                    break;

                case MotionEvent.ACTION_UP:
                    isPinching = false;
                    //脱离触摸 结束
                    break;
                case MotionEvent.ACTION_CANCEL:
                    isPinching = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    secondTouch.set(event.getX(1), event.getY(1));
                    // Pinching starts only when the second finger lands at least 120 px from the
                    // first finger's last recorded position.
                    lastSpan = (float) Math.hypot(lastTouch.x - secondTouch.x, lastTouch.y - secondTouch.y);
                    isPinching = lastSpan >= 120;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    DebugLog2.logMessage("ACTION_POINTER_UP");
                    // lastTouch moves to the finger that stays down, so a following drag does not
                    // jump.
                    int keep = event.getActionIndex() == 0 ? 1 : 0;
                    lastTouch.set(event.getX(keep), event.getY(keep));
                    break;

            }


        }
        // Only two-pointer events reach the rotate detector.
        if (count == 2) {
            //手势
            gestureDetector.onTouchEvent(event);
        }


        return true;
    }


    public void setMaskBitmap(Bitmap maskBitmap) {
        this.maskBitmap = maskBitmap;
    }

    public void setSegmentType(int segmentType) {
        this.segmentType = segmentType;
    }

    public void setOriBitmap(Bitmap me) {
        this.me = me;
    }

    /**
     * Setting either layer refits the matrix. setMaskBitmap and setOriBitmap neither refit nor
     * invalidate.
     */
    public void setBackBitmap(Bitmap sectionBitmap) {
        this.backBitmap = sectionBitmap;
        fitImage();
    }

    public void setFrontBitmap(Bitmap sectionBitmap) {
        this.frontBitmap = sectionBitmap;
        fitImage();
    }

}
