/*
 * Draws a sticker's outline as a closed path with three handle icons: cancel at the first corner,
 * rotate-scale at the third, and edit at the remaining corner. Callers pass the corners through
 * setCorners or setPtArray, which rebuild the path, centre a square handle on the chosen corners
 * and move the icons there. The hit-test methods compare touch points against those icon bounds,
 * so they follow the last of these calls. The cancel and edit icons can be hidden from drawing.
 */
package com.velritia.collage.ui.custom.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.velritia.collage.util.DensityUtil;
import com.velritia.collagemaker.R;

import java.util.ArrayList;

public class TextStickerActionView extends AppCompatImageView {

    private Paint paint;

    //  取消 ： 左上角  edit：左下角 旋转和缩放：右下角
    private Rect cancelBounds, editBounds, rotateBounds;

    private Drawable cancelIcon;
    private Drawable editIcon;
    private Drawable rotateScaleIcon;

    private Path outlinePath;
    /**
     * Side of each square handle in pixels, converted from 26dp; handles are centred on corners,
     * so half of it extends past each one.
     */
    private int handleSize = DensityUtil.dp2px(26.0F);

    private boolean editVisible = true;
    private boolean cancelVisible = true;

    public TextStickerActionView(Context context) {
        super(context);
        initPaint();
    }

    public TextStickerActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.mid_blue));
        paint.setStrokeWidth((int) getContext().getResources().getDimension(R.dimen.compose_bk_width));
        paint.setStyle(Paint.Style.STROKE);

        outlinePath = new Path();
        cancelIcon = getContext().getResources().getDrawable(R.mipmap.lsq_style_default_edit_icon_text_drag_cancel);
        rotateScaleIcon = getContext().getResources().getDrawable(R.mipmap.lsq_style_default_edit_icon_text_drag_rotate_scale);
        editIcon = getContext().getResources().getDrawable(R.mipmap.icon_sticker_text_edit);

        // Until corners are set, all three icons sit in a 30-pixel square at the view's origin,
        // and the hit tests check that square.
        cancelIcon.setBounds(0, 0, 30, 30);
        rotateScaleIcon.setBounds(0, 0, 30, 30);
        editIcon.setBounds(0, 0, 30, 30);
    }

    /**
     * Hit tests use the icons' current bounds and do not look at cancelVisible or editVisible.
     */
    public boolean isCancelHit(int x, int y) {
        return cancelIcon.getBounds().contains(x, y);
    }

    public boolean isEditHit(int x, int y) {
        return editIcon.getBounds().contains(x, y);
    }

    public boolean isRotateHit(int x, int y) {
        return rotateScaleIcon.getBounds().contains(x, y);
    }


    public void setCorners(Point lt, Point rt, Point rb, Point lb) {
        outlinePath.reset();
        outlinePath.moveTo(lt.x, lt.y);
        outlinePath.lineTo(rt.x, rt.y);
        outlinePath.lineTo(rb.x, rb.y);
        outlinePath.lineTo(lb.x, lb.y);
        outlinePath.close();

        // 更新bounds
        cancelBounds = new Rect(lt.x - handleSize / 2, lt.y - handleSize / 2, lt.x + handleSize / 2, lt.y + handleSize / 2); // 取消点

        rotateBounds = new Rect(rb.x - handleSize / 2, rb.y - handleSize / 2, rb.x + handleSize / 2, rb.y + handleSize / 2); // 缩放点

        editBounds = new Rect(lb.x - handleSize / 2, lb.y - handleSize / 2, lb.x + handleSize / 2, lb.y + handleSize / 2); // 编辑点


        // 设置图标位置
        cancelIcon.setBounds(cancelBounds);
        rotateScaleIcon.setBounds(rotateBounds);
        editIcon.setBounds(editBounds);

        invalidate(); // 触发重绘
    }


    public void setCancelVisible(boolean visible) {
        // Takes effect at the next draw; no invalidate is called here.
        cancelVisible = visible;
    }

    public void setEditVisible(boolean visible) {
        editVisible = visible;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制外框
        canvas.drawPath(outlinePath, paint);
        // 绘制图标
        if (cancelVisible) {
            cancelIcon.draw(canvas);
        }
        // The rotate-scale handle has no visibility flag and is always drawn.
        rotateScaleIcon.draw(canvas);

        if (editVisible) {
            editIcon.draw(canvas);
        }

    }


    /**
     * Expects at least three points: index 0 takes cancel, index 2 takes rotate-scale, and the
     * path joins every point in order.
     */
    public void setPtArray(ArrayList<Point> ptArray) {

        outlinePath.reset();
        Point point = ptArray.get(0);
        outlinePath.moveTo(point.x, point.y);

        for (int i = 1; i < ptArray.size(); i++) {
            Point point2 = ptArray.get(i);
            outlinePath.lineTo(point2.x, point2.y);
        }
        outlinePath.close();
        // 更新bounds
        cancelBounds = new Rect(ptArray.get(0).x - handleSize / 2, ptArray.get(0).y - handleSize / 2, ptArray.get(0).x + handleSize / 2, ptArray.get(0).y + handleSize / 2); // 取消点

        rotateBounds = new Rect(ptArray.get(2).x - handleSize / 2, ptArray.get(2).y - handleSize / 2, ptArray.get(2).x + handleSize / 2, ptArray.get(2).y + handleSize / 2); // 缩放点

        // The edit handle sits on the corner opposite point 1, found from points 0, 1 and 2.
        int editX = ptArray.get(0).x + ptArray.get(2).x - ptArray.get(1).x;
        int editY = ptArray.get(0).y + ptArray.get(2).y - ptArray.get(1).y;
        editBounds = new Rect(editX - handleSize / 2,
                editY - handleSize / 2,
                editX + handleSize / 2,
                editY + handleSize / 2); // 编辑点


        // 设置图标位置
        cancelIcon.setBounds(cancelBounds);
        rotateScaleIcon.setBounds(rotateBounds);
        editIcon.setBounds(editBounds);

        invalidate();

    }
}
