/*
 * Draws the crop frame over the image: a translucent white outline and a three-by-three grid inset
 * by padding, four corner images at the outer bounds, and, in free mode, a handle centred on each
 * side. Sizes are fixed in dp at construction, and getters expose the point, minimum and edge
 * sizes in pixels.
 */
package com.velritia.collage.ui.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.velritia.collage.App;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collagemaker.R;

public class FloatDrawable extends Drawable {
    private Drawable topLeftPoint;
    private Drawable bottomLeftPoint;
    private Drawable topRightPoint;
    private Drawable bottomRightPoint;

    private Drawable horizontalHandle;
    private Drawable verticalHandle;

    /**
     * Controls only whether the four side handles are drawn.
     */
    private boolean freeMode = false;

    private Paint paint = new Paint();
    private Context context;

    /**
     * Pixel sizes computed once from dp: cornerSize is the side of each corner image, edgeSize
     * sets a handle's length along its side, handleLength its thickness, and padding the inset of
     * the outline and grid.
     */
    int cornerSize;
    int edgeSize;
    int handleLength;
    int padding;

    public FloatDrawable(Context context) {

        // Alpha 93 of 255 makes the white lines about 36 percent opaque.
        paint.setARGB(93, 255, 255, 255);
        paint.setStrokeWidth(DensityUtil.dp2px(App.getInstance().getApplicationContext(), 1));
        paint.setStyle(Paint.Style.STROKE);

        paint.setAntiAlias(true);

        cornerSize = DensityUtil.dp2px(App.getInstance().getApplicationContext(), 20);
        edgeSize = DensityUtil.dp2px(App.getInstance().getApplicationContext(), 47);
        handleLength = DensityUtil.dp2px(App.getInstance().getApplicationContext(), 6);
        padding = DensityUtil.dp2px(App.getInstance().getApplicationContext(), 3);

        this.context = context;
        this.initDrawables();
    }

    private void initDrawables(){
        topLeftPoint = context.getResources().getDrawable(R.drawable.ui_crop_clip_point_lt);
        bottomLeftPoint = context.getResources().getDrawable(R.drawable.ui_crop_clip_point_lb);
        bottomRightPoint = context.getResources().getDrawable(R.drawable.ui_crop_clip_point_rb);
        topRightPoint = context.getResources().getDrawable(R.drawable.ui_crop_clip_point_rt);

        horizontalHandle = context.getResources().getDrawable(R.drawable.ui_crop_clip_hpoint);
        verticalHandle = context.getResources().getDrawable(R.drawable.ui_crop_clip_vpoint);

        this.paint.setTextSize(DensityUtil.dp2px(context, 16));
    }

    /**
     * Point width and height are both 30 dp, apart from the 20 dp drawn size of the corner images.
     */
    public int getPointWidth() {
        return DensityUtil.dp2px(context, 30);
    }

    public int getPointHeight(){
        return DensityUtil.dp2px(context, 30);
    }

    public int getMinSize() {
        return DensityUtil.dp2px(context, 24);
    }

    public int getEdgeSize(){
        return edgeSize;
    }

    // 绘制rect
    @Override
    public void draw(Canvas canvas) {
        int left = this.getBounds().left;
        int top = this.getBounds().top;
        int right = this.getBounds().right;
        int bottom = this.getBounds().bottom;

        // frame and grid are inset by the padding, corners use the outer bounds
        int innerLeft = left + padding;
        int innerTop  = top  + padding;
        int innerRight = right - padding;
        int innerBottom = bottom - padding;

        int w = innerRight - innerLeft;
        int h = innerBottom - innerTop;

        Rect rect = new Rect(innerLeft, innerTop, innerRight, innerBottom);

        // 绘制rect边框
        canvas.drawRect(rect, this.paint);

        // 绘制Rect网格线
        int s = w / 3;
        // With an inner width of 300 px the vertical lines fall 100 and 200 px from innerLeft;
        // integer division can leave the last third slightly wider.
        canvas.drawLine(innerLeft + s, innerTop, innerLeft + s, innerBottom, this.paint);
        s = w * 2 / 3;
        canvas.drawLine(innerLeft + s, innerTop, innerLeft + s, innerBottom, this.paint);

        s = h / 3;
        canvas.drawLine(innerLeft, innerTop + s, innerRight, innerTop + s, this.paint);
        s = h * 2 / 3;
        canvas.drawLine(innerLeft, innerTop + s, innerRight, innerTop + s, this.paint);

        // 绘制4个角边框
        this.topLeftPoint.setBounds(left, top,
                left + cornerSize, top + cornerSize);
        // Each corner image is a cornerSize square flush with one outer corner.
        this.topLeftPoint.draw(canvas);
        this.topRightPoint.setBounds(right - cornerSize, top,
                right, top + cornerSize);
        this.topRightPoint.draw(canvas);
        this.bottomLeftPoint.setBounds(left, bottom - cornerSize,
                left + cornerSize, bottom);
        this.bottomLeftPoint.draw(canvas);
        this.bottomRightPoint.setBounds(right - cornerSize, bottom - cornerSize,
                right, bottom);
        this.bottomRightPoint.draw(canvas);

        if(freeMode) {
            // 绘制四个边上的Handle
            int x1 = (innerLeft + innerRight) / 2;
            // Handles are centred on the midpoints of the inner edges.
            int y1 = (innerTop + innerBottom) / 2;

            // Each handle spans two thirds of edgeSize along its side and two thirds of
            // handleLength across it, straddling the edge; with edgeSize 141 px and handleLength
            // 18 px a handle is 94 by 12 px.
            int dw = this.getEdgeSize() / 3;
            int dh = this.handleLength / 3;

            {
                horizontalHandle.setBounds(x1 - dw, innerTop - dh,
                        x1 + dw, innerTop + dh);
                horizontalHandle.draw(canvas);

                horizontalHandle.setBounds(x1 - dw, innerBottom - dh,
                        x1 + dw, innerBottom + dh);
                horizontalHandle.draw(canvas);
            }

            {
                verticalHandle.setBounds(innerLeft - dh, y1 - dw,
                        innerLeft + dh, y1 + dw);
                verticalHandle.draw(canvas);


                verticalHandle.setBounds(innerRight - dh, y1 - dw,
                        innerRight + dh, y1 + dw);
                verticalHandle.draw(canvas);
            }
        }
    }

    @Override
    public void setBounds(Rect bounds) {
        final Rect oldBound = new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom);
        super.setBounds(oldBound);
    }

    /**
     * Alpha and colour filters are ignored, so the paint's fixed colour always applies.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    /**
     * Reported as translucent because the lines are partly transparent and the rest of the bounds
     * is left unpainted.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public boolean isFreeMode() {
        return freeMode;
    }

    public int getPadding() {
        return padding;
    }

    public void setFreeMode(boolean freeMode) {
        this.freeMode = freeMode;
    }
}
