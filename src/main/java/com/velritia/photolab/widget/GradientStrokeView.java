/*
 * Draws a rounded-rectangle border, strokeWidth thick, in a three-color diagonal gradient.
 * onSizeChanged rebuilds the gradient and an even-odd clip of an outer and an inset rounded
 * rectangle. onDraw clips to that ring and fills the outer rectangle, so the inside stays empty.
 */
package com.velritia.photolab.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.velritia.photolab.R;

public class GradientStrokeView extends View {
    private Paint paint;
    private LinearGradient gradient;
    private Path clipPath;
    private RectF outerRect;
    private RectF innerRect;
    private int width;
    private int height;
    /**
     * Raw pixels; with an AttributeSet these become the attributes, defaulting to 1 dp and 15 dp.
     */
    private int strokeWidth = 1;
    private int cornerRadius = 15;

    public GradientStrokeView(Context context) {
        this(context, null);
    }

    public GradientStrokeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradientStrokeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GradientStrokeView);
            strokeWidth = a.getDimensionPixelSize(R.styleable.GradientStrokeView_strokeWidth, (int) dpToPx(context.getResources(), 1));
            cornerRadius = a.getDimensionPixelSize(R.styleable.GradientStrokeView_cornerRadius, (int) dpToPx(context.getResources(), 15));
            a.recycle();
        }
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        outerRect = new RectF();
        innerRect = new RectF();
        clipPath = new Path();
    }

    /**
     * The 0.5 rounds to nearest on the int cast: 15 dp at density 2.75 gives 41.75, cast to 41.
     */
    private float dpToPx(Resources res, float dp) {
        return dp * res.getDisplayMetrics().density + 0.5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = canvas.save();
        canvas.clipPath(clipPath);
        canvas.drawRoundRect(outerRect, cornerRadius, cornerRadius, paint);
        canvas.restoreToCount(count);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        outerRect.set(0, 0, w, h);
        // The inner corner radius shrinks by the inset so the band keeps its width around the
        // curves, e.g. 15 becomes 14.
        innerRect.set(strokeWidth, strokeWidth, width - strokeWidth, height - strokeWidth);
        clipPath.reset();
        // Even-odd leaves out the area inside both rectangles, so the clip is only the ring.
        clipPath.setFillType(Path.FillType.EVEN_ODD);
        clipPath.addRoundRect(outerRect, cornerRadius, cornerRadius, Path.Direction.CW);
        clipPath.addRoundRect(innerRect, cornerRadius - strokeWidth, cornerRadius - strokeWidth, Path.Direction.CW);
        // Diagonal from top-left to bottom-right; null positions space the colors evenly, and it
        // depends on the size, so it is rebuilt here.
        gradient = new LinearGradient(0, 0, width, height, new int[]{getResources().getColor(R.color.gradientStart), getResources().getColor(R.color.gradientCenter), getResources().getColor(R.color.gradientEnd),}, null, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
    }
}
