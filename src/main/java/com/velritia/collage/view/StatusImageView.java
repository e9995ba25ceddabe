/*
 * Image view that rounds the corners of a bitmap or solid-color drawable and, while selected,
 * outlines itself with a border. onDraw picks one of three paths: a bitmap clipped through an
 * SRC_IN layer, a color filled through the same kind of layer, or the plain ImageView draw when
 * the drawable is neither or the radius is 0. The setters only store values, which take effect at
 * the next draw; setSelected is the one that invalidates.
 */
package com.velritia.collage.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.velritia.collage.util.DensityUtil;
import com.velritia.collagemaker.R;

public class StatusImageView  extends AppCompatImageView {
    private int strokeColor = -1;
    Paint strokePaint;
    RectF strokeRect;
    private Xfermode xferMode;
    RectF layerRect;
    int lineWidth;
    float radius;
    Paint fillPaint;

    public StatusImageView(Context context) {
        super(context);

        initPaints();
    }

    private void initPaints() {
        this.strokePaint = new Paint();
        this.strokeRect = new RectF();
        this.layerRect = new RectF();
        this.lineWidth = 4;
        this.radius = 0;
        this.fillPaint = new Paint();

        // These replace the defaults set above: the border color comes from a resource, the radius
        // is 3 dp and the border width 2 dp.
        strokeColor = getContext().getResources().getColor(R.color.ui_item_selector_color);
        radius = DensityUtil.dp2px(3);
        lineWidth = DensityUtil.dp2px(2);

        xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        fillPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // A non-null bitmap is required as well, so an empty BitmapDrawable takes the plain path.
        if (drawable != null && (drawable instanceof BitmapDrawable) && ((BitmapDrawable) drawable).getBitmap() != null && radius > 0) {
            layerRect.set(1, 1, getWidth() - 1, getHeight() - 1);
            Paint bitmapPaint = ((BitmapDrawable) drawable).getPaint();
            int saveCount = canvas.saveLayer(layerRect, bitmapPaint,0x1f);

            bitmapPaint.setAntiAlias(true);
            canvas.drawRoundRect(layerRect, radius, radius, bitmapPaint);

            Xfermode mode = bitmapPaint.getXfermode();
            bitmapPaint.setXfermode(xferMode);

            // ImageView draws the bitmap with its paint now set to SRC_IN, so it shows only inside
            // the rounded shape drawn into the layer.
            super.onDraw(canvas);

            bitmapPaint.setXfermode(mode);
            canvas.restoreToCount(saveCount);
        } else if (drawable != null && (drawable instanceof ColorDrawable) && radius > 0) {
            layerRect.set(1, 1, getWidth() - 1, getHeight() - 1);
            int saveCount = canvas.saveLayer(layerRect, fillPaint,0x1f);

            // Only the coverage of this shape matters: SRC_IN below keeps the fill's color just
            // where this rectangle left alpha in the layer.
            canvas.drawRoundRect(layerRect, radius, radius, fillPaint);


            fillPaint.setXfermode(xferMode);
            fillPaint.setColor(((ColorDrawable) drawable).getColor());

            canvas.drawRect(layerRect, fillPaint);
            // Reset so the next draw's rounded shape is painted normally rather than through
            // SRC_IN.
            fillPaint.setXfermode(null);

            canvas.restoreToCount(saveCount);
        } else {
            super.onDraw(canvas);
        }

        if (isSelected()) {
            // Inset by half the line width because the stroke is centred on the edge; a 6 px line
            // gives a rect from 3 to width - 3.
            strokeRect.left = lineWidth/2.f;
            strokeRect.top = lineWidth/2.f;
            strokeRect.bottom = getHeight() - lineWidth/2.f;
            strokeRect.right = getWidth() - lineWidth/2.f;
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(lineWidth);
            strokePaint.setStyle(Paint.Style.STROKE);
            if (radius > 0) {
                canvas.drawRoundRect(strokeRect, radius, radius, strokePaint);
            } else {
                canvas.drawRect(strokeRect, strokePaint);
            }
        }
    }

    public void setLineWidth(int width) {
        this.lineWidth = width;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        invalidate();
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public StatusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public StatusImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }
}
