/*
 * Draws a rule-of-thirds grid over the camera preview while it is turned on. The two setters
 * change the paint colour or the on state and invalidate, so onDraw redraws with the new state.
 */
package com.velritia.collage.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rule-of-thirds overlay on the camera preview: two vertical and two horizontal lines at the
 * thirds of the view, drawn only while switched on.
 */
public class TGuideGridView extends View {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showGuideLine = false;

    public TGuideGridView(Context context) {
        this(context, null);
    }

    public TGuideGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TGuideGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        // One density-independent pixel wide but never under one pixel, e.g. 3 px at density 3.
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    public void setGuideLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    public void setGuideLineViewState(boolean show) {
        showGuideLine = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Off by default, so nothing is drawn until setGuideLineViewState(true).
        if (!showGuideLine) {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        // i = 1 and 2 place the lines at one and two thirds; a 900 px wide view gets vertical
        // lines at 300 and 600.
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(width * i / 3f, 0, width * i / 3f, height, linePaint);
            canvas.drawLine(0, height * i / 3f, width, height * i / 3f, linePaint);
        }
    }
}
