/*
 * Image view that can clip a bitmap drawable to a rounded rectangle and outline it with a stroke.
 * onDraw first tries drawRoundBitmap, which paints a rounded rectangle into an offscreen layer and
 * then lets ImageView draw the bitmap through an SRC_IN transfer mode, so only pixels inside that
 * shape survive. Any other drawable, or rounding turned off, falls back to the plain ImageView
 * draw. drawStroke then runs on top in both cases, using the same corner radius, which comes from
 * the first styleable attribute or from the setters.
 */
package com.velritia.collage.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.velritia.collage.util.DensityUtil;
import com.velritia.collagemaker.R;

public class RoundImageView extends AppCompatImageView {
    private int cornerRadius;
    private boolean roundEnabled;
    private int strokeWidth;
    private int strokeColor;
    private boolean strokeEnabled;

    private PorterDuffXfermode xferMode;
    private int layerAlpha;

    public RoundImageView(Context context) {
        super(context);

        this.xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        this.layerAlpha = 0x1f;

        initAttrs(context, null);
    }

    @SuppressLint("WrongCall")
    protected boolean drawRoundBitmap(Canvas canvas) {
        boolean result = false;
        Drawable drawable = getDrawable();
        // Only BitmapDrawable is handled because the clipping works by borrowing the drawable's
        // own Paint.
        if (drawable != null && (drawable instanceof BitmapDrawable) && roundEnabled) {
            RectF rect = new RectF(1, 1, getWidth() - 1, getHeight() - 1);
            // The layer keeps the SRC_IN composition apart from what the canvas already holds; the
            // rectangle is inset by 1 px on each side.
            int saveCount = canvas.saveLayer(rect, null, layerAlpha);

            Paint paint = ((BitmapDrawable) drawable).getPaint();
            paint.setAntiAlias(true);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

            Xfermode mode = paint.getXfermode();
            paint.setXfermode(xferMode);

            super.onDraw(canvas);

            // The paint belongs to the drawable, so its old mode is put back before any later draw
            // reuses it.
            paint.setXfermode(mode);
            canvas.restoreToCount(saveCount);

            // setCornerRadius(0) still sets roundEnabled, so one pass with square corners happens
            // here before later draws fall back to the plain path.
            if (cornerRadius == 0) {
                roundEnabled = false;
            }

            result = true;
        }

        return result;
    }

    protected void initAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView, 0, 0);
            cornerRadius = (int) arr.getDimension(0, 0);

            roundEnabled = cornerRadius != 0;
            arr.recycle();
        }
    }

    protected void drawStroke(Canvas canvas) {
        if (strokeEnabled) {
            // The stroke is centred on the path, so insetting by half its width keeps it inside
            // the view; a width of 4 gives a rect from 2 to width - 2.
            float halfValue = strokeWidth * 0.5f;
            RectF rect = new RectF(halfValue, halfValue, getWidth() - halfValue, getHeight() - halfValue);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(strokeColor);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

            // A width of 0 still draws once as a hairline, then turns the stroke off for later
            // draws.
            if (strokeWidth == 0) {
                strokeEnabled = false;
            }
        }
    }

    public void clearStroke() {
        strokeColor = 0;
        strokeWidth = 0;
    }

    public void setStroke(int color, int width) {
        strokeColor = color;
        strokeWidth = width <= 0 ? 0 : width;
        strokeEnabled = true;

        invalidate();
    }

    public float getCornerRadius() {
        return (float) cornerRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!drawRoundBitmap(canvas)) {
            super.onDraw(canvas);
        }

        drawStroke(canvas);
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius <= 0 ? 0 : cornerRadius;
        this.roundEnabled = true;

        invalidate();
    }

    /**
     * 以DIP为单位设置圆角值
     * @param  cornerRadiusDP 圆角大小,单位dp
     */
    public void setCornerRadiusDP(int cornerRadiusDP) {
        setCornerRadius(DensityUtil.dp2px(getContext(), cornerRadiusDP));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        this.layerAlpha = 0x1f;

        initAttrs(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        this.layerAlpha = 0x1f;

        initAttrs(context, attrs);
    }
}
