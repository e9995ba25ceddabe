/*
 * Draws the selection frame of a sticker as four lines through four corner points, and puts the
 * delete, rotate-scale and flip icons on three of them. A caller sets the points and the draw
 * flag, then calls refresh. onDraw sets each icon's bounds from its point, and the hit tests read
 * those same bounds. So a touch only matches where an icon was last drawn.
 */
package com.velritia.collage.stickers.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.velritia.collagemaker.R;
import com.velritia.collage.util.DensityUtil;

/********************
 * 绘制贴图边框以及【删除】、【旋转缩放】、【翻转】操作按钮的视图。
 *
 */
public class StickerActionView extends View {
    /**
     * Handle size in dp. Each icon spans two thirds of it: at density 3 this is 120 px, so the
     * icon rect is 80 px wide around its point.
     */
    public static int handleSize = 40;
    /**
     * All four points are dereferenced in onDraw while needDraw is true, so a null point there
     * throws NullPointerException.
     */
    PointF deleteCenter, rotateCenter, lbCenter, flipCenter;       //操作点中心的位置

    Drawable deleteDrawable = null;
    Drawable rotateDrawable = null;
    Drawable flipDrawable = null;

    private Paint linePaint;
    private Paint dashPaint;
    private Path linePath;

    private PointF foreHeadPoint;

    boolean needDraw = false;
    boolean needShowLine = false;
    public StickerActionView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        deleteDrawable = context.getResources().getDrawable(R.mipmap.lsq_style_default_edit_icon_text_drag_cancel);
        rotateDrawable = context.getResources().getDrawable(R.mipmap.lsq_style_default_edit_icon_text_drag_rotate_scale);
        flipDrawable = context.getResources().getDrawable(R.mipmap.btn_flip);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int width = (int)getContext().getResources().getDimension(R.dimen.compose_bk_width);
        linePaint.setStrokeWidth(width);
        linePaint.setColor(getResources().getColor(R.color.mid_blue));
        linePaint.setStyle(Paint.Style.STROKE);

        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setAntiAlias(true);
        //虚虚实实线画笔宽度
        dashPaint.setStrokeWidth(width * 2);
        // Dash and gap are each four times the frame stroke width, starting with no phase offset.
        dashPaint.setPathEffect(new DashPathEffect(new float[] { width * 4, width * 4 }, 0));
        dashPaint.setColor(Color.parseColor("#FFDDDDDD"));
        dashPaint.setStyle(Paint.Style.STROKE);
        linePath = new Path();
    }

    public StickerActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public StickerActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * The half side is hs / 3. Each edge is cast to int, which truncates toward zero. For a point
     * (100.5, 50) and hs 120, this gives left 60, right 140, top 10, bottom 90.
     */
    public Rect pointToRect(PointF point) {
        Rect rect = new Rect();
        float hs = DensityUtil.dp2px(getContext(), handleSize);
        rect.left = (int)(point.x - hs / 3f);
        rect.right = (int)(point.x + hs / 3f);
        rect.top = (int)(point.y - hs / 3f);
        rect.bottom = (int)(point.y + hs / 3f);
        return rect;
    }

    /**
     * Hit tests use the bounds set by the most recent onDraw. Before any draw the bounds are
     * empty, so contains returns false.
     */
    public boolean isDeleteHit(int xx, int yy) {
        return deleteDrawable.getBounds().contains(xx,yy);
    }

    public boolean isFlipHit(int xx, int yy) {
        return flipDrawable.getBounds().contains(xx,yy);
    }

    public boolean isRotateHit(int xx, int yy) {
        return rotateDrawable.getBounds().contains(xx,yy);
    }

    /**
     * The setters only store values and never invalidate. This must be called after changing
     * points or flags for the frame to repaint.
     */
    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The lines run delete, flip, rotate, lb and back to delete, which closes the
        // quadrilateral. The icons are drawn afterwards so they sit on top of the lines.
        if (needDraw) {
            canvas.drawLine(deleteCenter.x, deleteCenter.y, flipCenter.x, flipCenter.y, linePaint);
            canvas.drawLine(flipCenter.x, flipCenter.y, rotateCenter.x, rotateCenter.y, linePaint);
            canvas.drawLine(rotateCenter.x, rotateCenter.y, lbCenter.x, lbCenter.y, linePaint);
            canvas.drawLine(lbCenter.x, lbCenter.y, deleteCenter.x, deleteCenter.y, linePaint);

            Rect deleteRect = pointToRect(deleteCenter);
            deleteDrawable.setBounds(deleteRect);
            deleteDrawable.draw(canvas);

            Rect sizeRect = pointToRect(rotateCenter);
            rotateDrawable.setBounds(sizeRect);
            rotateDrawable.draw(canvas);

            Rect flipRect = pointToRect(flipCenter);
            flipDrawable.setBounds(flipRect);
            flipDrawable.draw(canvas);
        }
    }

    public void setDeleteCenter(PointF deleteCenter) {
        this.deleteCenter = deleteCenter;
    }

    public void setFlipCenter(PointF flipCenter) {
        this.flipCenter = flipCenter;
    }

    public void setForeHeadPoint(PointF ForeHeadPoint) {
        this.foreHeadPoint = ForeHeadPoint;
    }

    public void setLBCenter(PointF lbCenter) {
        this.lbCenter = lbCenter;
    }

    public void setNeedDraw(boolean need) {
        needDraw = need;
    }

    /**
     * The parameter named needDraw sets needShowLine, not the needDraw field.
     */
    public void setNeedShowLine(boolean needDraw) {
        this.needShowLine = needDraw;
    }

    public void setRotateCenter(PointF rotateCenter) {
        this.rotateCenter = rotateCenter;
    }
}
