package com.velritia.collage.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.velritia.collage.util.DensityUtil;
import com.velritia.collagemaker.R;

/**
 * Slider that writes its value above the thumb (intensity, shadow and size sliders). It shows the
 * progress, or the text last given to setTextProgressString, e.g. a shadow offset of progress - 50.
 */
public class TextSeekBar extends AppCompatSeekBar {

    private Paint textPaint;
    private String progressText;
    private int textGap;

    public TextSeekBar(Context context) {
        super(context);
        initView();
    }

    public TextSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TextSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The top padding grows by one line of text, so the value has room above the thumb.
     */
    private void initView() {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(getResources().getColor(R.color.ui_font_color));
        textPaint.setTextSize(DensityUtil.dp2px(getContext(), 11));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textGap = DensityUtil.dp2px(getContext(), 2);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        int textHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
        setPadding(getPaddingLeft(), getPaddingTop() + textHeight + textGap, getPaddingRight(), getPaddingBottom());
    }

    /**
     * Shown instead of the progress until the next call; null shows the progress again.
     */
    public void setTextProgressString(String text) {
        progressText = text;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable thumb = getThumb();
        if (thumb == null) {
            return;
        }
        String text = progressText != null ? progressText : String.valueOf(getProgress());
        // The thumb's bounds are relative to the padded track, which the seek bar draws shifted
        // by paddingLeft - thumbOffset and paddingTop.
        Rect bounds = thumb.getBounds();
        float x = getPaddingLeft() - getThumbOffset() + bounds.centerX();
        float y = getPaddingTop() + bounds.top - textGap - textPaint.descent();
        canvas.drawText(text, x, y, textPaint);
    }
}
