package com.velritia.collage.ui.poster.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Runtime copy of a TDecorateInfo that the decorate layer draws and edits: the decoration's
 * content rect in template coordinates, its local bounds, loaded images, colours as ints and the
 * rotation transform.
 */
public class TDecorateLayoutInfo {
    // NSTextAlignment values the templates were written with
    public static final int UITextAlignmentLeft = 0;
    public static final int UITextAlignmentCenter = 1;
    public static final int UITextAlignmentRight = 2;

    public RectF bounds;
    public RectF contentRect;
    public Bitmap image;
    public Bitmap backgroundImage;
    public int borderColor;
    public float borderWidth;
    public float roundRadius;
    public float backgroundAlpha;
    public int backgroundColor;
    public boolean isText;
    public int type;
    public boolean isBold;
    public float fontSize;
    public int fontMaxCount;
    public String text;
    public String fontFamily;
    public int textColor;
    public boolean isShadow;
    public int textAlignment;
    public boolean isOutline;
    public boolean isItalic;
    public int lines;
    public float letterSpace;
    public boolean movable;
    public boolean editable;
    public int lastMaxInputCount;
    public String textPreImgPath;
    public Matrix lastRotateTransform;

    /**
     * A copy of the rotation transform (identity when there is none), so a render can change its
     * own without touching this info.
     */
    public Matrix makeTransform() {
        Matrix m = new Matrix();
        if (lastRotateTransform != null) {
            m.set(lastRotateTransform);
        }
        return m;
    }
}
