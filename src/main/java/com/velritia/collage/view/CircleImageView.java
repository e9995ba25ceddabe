/*
 * Draws an image clipped to a rounded rectangle whose four corners can each have a different
 * radius, with its height locked to its width divided by an aspect ratio. Corner sizes come from
 * styled attributes or setCorners. onMeasure stores the measured size that onDraw uses to build
 * the clip path. Clipping happens only when the corners fit inside that size, so the size must be
 * measured first.
 */
package com.velritia.collage.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.velritia.collagemaker.R;

public class CircleImageView extends androidx.appcompat.widget.AppCompatImageView {
    private int cornerTopLeft;
    private int cornerTopRight;
    private int cornerBottomLeft;
    private int cornerBottomRight;

    private int cornerRadius;

    private int viewWidth;
    private int viewHeight;

    private static final float DEFAULT_ASPECT_RATIO = 1.0f;
    private float aspectRatio = DEFAULT_ASPECT_RATIO;

    private int defaultCorner = 0;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initAttrs(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    /**
     * Before API 18 the view switches to a software layer. The attribute at index 0 is the shared
     * radius. Any per-corner value still equal to defaultCorner (0) falls back to that radius. For
     * example, with a radius of 8 px and no top-left value, the top-left corner becomes 8, and an
     * explicit 0 also becomes 8.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        if (Build.VERSION.SDK_INT < 18) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        cornerRadius = typedArray.getDimensionPixelOffset(
                0, defaultCorner);

        cornerTopLeft = typedArray.getDimensionPixelOffset(
                2, defaultCorner);
        cornerTopRight = typedArray.getDimensionPixelOffset(
                4, defaultCorner);
        cornerBottomRight = typedArray.getDimensionPixelOffset(
                3, defaultCorner);
        cornerBottomLeft = typedArray.getDimensionPixelOffset(
                1, defaultCorner);

        if (defaultCorner == cornerTopLeft) {
            cornerTopLeft = cornerRadius;
        }

        if (defaultCorner == cornerTopRight) {
            cornerTopRight = cornerRadius;
        }

        if (defaultCorner == cornerBottomRight) {
            cornerBottomRight = cornerRadius;
        }

        if (defaultCorner == cornerBottomLeft) {
            cornerBottomLeft = cornerRadius;
        }

        typedArray.recycle();
    }

    /**
     * Takes the corners clockwise from top-left, replacing any values from attributes, and
     * redraws.
     */
    public void setCorners(int tl, int tr, int br, int bl) {
        cornerTopLeft = tl;
        cornerTopRight = tr;
        cornerBottomRight = br;
        cornerBottomLeft = bl;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Clips only if, on each side, the larger of the two adjacent corners fits the length.
        // Example: width 100 with top-left 30, bottom-left 20, top-right 50 and bottom-right 10
        // gives 30 + 50 = 80 ≤ 100, so the clip is applied. Oversized corners draw the image
        // unclipped.
        if ( Math.max(cornerTopLeft, cornerBottomLeft) + Math.max(cornerTopRight, cornerBottomRight) <= viewWidth
                && Math.max(cornerTopLeft, cornerTopRight) + Math.max(cornerBottomLeft, cornerBottomRight) <= viewHeight) {
            Path path = new Path();

            path.moveTo(cornerTopLeft, 0);
            path.lineTo(viewWidth - cornerTopRight, 0);
            // Each corner is a quadratic curve whose control point is the rectangle's corner, not
            // a circular arc.
            path.quadTo(viewWidth, 0, viewWidth, cornerTopRight);

            // right-bottom
            path.lineTo(viewWidth, viewHeight - cornerBottomRight);
            path.quadTo(viewWidth, viewHeight, viewWidth - cornerBottomRight, viewHeight);

            // left-bottom
            path.lineTo(cornerBottomLeft, viewHeight);
            path.quadTo(0, viewHeight, 0, viewHeight - cornerBottomLeft);

            // left-top
            path.lineTo(0, cornerTopLeft);
            path.quadTo(0, 0, cornerTopLeft, 0);

            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The incoming height spec is ignored. A width of 300 with ratio 1.5 gives an exact height
        // of 200.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width / aspectRatio), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    /**
     * @param aspectRatio 宽高比
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        // Requests a new layout so onMeasure recomputes the height from the new ratio.
        requestLayout();
        invalidate();
    }
}
