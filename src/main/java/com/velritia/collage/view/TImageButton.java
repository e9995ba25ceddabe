/*
 * Image view that can clip a bitmap drawable to rounded corners, outline itself with a stroke, and
 * recolor its drawable on selection. onDraw tries drawRoundBitmap, which draws a rounded shape
 * into a layer and lets ImageView paint the bitmap through SRC_IN, and falls back to the plain
 * draw; drawStroke runs after either. setSelected picks selectColor or normalColor and passes it
 * to setTintForState, which clears the color filter for the normal color and applies an SRC_IN
 * filter otherwise. Both colors start white, so by default selection leaves the drawable untinted.
 */
package com.velritia.collage.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

@SuppressLint("AppCompatCustomView")
public class TImageButton extends ImageView {

    private int normalColor;
    private int selectColor;

    private PorterDuffXfermode xferMode;
    private int layerAlpha;
    private int radius;
    private int strokeWidth;
    private int strokeColor;
    private boolean strokeEnabled = false;
    private boolean roundEnabled = false;

    public TImageButton(Context context) {
        super(context);

        xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        layerAlpha = 0x1f;
        radius = 0;
        strokeWidth = 0;
        roundEnabled = false;
        strokeEnabled = false;
        selectColor = 0xffffffff;
        normalColor = 0xffffffff;
    }

    public TImageButton(Context context, @Nullable AttributeSet attr) {
        super(context, attr);

        xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        layerAlpha = 0x1f;
        radius = 0;
        strokeWidth = 0;
        roundEnabled = false;
        strokeEnabled = false;
        selectColor = 0xffffffff;
        normalColor = 0xffffffff;
    }

    public TImageButton(Context context, @Nullable AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);

        xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        layerAlpha = 0x1f;
        radius = 0;
        strokeWidth = 0;
        roundEnabled = false;
        strokeEnabled = false;
        selectColor = 0xffffffff;
        normalColor = 0xffffffff;
    }

    private void clearTint(Drawable containerDrawable) {
        if (containerDrawable != null) {
            containerDrawable.clearColorFilter();
        }
    }

    private void applyTint(Drawable containerDrawable, int color) {
        if (containerDrawable != null) {
            containerDrawable.clearColorFilter();
            // SRC_IN keeps the drawable's alpha and replaces its color, so an icon becomes a flat
            // silhouette of the given color.
            containerDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Compares against normalColor only; any other value, selectColor or not, is applied as a tint
     * to the current drawable.
     */
    public void setTintForState(int color) {
        if (color == normalColor) {
            clearTint(getDrawable());
        } else {
            applyTint(getDrawable(), color);
        }
    }

    @SuppressLint("WrongCall")
    protected boolean drawRoundBitmap(Canvas canvas) {
        boolean result = false;
        Drawable drawable = getDrawable();
        if (drawable != null && (drawable instanceof BitmapDrawable) && roundEnabled) {
            RectF rect = new RectF(1, 1, getWidth() - 1, getHeight() - 1);
            // The layer keeps the SRC_IN composition apart from the canvas contents, with the
            // rectangle inset by 1 px per side.
            int saveCount = canvas.saveLayer(rect, null, layerAlpha);

            Paint paint = ((BitmapDrawable) drawable).getPaint();
            paint.setAntiAlias(true);
            canvas.drawRoundRect(rect, radius, radius, paint);

            Xfermode mode = paint.getXfermode();
            paint.setXfermode(xferMode);

            super.onDraw(canvas);

            // The paint belongs to the drawable, so its own transfer mode must be restored before
            // its next use.
            paint.setXfermode(mode);
            canvas.restoreToCount(saveCount);

            if (radius == 0) {
                roundEnabled = false;
            }

            result = true;
        }

        return result;
    }

    protected void drawStroke(Canvas canvas) {
        if (strokeEnabled) {
            // Half-width inset keeps the centred stroke inside the view, e.g. width 6 gives a rect
            // from 3 to width - 3.
            float halfValue = strokeWidth * 0.5f;
            RectF rect = new RectF(halfValue, halfValue, getWidth() - halfValue, getHeight() - halfValue);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(strokeColor);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawRoundRect(rect, radius, radius, paint);

            // Reached after clearStroke, which zeroes width and color but leaves the stroke on:
            // the next draw makes a hairline in color 0, which is transparent, and this then turns
            // it off.
            if (strokeWidth == 0) {
                strokeEnabled = false;
            }
        }
    }

    public void clearStroke() {
        strokeWidth = 0;
        strokeColor = 0;
    }

    /**
     * Unlike setStrokeWidth, this also takes the color; widths of 0 or below switch the stroke
     * off.
     */
    public void setStroke(int width, int color) {
        strokeWidth = width;
        strokeColor = color;
        strokeEnabled = width > 0;

        invalidate();
    }

    public int getCornerRadius() {
        return radius;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!drawRoundBitmap(canvas)) {
            super.onDraw(canvas);
        }

        drawStroke(canvas);
    }

    public void setCornerRadius(int cornerRadius) {
        this.radius = cornerRadius;
        // Rounding is on only for positive radii; 0 or a negative value turns it off and the view
        // draws normally.
        this.roundEnabled = cornerRadius > 0;

        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Stored only; it takes effect at the next setSelected call.
     */
    public void setNormalColor(int color) {
        this.normalColor = color;
    }

    public void setSelectColor(int color) {
        this.selectColor = color;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setTintForState(selected ? selectColor : normalColor);
    }

    public void setStrokeColor(int color) {
        strokeColor = color;

        invalidate();
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
        strokeEnabled = width > 0;

        invalidate();
    }
}
