/*
 * Image view that draws a filled circle of one color centred over its image, sized by
 * setCornerRadius, which defaults to 0. When selected it draws an outer ring and an inner ring in
 * the same color and fills the inner circle, so the swatch appears framed.
 */
package com.velritia.collage.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.velritia.collage.util.DensityUtil;

public class TColorButton extends ImageView {
    private Paint paint;
    private int color;
    private int radius;

    public TColorButton(Context context) {
        super(context);
        initPaint();
    }

    public TColorButton(Context context, @Nullable AttributeSet attr) {
        super(context, attr);

        initPaint();
    }

    public TColorButton(Context context, @Nullable AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);

        initPaint();
    }

    private void initPaint() {
        this.color = 0xffffffff;
        paint = new Paint();
        paint.setColor(this.color);
        paint.setStrokeWidth(DensityUtil.dp2px(2));
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        int radiusValue = radius;
        int cx = width / 2;
        int cy = height / 2;
        if (isSelected()) {
            // Worked example with 1 dp = 3 px and radius 30: the outer ring sits at 27, then the
            // radius drops by 18 to 12 for the inner ring and the fill; the 2 dp stroke width set
            // in initPaint applies to both rings.
            float offset = (DensityUtil.dp2px(1));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(cx, cy, radiusValue - offset, paint);
            radiusValue -= DensityUtil.dp2px(6);
            canvas.drawCircle(cx, cy, radiusValue, paint);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, radiusValue, paint);
        } else {
            // The style is set on every draw since the selected branch switches the shared paint
            // between STROKE and FILL.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, radiusValue, paint);
        }
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(this.color);
    }

    public void setCornerRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        invalidate();
    }

}
