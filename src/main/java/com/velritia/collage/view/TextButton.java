/*
 * Text view whose compound drawables are resized to a configured size and which recolors its text
 * and drawables on selection. Construction reads the drawable width and height from the TextButton
 * attributes, then initState records the current text color as the normal color and rescales the
 * existing compound drawables. setSelected sets the text color and calls applyStateColor, which
 * tints every compound drawable with an SRC_IN filter, or clears the tint when the color equals
 * the normal one. The setCompoundDrawables override tracks the top drawable and its intrinsic
 * size, which the top and select drawable setters reuse as bounds.
 */
package com.velritia.collage.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.velritia.collagemaker.R;

@SuppressLint("AppCompatCustomView")
public class TextButton extends TextView {
    private int normalColor;
    private int selectColor;
    private int currentColor;
    private int drawableWidth;
    private int drawableHeight;
    private Drawable topDrawable;
    private Drawable selectDrawable;

    public TextButton(Context context) {
        super(context);
        initState();
    }

    private void initState() {
        currentColor = Color.TRANSPARENT;
        normalColor = getCurrentTextColor();
        // 0xffffffff equals -1 as an int, so until setSelectColor gives another value
        // applyStateColor skips its work and only the text color changes.
        selectColor = 0xffffffff;
        adjustCompoundDrawables();
    }

    public TextButton(Context context, @Nullable AttributeSet set) {
        super(context, set);
        TypedArray a = context.obtainStyledAttributes(set, R.styleable.TextButton, 0, 0);

        // Index 1 holds the width and index 0 the height; without the attribute both stay 0,
        // meaning the intrinsic size is used.
        drawableWidth = a.getDimensionPixelOffset(1, 0);
        drawableHeight = a.getDimensionPixelOffset(0, 0);

        a.recycle();

        initState();
    }

    public TextButton(Context context, @Nullable AttributeSet set, int style) {
        super(context, set, style);

        TypedArray a = context.obtainStyledAttributes(set, R.styleable.TextButton, style, 0);

        drawableWidth = a.getDimensionPixelOffset(1, 0);
        drawableHeight = a.getDimensionPixelOffset(0, 0);

        a.recycle();

        initState();
    }

    private void scaleDrawable(Drawable drawable, int w, int h) {
        if (drawable != null) {
            // Height-to-width aspect ratio, used to fill a side that ends up 0: with ratio 0.5 and
            // right 40, bottom becomes 20.
            double ratio = (double) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
            drawable.setBounds(0, 0, w == 0 ? drawable.getIntrinsicWidth() : w, h == 0 ? drawable.getIntrinsicHeight() : h);
            Rect rect = drawable.getBounds();
            // Nothing is derived when both sides are 0.
            if (rect.right != 0 || rect.bottom != 0) {
                if (rect.right == 0) {
                    rect.right = (int) (rect.bottom / ratio);
                    drawable.setBounds(rect);
                }

                if (rect.bottom == 0) {
                    rect.bottom = (int) (rect.right * ratio);
                    drawable.setBounds(rect);
                }
            }
        }
    }

    private void adjustCompoundDrawables() {
        Drawable[] drawables = getCompoundDrawables();
        for (int i = 0; i < drawables.length; i++) {
            scaleDrawable(drawables[i], drawableWidth, drawableHeight);
        }

        // Goes through the override below, so a non-null top drawable replaces drawableWidth and
        // drawableHeight with its intrinsic size.
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    private void clearTint(Drawable[] containerDrawables) {
        for (Drawable drawable : containerDrawables) {
            if (drawable != null) {
                drawable.clearColorFilter();
            }
        }
    }

    private void applyTint(Drawable[] containerDrawables, int color) {
        for (Drawable drawable : containerDrawables) {
            if (drawable != null) {
                drawable.clearColorFilter();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    public void applyStateColor(final int color) {
        if (this.selectColor != -1) {
            setTextColor(color);

            // The normal color clears any filter so drawables show their own colors again.
            if (color == normalColor) {
                clearTint(getCompoundDrawables());
            } else {
                applyTint(getCompoundDrawables(), color);
            }
        }
    }

    public void setSelectDrawableWithBounds(Drawable drawable, Rect rect) {
        selectDrawable = drawable;
        drawable.setBounds(rect);
        // Through the override this also becomes topDrawable, so getTopDrawable then returns the
        // select drawable.
        setCompoundDrawables(null, selectDrawable, null, null);
    }

    public void setTopDrawableWithBounds(Drawable drawable, Rect rect) {
        topDrawable = drawable;
        drawable.setBounds(rect);
        setCompoundDrawables(null, topDrawable, null, null);
    }

    public Drawable getSelectDrawable() {
        return selectDrawable;
    }

    public Drawable getTopDrawable() {
        return topDrawable;
    }

    @Override
    public void setCompoundDrawables(@Nullable Drawable left, @Nullable Drawable top, @Nullable Drawable right, @Nullable Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
        if (top != null) {
            topDrawable = top;
            drawableWidth = top.getIntrinsicWidth();
            drawableHeight = top.getIntrinsicHeight();
        }
    }

    public void setNormalColor(int color) {
        normalColor = color;
    }

    public void setSelectColor(int color) {
        selectColor = color;
    }

    public void setSelectDrawable(Drawable drawable) {
        selectDrawable = drawable;
        // Bounds use the size last taken from a top drawable, or the attribute size if none was
        // set.
        drawable.setBounds(0, 0, drawableWidth, drawableHeight);
        setCompoundDrawables(null, selectDrawable, null, null);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Text color is set here and again inside applyStateColor, so it changes even when that
        // method skips.
        setTextColor(selected ? selectColor : normalColor);
        applyStateColor(selected ? selectColor : normalColor);
    }

    public void setTopDrawable(Drawable drawable) {
        topDrawable = drawable;
        drawable.setBounds(0, 0, drawableWidth, drawableHeight);
        setCompoundDrawables(null, topDrawable, null, null);
    }
}
