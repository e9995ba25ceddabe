/*
 * Shows one bitmap as a movable, scalable and rotatable collage item inside a parent FrameLayout.
 * The committed rotation and scale (lastAngle, lastScale) combine with an in-progress gesture
 * (pendingAngle, pendingScale). updateMatrix turns them into the rotated corner points, a padded
 * bounding box and the draw matrix. updateLayoutParams then sizes the view to that box and centres
 * it on centerPoint. A flip is kept as a separately rendered flippedBitmap, which is drawn
 * whenever either flip factor is -1. containsPoint, the corner getters and drawImage move the
 * box-local corners into parent coordinates, and the item size must be set before setBitmap.
 */
package com.velritia.collage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.velritia.collage.ui.custom.text.QuadrangleUtils;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collagemaker.R;

public class FreeStyleImageView extends View {
    private final String tag = "FreeStyleImageView";

    /**
     * Shift computed in setRectangle that moves the rotated rectangle from its own frame into the
     * view's box, so the rectangle's centre sits at the box centre; updateMatrix reuses it as the
     * final translation.
     */
    private int offsetX, offsetY;
    private Matrix drawMatrix;
    /**
     * Holds only the current ±1 flip scales and is reset before each mirrored copy is made.
     */
    Matrix flipMatrix;
    private Paint fillPaint;
    private Paint borderPaint;
    private int borderWidth;
    /**
     * flippedBitmap is a mirrored copy of sourceBitmap, drawn in its place whenever flipScaleX or
     * flipScaleY is -1.
     */
    private Bitmap sourceBitmap, flippedBitmap;
    public int mode = 0;
    /**
     * Ratio of item units to bitmap pixels, itemWidth divided by the bitmap width; a 400 px wide
     * bitmap with itemWidth 200 gets 0.5.
     */
    private float baseScale = 1f;
    /**
     * Item size before the user's scale; setBitmap reads itemWidth, so it must be set first.
     */
    private float itemWidth = 1f;
    private float itemHeight = 1f;
    /**
     * Each is 1 or -1, and each flip call negates one of them.
     */
    private float flipScaleX, flipScaleY;

    // 四个角的点
    private PointF cornerLT, cornerRT, cornerRB, cornerLB;
    /**
     * The axis-aligned bounds of the rotated corners plus padding; this becomes the view's layout
     * size after updateLayoutParams, and the corner fields above are local to this box.
     */
    private int boxWidth, boxHeight;

    /**
     * Committed rotation in degrees and committed scale; the effective values are lastAngle -
     * pendingAngle and lastScale * pendingScale.
     */
    public float lastAngle = 0;
    public float lastScale = 1;
    /**
     * Gesture values folded into lastAngle and lastScale by commitTransform, which then resets
     * them to the neutral 0 and 1.
     */
    private float pendingAngle = 0;
    private float pendingScale = 1;

    /**
     * Centre of the view's box in parent coordinates; updateLayoutParams, containsPoint and
     * drawImage all place the box around it.
     */
    private PointF centerPoint = new PointF(0, 0);
    private PointF boundTL, boundTR, boundBR, boundBL;


    /**
     * Extra pixels added to each bounding dimension, so half of it ends up as margin on each side
     * of the rotated rectangle.
     */
    private int padding = DensityUtil.dp2px(20.0f);

    private DrawFilter drawFilter;

    public FreeStyleImageView(Context context) {
        super(context);
        // Every constructor starts unflipped and builds the same paints and matrix.
        flipScaleX = flipScaleY = 1;
        flipMatrix = new Matrix();
        initPaints();
    }

