// Stand-in for uCrop's OverlayView (com.yalantis:ucrop; the served 2.2.0 has no
// setFreestyleCropMode): draws the dimmed surround, the crop frame and the grid over the padded
// area. The crop is never dragged here, so the freestyle mode is only kept.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class OverlayView extends View {

    public static final int FREESTYLE_CROP_MODE_DISABLE = 0;

    private final Paint dimmedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cropRect = new RectF();
    private final Path circlePath = new Path();
    private int freestyleCropMode = FREESTYLE_CROP_MODE_DISABLE;
    private boolean circleDimmedLayer;
    private boolean showCropFrame = true;
    private boolean showCropGrid = true;
    private int gridRows = 2;
    private int gridColumns = 2;

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths stay at Paint's default of 0, a hairline, until the setters run, whereas
        // uCrop takes default widths from its own dimension resources.
        framePaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStyle(Paint.Style.STROKE);
        dimmedPaint.setStyle(Paint.Style.FILL);
        dimmedPaint.setColor(0x8C000000);
        framePaint.setColor(0xFFFFFFFF);
        gridPaint.setColor(0x80FFFFFF);
    }

    public void setFreestyleCropMode(int freestyleCropMode) {
        this.freestyleCropMode = freestyleCropMode;
    }

    public void setCircleDimmedLayer(boolean circleDimmedLayer) {
        this.circleDimmedLayer = circleDimmedLayer;
        invalidate();
    }

    public void setShowCropFrame(boolean showCropFrame) {
        this.showCropFrame = showCropFrame;
        invalidate();
    }

    public void setShowCropGrid(boolean showCropGrid) {
        this.showCropGrid = showCropGrid;
        invalidate();
    }

    public void setCropGridRowCount(int rows) {
        this.gridRows = rows;
        invalidate();
    }

    public void setCropGridColumnCount(int columns) {
        this.gridColumns = columns;
        invalidate();
    }

    public void setDimmedColor(int color) {
        dimmedPaint.setColor(color);
        invalidate();
    }

    public void setCropFrameColor(int color) {
        framePaint.setColor(color);
        invalidate();
    }

    public void setCropFrameStrokeWidth(int width) {
        framePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setCropGridColor(int color) {
        gridPaint.setColor(color);
        invalidate();
    }

    public void setCropGridStrokeWidth(int width) {
        gridPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The crop rectangle is rebuilt from the padded bounds on each draw, whereas uCrop fits it
        // to a target aspect ratio set through setTargetAspectRatio, which this stub lacks.
        cropRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (cropRect.isEmpty()) {
            return;
        }
        // Everything outside the crop area (or its inscribed circle) is dimmed.
        circlePath.reset();
        if (circleDimmedLayer) {
            circlePath.addCircle(cropRect.centerX(), cropRect.centerY(), Math.min(cropRect.width(), cropRect.height()) / 2, Path.Direction.CW);
        } else {
            circlePath.addRect(cropRect, Path.Direction.CW);
        }
        circlePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        canvas.drawPath(circlePath, dimmedPaint);
        if (showCropGrid) {
            for (int i = 1; i < gridRows + 1; i++) {
                float y = cropRect.top + cropRect.height() * i / (gridRows + 1);
                canvas.drawLine(cropRect.left, y, cropRect.right, y, gridPaint);
            }
            for (int i = 1; i < gridColumns + 1; i++) {
                float x = cropRect.left + cropRect.width() * i / (gridColumns + 1);
                canvas.drawLine(x, cropRect.top, x, cropRect.bottom, gridPaint);
            }
        }
        if (showCropFrame) {
            canvas.drawRect(cropRect, framePaint);
        }
    }
}
