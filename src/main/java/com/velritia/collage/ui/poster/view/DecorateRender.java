/*
 * Base for decorations drawn on a poster. The constructor takes the transform and bounds from the
 * layout info and stores the scaled content origin in contentLeft and contentTop. Subclasses draw
 * in drawContent after moving the canvas to that origin and applying the transform, and
 * containsPoint reverses the same steps to hit-test a touch. Selection, z-order and offsets are
 * plain state kept for callers.
 */
package com.velritia.collage.ui.poster.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.velritia.collage.App;
import com.velritia.collage.ui.poster.model.TDecorateLayoutInfo;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;

public abstract class DecorateRender {

    private TDecorateLayoutInfo info;

    private Matrix transform = new Matrix();

    private RectF bounds = new RectF();

    private int zOrder = 0;

    private boolean selected = false;
    /**
     * True when the decoration is text that has a preview image path.
     */
    public boolean isText;
    protected float contentLeft;
    protected float contentTop;

    public float offsetX = 0;
    public float offsetY = 0;

    public DecorateRender(TDecorateLayoutInfo info) {
        this.info = info;
        contentLeft = TPhotoComposeInfo.scale * getInfo().contentRect.left;
        contentTop = TPhotoComposeInfo.scale * getInfo().contentRect.top;
        transform = info.makeTransform();
        // Counts as text only when the info is text and its preview path has at least two
        // characters, so a null or one-character path gives false.
        if (info.isText && info.textPreImgPath != null && info.textPreImgPath.length() > 1) {
            isText = true;
        } else {
            isText = false;
        }
        setBounds(info.bounds);
    }

    /**
     * Traced: density 2.0 at 720x1280 has ratio 0.5625, not above 0.65, so 0.65 stays until the
     * exact-size check sets 0.45. Density 1.0 at 320x480 first gets 0.5 from its 0.667 ratio, then
     * 1.0 from the last check. Any density above 2.1 gives 0.3.
     */
    public static float getScaleFactor() {
        DisplayMetrics dm = App.getInstance().getApplicationContext().getResources().getDisplayMetrics();
        float dpi = dm.density;
        float bitWidth = dm.widthPixels;
        float bitHeight = dm.heightPixels;
        float scaleFactor = 0.65f;
        if (dpi <= 2.1) {
            if (bitWidth / bitHeight > 0.65)
                scaleFactor = 0.5f;
            if ((bitWidth == 720 || bitWidth == 800) && bitHeight == 1280) {
                scaleFactor = 0.45f;
            }
            if (bitWidth == 320 && bitHeight == 480 && dpi == 1.0) {
                scaleFactor = 1.0f;
            }
        } else if (dpi > 2.1) {
            scaleFactor = 0.3f;
        }
        return scaleFactor;
    }

    public RectF getBounds() {
        return bounds;
    }

    public RectF getContentRect() {
        return info.contentRect;
    }

    public TDecorateLayoutInfo getInfo() {
        return info;
    }

    public RectF getScaledBounds() {
        return TPhotoComposeInfo.getScaledRectF(bounds);
    }

    public RectF getScaledContentRect() {
        return TPhotoComposeInfo.getScaledRectF(info.contentRect);
    }

    public Matrix getTransform() {
        return transform;
    }

    public int getZOrder() {
        return zOrder;
    }

    abstract void drawContent(Canvas canvas);

    /**
     * Undoes the drawing steps in reverse order. It shifts the touch by the scaled content origin,
     * maps it through the inverse transform, then tests it against the scaled bounds. If the
     * transform can't be inverted, Matrix.invert leaves the inverse as identity.
     */
    public boolean containsPoint(final float x, final float y) {
        Matrix inverse = new Matrix();

        float[] pts = new float[] {
                x - getScaledContentRect().left,
                y - getScaledContentRect().top
        };

        transform.invert(inverse);

        inverse.mapPoints(pts);

        return getScaledBounds().contains(pts[0], pts[1]);
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Keeps the given RectF object itself, so later edits to it change these bounds.
     */
    public void setBounds(RectF bound) {
        this.bounds = bound;
    }

    public void setSelected(boolean isSelected) {
        this.selected = isSelected;
    }

    public void setTransform(Matrix matrix) {
        transform = matrix;
    }

    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }
}