    public FreeStyleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        flipScaleX = flipScaleY = 1;
        flipMatrix = new Matrix();
        initPaints();
    }

    public FreeStyleImageView(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        flipScaleX = flipScaleY = 1;
        flipMatrix = new Matrix();
        initPaints();
    }

    /**
     * Returns a new point and leaves the source unchanged.
     */
    private PointF translatePoint(PointF src, int dx, int dy) {
        return new PointF(src.x + dx, src.y + dy);
    }

    /**
     * Width and height of the axis-aligned box around the four points, each plus padding; corners
     * spanning x 0..100 and y 0..50 give (100 + P, 50 + P).
     */
    private PointF boundingSize(PointF ltPt, PointF rtPt, PointF rbPt, PointF lbPt) {
        PointF size = new PointF(0, 0);
        float maxX = ltPt.x;
        if (rtPt.x > maxX) maxX = rtPt.x;
        if (rbPt.x > maxX) maxX = rbPt.x;
        if (lbPt.x > maxX) maxX = lbPt.x;
        float minX = ltPt.x;
        if (rtPt.x < minX) minX = rtPt.x;
        if (rbPt.x < minX) minX = rbPt.x;
        if (lbPt.x < minX) minX = lbPt.x;
        size.x = (maxX - minX) + padding;

        float maxY = ltPt.y;
        if (rtPt.y > maxY) maxY = rtPt.y;
        if (rbPt.y > maxY) maxY = rbPt.y;
        if (lbPt.y > maxY) maxY = lbPt.y;
        float minY = ltPt.y;
        if (rtPt.y < minY) minY = rtPt.y;
        if (rbPt.y < minY) minY = rbPt.y;
        if (lbPt.y < minY) minY = lbPt.y;
        size.y = (maxY - minY) + padding;

        return size;
    }

    /**
     * 初始画笔
     */
    private void initPaints() {
        // Adds anti-aliasing, bitmap filtering and dithering to every draw on a canvas this filter
        // is set on.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);


        // The border starts hidden and is only drawn while borderWidth > 0; the stroke is
        // borderWidth times the compose_bk_width dimension.
        borderWidth = 0;
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(borderWidth * getResources().getDimension(R.dimen.compose_bk_width));
        drawMatrix = new Matrix();
    }

    /**
     * 在父窗口上画
     */
    public void drawImage(Canvas canvas, float viewScale, Paint mPaint) {
        // Draws onto another canvas, with viewScale applied to the size, the rotation pivot and
        // the position. sourceBitmap must be set.
        int bitmapWidth = (int) itemWidth;
        int bitmapHeight = (int) itemHeight;
        float trueAngle = lastAngle - pendingAngle;
        float trueScale = lastScale * pendingScale;
        // Scales to the item's current size times viewScale, rotates about that scaled image's
        // centre, then shifts the centre to centerPoint times viewScale; item width 100, trueScale
        // 2, viewScale 0.5 and centerPoint.x 300 give pivot x 50 and left edge (300 - 100) * 0.5 =
        // 100.
        Matrix matrix = new Matrix();
        //缩放
        matrix.postScale(trueScale * baseScale * viewScale, trueScale * baseScale * viewScale);
        //旋转
        matrix.postRotate(trueAngle, (bitmapWidth * trueScale) * viewScale / 2.0f, (bitmapHeight * trueScale) * viewScale / 2.0f);
        //移动
        matrix.postTranslate((centerPoint.x - (bitmapWidth * trueScale) / 2) * viewScale, (centerPoint.y - (bitmapHeight * trueScale) / 2) * viewScale);
        mPaint.setFilterBitmap(true);
        // The filter stays set on the given canvas after this call returns.
        canvas.setDrawFilter(drawFilter);
        canvas.drawBitmap((flipScaleY == 1 && flipScaleX == 1) ? sourceBitmap : flippedBitmap, matrix, mPaint);
        // Corners are box-local, so adding the box's top-left (centerPoint minus half the box)
        // moves them into parent coordinates before scaling by viewScale.
        if (borderWidth > 0) {
            float leftX = centerPoint.x - boxWidth / 2;
            float topY = centerPoint.y - boxHeight / 2;
            canvas.drawLine((cornerLT.x + leftX) * viewScale, (cornerLT.y + topY) * viewScale, (cornerRT.x + leftX) * viewScale, (cornerRT.y + topY) * viewScale, borderPaint);
            canvas.drawLine((cornerRT.x + leftX) * viewScale, (cornerRT.y + topY) * viewScale, (cornerRB.x + leftX) * viewScale, (cornerRB.y + topY) * viewScale, borderPaint);
            canvas.drawLine((cornerRB.x + leftX) * viewScale, (cornerRB.y + topY) * viewScale, (cornerLB.x + leftX) * viewScale, (cornerLB.y + topY) * viewScale, borderPaint);
            canvas.drawLine((cornerLB.x + leftX) * viewScale, (cornerLB.y + topY) * viewScale, (cornerLT.x + leftX) * viewScale, (cornerLT.y + topY) * viewScale, borderPaint);
        }
    }


    /**
     * 翻转水平
     */
    public void flipHorizontal() {
        // The copy is always rebuilt from sourceBitmap with both current factors, so a second
        // horizontal flip returns to the unflipped bitmap; sourceBitmap must already be set.
        flipScaleX *= -1;
        flipMatrix.reset();
        flipMatrix.postScale(flipScaleX, flipScaleY);
        flippedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), flipMatrix, true);
        invalidate();
    }

    //翻转垂直
    public void flipVertical() {
        flipScaleY *= -1;
        flipMatrix.reset();
        flipMatrix.postScale(flipScaleX, flipScaleY);
        flippedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), flipMatrix, true);
        invalidate();
    }

    //获取中心点
    public PointF getCenterPoint() {
        // Returns the live field, so a caller that changes it moves the item.
        return centerPoint;
    }

    //左下角顶点坐标
    public Point getLBpt() {
        // Adds the box's top-left to a box-local corner, truncating each term to int; corner
        // (10.7, 5), centre (200.9, 100) and box 120x80 give (150, 65).
        return new Point((int) cornerLB.x + (int) centerPoint.x - boxWidth / 2,
                (int) cornerLB.y + (int) centerPoint.y - boxHeight / 2);
    }

    //左上角顶点坐标
    public Point getLTpt() {
        return new Point((int) cornerLT.x + (int) centerPoint.x - boxWidth / 2,
                (int) cornerLT.y + (int) centerPoint.y - boxHeight / 2);
    }

    public float getLastAngle() {
        return lastAngle;
    }

    public float getLastScale() {
        return lastScale;
    }

    //右下角顶点坐标
    public Point getRBpt() {
        return new Point((int) cornerRB.x + (int) centerPoint.x - boxWidth / 2,
                (int) cornerRB.y + (int) centerPoint.y - boxHeight / 2);
    }

    //右上角顶点坐标
    public Point getRTpt() {
        return new Point((int) cornerRT.x + (int) centerPoint.x - boxWidth / 2,
                (int) cornerRT.y + (int) centerPoint.y - boxHeight / 2);
    }

    /**
     * 判断某一点是否在该视图上
     */
    public boolean containsPoint(float x, float y) {
        // The corners are built in the frame of centerPoint, so x and y must be given in that
        // frame too.
        float leftX = centerPoint.x - boxWidth / 2;
        float topY = centerPoint.y - boxHeight / 2;
        PointF pointFLT = new PointF(cornerLT.x + leftX, cornerLT.y + topY);
        PointF pointFRT = new PointF(cornerRT.x + leftX, cornerRT.y + topY);
        PointF pointFRB = new PointF(cornerRB.x + leftX, cornerRB.y + topY);
        PointF pointFLB = new PointF(cornerLB.x + leftX, cornerLB.y + topY);
        return QuadrangleUtils.containsPointF(pointFLT, pointFRT, pointFRB, pointFLB, new PointF(x, y));
    }

    /**
     * Recreates flippedBitmap from the current factors without toggling either one or requesting a
     * redraw.
     */
    public void rebuildFlippedBitmap() {
        flipMatrix.reset();
        flipMatrix.postScale(flipScaleX, flipScaleY);
        flippedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), flipMatrix, true);
    }

    /**
     * The effective angle and scale are the same before and after; lastAngle 30 with pendingAngle
     * 10 gives 20 both ways.
     */
    public void commitTransform() {
        lastScale *= pendingScale;
        lastAngle -= pendingAngle;
        pendingScale = 1;
        pendingAngle = 0;
    }

    /**
     * Rotates point about center by angle degrees (clockwise on screen, since y grows downward)
     * and rounds the offset to whole pixels.
     */
    public PointF rotatePoint(PointF center, PointF point, float angle) {
        double radian, radian1;
        int dp, dq;
        double radius;
        double dx, dy;
        dx = point.x - center.x;
        dy = point.y - center.y;
        PointF newPoint = new PointF();

        radius = Math.sqrt(dx * dx + dy * dy);

        // A point on the centre has no direction, so the center object itself is returned rather
        // than a new point.
        if (dx == 0 && dy == 0) {
            return center;
        }

        // Recovers the offset's direction in [0, 2π) with asin per quadrant; offset (-1, -1) takes
        // the third branch, giving π + π/4.
        if (dx >= 0 && dy >= 0) {
            radian = Math.asin(dy / radius);
        } else if (dx < 0 && dy >= 0) {
            radian = Math.PI / 2 + Math.asin(Math.abs(dx) / radius);

        } else if (dx < 0 && dy < 0) {
            radian = Math.PI + Math.asin(Math.abs(dy) / radius);
        } else {
            radian = Math.PI * 3 / 2 + Math.asin(dx / radius);
        }

        // Example: center (50, 50), point (100, 50) and angle 90 give direction 0, new direction
        // π/2 and the result (50, 100).
        radian1 = toRadians(toDegrees(radian) + angle);

        dp = (int) Math.round(Math.cos(radian1) * radius);
        dq = (int) Math.round(Math.sin(radian1) * radius);
        newPoint.x = dp;
        newPoint.y = dq;
        newPoint.x = newPoint.x + center.x;
        newPoint.y = newPoint.y + center.y;

        return newPoint;
    }

    public double toRadians(double angle) {
        return angle * Math.PI / 180;
    }

    public double toDegrees(double radian) {
        return radian * 180 / Math.PI;
    }

    public void offsetCenter(float offsetX, float OffsetY) {
        centerPoint.set(centerPoint.x + offsetX, centerPoint.y + OffsetY);
    }

    public void setCenter(float x, float y) {
        centerPoint.set(x, y);
    }

    public void setItemSize(float w, float h) {
        itemWidth = w;
        itemHeight = h;
    }

    public void setItemWidth(float w) {
        itemWidth = w;
    }

    public void setItemHeight(float h) {
        itemHeight = h;
    }

    public void setLastAngle(float angle) {
        lastAngle = angle;
    }

    public void setLastScale(float scale) {
        lastScale = scale;
    }

    /**
     * The pending angle is subtracted from lastAngle, so it turns the item the opposite way to
     * lastAngle.
     */
    public void setNewAngle(float angle) {
        pendingAngle = angle;
    }

    public void setNewScale(float scale) {
        pendingScale = scale;
    }

    /**
     * Rotates the rectangle about its centre, sizes the box around the result and moves the
     * corners into it; (0, 0, 100, 50) at angle 0 gives a (100 + P) by (50 + P) box with the
     * corners shifted by P/2, truncated.
     */
    public void setRectangle(int ltx, int lty, int rbx, int rby, float angle) {

        PointF lt = new PointF(ltx, lty);
        PointF rt = new PointF(rbx, lty);
        PointF rb = new PointF(rbx, rby);
        PointF lb = new PointF(ltx, rby);
        // Integer division, so odd sums round down: (0 + 101) / 2 = 50.
        PointF center = new PointF((ltx + rbx) / 2, (lty + rby) / 2);
        PointF boundingSize;

        cornerLT = rotatePoint(center, lt, angle);
        cornerRT = rotatePoint(center, rt, angle);
        cornerRB = rotatePoint(center, rb, angle);
        cornerLB = rotatePoint(center, lb, angle);

        boundingSize = boundingSize(cornerLT, cornerRT, cornerRB, cornerLB);
        offsetX = (int) (boundingSize.x / 2.0f - center.x);
        offsetY = (int) (boundingSize.y / 2.0f - center.y);
        cornerLT = translatePoint(cornerLT, offsetX, offsetY);
        cornerRT = translatePoint(cornerRT, offsetX, offsetY);
        cornerRB = translatePoint(cornerRB, offsetX, offsetY);
        cornerLB = translatePoint(cornerLB, offsetX, offsetY);
        boxWidth = (int) boundingSize.x;
        boxHeight = (int) boundingSize.y;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setBitmap has been called.
        if (null == sourceBitmap) {
            return;
        }
        canvas.setDrawFilter(drawFilter);
        if (flipScaleY == 1 && flipScaleX == 1) {
            canvas.drawBitmap(sourceBitmap, drawMatrix, fillPaint);
        } else {
            canvas.drawBitmap(flippedBitmap, drawMatrix, fillPaint);
        }
        // These corners are already in the view's own box frame, so they are drawn without an
        // offset.
        if (borderWidth > 0) {
            canvas.drawLine(cornerLT.x, cornerLT.y, cornerRT.x, cornerRT.y, borderPaint);
            canvas.drawLine(cornerRT.x, cornerRT.y, cornerRB.x, cornerRB.y, borderPaint);
            canvas.drawLine(cornerRB.x, cornerRB.y, cornerLB.x, cornerLB.y, borderPaint);
            canvas.drawLine(cornerLB.x, cornerLB.y, cornerLT.x, cornerLT.y, borderPaint);
        }
    }

    /**
     * Switches between hidden (0) and a width of one dimension unit.
     */
    public void toggleBorder() {
        if (borderWidth == 0) {
            borderWidth = 1;
        } else {
            borderWidth = 0;
        }
        if (borderPaint != null) {
            borderPaint.setStrokeWidth(borderWidth * getResources().getDimension(R.dimen.compose_bk_width));
        }
        invalidate();
    }

    /**
     * 更新矩阵
     */
    public void updateMatrix() {
        // The matrix scales bitmap pixels to the scaled item size, rotates about that image's
        // centre, then moves that centre to the box centre using the offset setRectangle has just
        // computed.
        float trueScale = pendingScale * lastScale;
        float trueAngle = lastAngle - pendingAngle;
        float trueWidth = itemWidth * trueScale;
        float trueHeight = itemHeight * trueScale;
        setRectangle(0, 0, (int) trueWidth, (int) trueHeight, trueAngle);
        updateCorners();
        drawMatrix.reset();
        drawMatrix.postScale(trueScale * baseScale, trueScale * baseScale);
        drawMatrix.postRotate(trueAngle, trueWidth / 2f, trueHeight / 2f);
        drawMatrix.postTranslate(offsetX, offsetY);
        invalidate();


    }

    private void updateCorners() {
        float trueScale = pendingScale * lastScale;
        float trueAngle = lastAngle - pendingAngle;
        float trueWidth = itemWidth * trueScale + padding / 2;
        float trueHeight = itemHeight * trueScale + padding / 2;
        PointF center = new PointF(trueWidth / 2.0f, trueHeight / 2.0f);
        int offX = (int) (boxWidth / 2.0f - center.x);
        int offY = (int) (boxHeight / 2.0f - center.y);

        boundTL = rotatePoint(center, new PointF(0, 0), trueAngle);
        boundTR = rotatePoint(center, new PointF(trueWidth, 0), trueAngle);
        boundBR = rotatePoint(center, new PointF(trueWidth, trueHeight), trueAngle);
        boundBL = rotatePoint(center, new PointF(0, trueHeight), trueAngle);

        boundTL = translatePoint(boundTL, offX, offY);
        boundTR = translatePoint(boundTR, offX, offY);
        boundBR = translatePoint(boundBR, offX, offY);
        boundBL = translatePoint(boundBL, offX, offY);

    }

    public void setBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        // Derives baseScale from itemWidth, so the item size must be set first, and the matrix is
        // rebuilt straight away.
        baseScale = (float) itemWidth / (float) bitmap.getWidth();
        updateMatrix();
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        if (borderPaint != null) {
            borderPaint.setStrokeWidth(borderWidth * getResources().getDimension(R.dimen.compose_bk_width));
        }
        invalidate();
    }


    public void updateLayoutParams() {
        // Top-left, truncated to int, that centres the box on centerPoint.
        int left = (int) (centerPoint.x - boxWidth / 2);
        int top = (int) (centerPoint.y - boxHeight / 2);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        // START|TOP makes the margins count from the parent's top-left; the MATCH_PARENT size is
        // replaced by the box size on the next lines.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.width = boxWidth;
        layoutParams.height = boxHeight;
        setLayoutParams(layoutParams);
        requestLayout();
        invalidate();
    }

}
