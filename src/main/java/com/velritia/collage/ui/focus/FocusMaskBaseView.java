/*
 * Draws the focus-blur guide over the image. In circle mode it draws a solid circle at half the
 * radius inside a dashed circle at the full radius. In line mode it draws two solid lines half the
 * radius either side of the centre and two dashed ones at the full radius, rotated by the angle
 * about the centre. Centre and radius are stored in pixels; the ratio setters turn fractions of
 * the view's current size into pixels, so before layout they yield 0. Setters only store values,
 * and callers invalidate to redraw.
 */
package com.velritia.collage.ui.focus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;

public class FocusMaskBaseView extends View {
    protected final Paint strokePaint = new Paint();
    private final Paint dashPaint = new Paint();
    /**
     * Pixel positions; setCenter and setRadius write pixels directly, while the ratio setters
     * convert from fractions.
     */
    protected float centerX = -1;
    protected float centerY = -1;
    protected float radius = 0;

    /**
     * In radians; onDraw converts it to degrees for the rotation matrix.
     */
    private float angle = 0;

    private int type = 1; // 1 circle, 2 line

    /**
     * This constructor also calls initPaints, so both paints are configured and the centre starts
     * at 0.
     */
    public FocusMaskBaseView(Context context) {
        super(context);
        initPaints();
    }

    public FocusMaskBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public FocusMaskBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }
    private void initPaints() {
        centerX = 0;
        centerY = 0;
        radius = 0;
        type = 1;
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(DensityUtil.dp2px(1.0f));
        strokePaint.setStyle(Paint.Style.STROKE);

        // dash
        dashPaint.setColor(Color.WHITE);
        dashPaint.setStrokeWidth(DensityUtil.dp2px(1.0f));
        dashPaint.setStyle(Paint.Style.STROKE);
        // Dashes of 8 px separated by 16 px gaps, starting at phase 0.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{8, 16}, 0));
        dashPaint.setAntiAlias(true);
    }

    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
    }
    public void setCenterRatio(float x, float y) {
        DebugLog2.logMessage("setCenterRatio " + x + " " + y  + " w:" + getWidth() + "h:" + getMeasuredHeight());
        // Clamps to 0..1 before scaling; a ratio of 1.2 becomes 1 and lands on the right edge, and
        // 0.5 in a 1080 px wide view gives 540.
        x = Math.max(Math.min(x, 1), 0);
        y = Math.max(Math.min(y, 1), 0);
        centerX = x * getWidth();
        centerY = y * getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (type == 1) {
            canvas.drawCircle(centerX, centerY, radius / 2, strokePaint);
            canvas.drawCircle(centerX, centerY, radius, dashPaint);
        } else {
            Matrix matrix = new Matrix();
            // Radians to degrees about the centre: an angle of π/2 rotates the lines by 90°.
            matrix.postRotate((float) (angle * 180 / Math.PI), centerX, centerY);
            // save and restore confine the rotation to these four lines.
            canvas.save();
            canvas.concat(matrix);

            // solid lines, then dash lines
            canvas.drawLine(centerX - radius / 2, -getMeasuredHeight(), centerX - radius / 2, getMeasuredHeight() * 2, strokePaint);
            // Each line runs from one view height above the top to one view height below the
            // bottom, three heights long, so its ends stay off-screen at small angles.
            canvas.drawLine(centerX + radius / 2, -getMeasuredHeight(), centerX + radius / 2, getMeasuredHeight() * 2, strokePaint);
            canvas.drawLine(centerX - radius / 1, -getMeasuredHeight(), centerX  - radius / 1, getMeasuredHeight() * 2, dashPaint);
            canvas.drawLine(centerX + radius / 1, -getMeasuredHeight(), centerX  + radius / 1, getMeasuredHeight() * 2, dashPaint);
            canvas.restore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        DebugLog2.logFormat("onLayout l:%d, t:%d, r:%d, b:%d", left, top, right, bottom);
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }
    public void setRadius(float value) {
        radius = value;
    }
    public void setRadiusRatio(float value) {
        DebugLog2.logMessage("setRadiusRatio " + value);
        // Clamps to 0.1..0.9 of the width; 0.3 in a 1080 px wide view gives a 324 px radius, so
        // the solid circle has a 162 px radius.
        if (value < 0.1f) {
            value = 0.1f;
        } else if (value > 0.9f) {
            value = 0.9f;
        }
        radius = value * getWidth();
    }
    public void setType(int type) {
        this.type = type;
    }
}
