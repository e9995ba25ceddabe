package com.velritia.collage.ui.custom.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;

import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.ui.custom.text.helpr.TextFontInfo;
import com.velritia.collage.view.StickerGesture;

/**
 * One text sticker of a TextStickerComposeView: its text and style (a TextItem), its font, and
 * where it sits (centre, rotation; the size follows item.textSize). Until text is typed it shows
 * the item's hint, which is left out of the result.
 */
public class TextStickerView extends View implements StickerGesture.Target {

    private final TextItem item = new TextItem();
    private TextFontInfo fontInfo;
    private Typeface typeface = Typeface.DEFAULT;

    private float centerX;
    private float centerY;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap patternBitmap;

    /**
     * Room around the text inside the frame, as a part of the text size.
     */
    private static final float PADDING_RATIO = 0.3f;

    public TextStickerView(Context context) {
        super(context);
        item.text = "";
        item.textColor = Color.WHITE;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * The live style of this sticker, not a copy.
     */
    public TextItem getStickerLayoutInfo() {
        return item;
    }

    String getText() {
        return item.text;
    }

    void setText(String text) {
        item.text = text == null ? "" : text;
        invalidate();
    }

    TextFontInfo getFontInfo() {
        return fontInfo;
    }

    void setFont(TextFontInfo info, Typeface face) {
        fontInfo = info;
        typeface = face == null ? Typeface.DEFAULT : face;
        invalidate();
    }

    /**
     * A colour pattern (negative bgColor) fills the frame with that colour, an image pattern tiles
     * its image; a null or transparent pattern removes the background.
     */
    void setTextBGColor(PatternInfo pattern) {
        patternBitmap = null;
        if (pattern == null || (pattern.bgColor == 0 && TextUtils.isEmpty(pattern.image))) {
            item.pattern = null;
        } else {
            item.pattern = pattern;
            if (!pattern.isColor()) {
                patternBitmap = pattern.getImageBitmap();
            }
        }
        invalidate();
    }

    void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
        invalidate();
    }

    @Override
    public void moveBy(float dx, float dy) {
        setCenter(centerX + dx, centerY + dy);
    }

    @Override
    public PointF getCenter() {
        return new PointF(centerX, centerY);
    }

    /**
     * Scales the text size, and so the frame, about the centre and turns it by degrees.
     */
    @Override
    public void scaleAndRotate(float scale, float degrees) {
        item.textSize = item.textSize * scale;
        item.rotation = (item.rotation + degrees) % 360;
        invalidate();
    }

    private String shownText(boolean withHint) {
        if (TextUtils.isEmpty(item.text)) {
            return withHint && item.hint != null ? item.hint : "";
        }
        return item.text;
    }

    private void preparePaints() {
        fillPaint.setTypeface(typeface);
        fillPaint.setTextSize(item.textSize);
        fillPaint.setColor(item.textColor);
        fillPaint.setAlpha(item.alpha);
        if (item.shadowColor != Color.TRANSPARENT) {
            float radius = Math.max(1f, item.shadowRadius / 10f);
            fillPaint.setShadowLayer(radius, item.shadowOffset, item.shadowOffset, item.shadowColor);
        } else {
            fillPaint.clearShadowLayer();
        }
        strokePaint.setTypeface(typeface);
        strokePaint.setTextSize(item.textSize);
        strokePaint.setColor(item.strokeColor);
        strokePaint.setStrokeWidth(item.strokeWidth);
    }

    /**
     * The frame in sticker space, centred on 0,0, for the given text.
     */
    private RectF frame(String text) {
        preparePaints();
        String[] lines = text.split("\n", -1);
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, fillPaint.measureText(line));
        }
        float height = lines.length * fillPaint.getFontSpacing();
        float pad = item.textSize * PADDING_RATIO;
        return new RectF(-width / 2 - pad, -height / 2 - pad, width / 2 + pad, height / 2 + pad);
    }

    /**
     * The four frame corners on screen, clockwise from the top left.
     */
    PointF[] getCorners() {
        RectF f = frame(shownText(true));
        float[] pts = {f.left, f.top, f.right, f.top, f.right, f.bottom, f.left, f.bottom};
        Matrix m = new Matrix();
        m.postRotate(item.rotation);
        m.postTranslate(centerX, centerY);
        m.mapPoints(pts);
        return new PointF[]{new PointF(pts[0], pts[1]), new PointF(pts[2], pts[3]),
                new PointF(pts[4], pts[5]), new PointF(pts[6], pts[7])};
    }

    boolean containsPoint(float x, float y) {
        PointF[] c = getCorners();
        return QuadrangleUtils.containsPointF(c[0], c[1], c[2], c[3], new PointF(x, y));
    }

    private void drawContent(Canvas canvas, boolean withHint) {
        String text = shownText(withHint);
        if (text.length() == 0) {
            return;
        }
        RectF f = frame(text);
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.rotate(item.rotation);
        if (item.pattern != null) {
            if (item.pattern.isColor()) {
                bgPaint.setShader(null);
                bgPaint.setColor(item.pattern.bgColor);
                canvas.drawRect(f, bgPaint);
            } else if (patternBitmap != null) {
                bgPaint.setColor(Color.WHITE);
                bgPaint.setShader(new BitmapShader(patternBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                canvas.drawRect(f, bgPaint);
            }
        }
        String[] lines = text.split("\n", -1);
        Paint.FontMetrics fm = fillPaint.getFontMetrics();
        float spacing = fillPaint.getFontSpacing();
        float top = -lines.length * spacing / 2;
        for (int i = 0; i < lines.length; i++) {
            float baseline = top + i * spacing - fm.ascent;
            float x = -fillPaint.measureText(lines[i]) / 2;
            if (item.strokeColor != Color.TRANSPARENT && item.strokeWidth > 0) {
                canvas.drawText(lines[i], x, baseline, strokePaint);
            }
            canvas.drawText(lines[i], x, baseline, fillPaint);
        }
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas, true);
    }

    /**
     * Draws the typed text (never the hint) into a result canvas; scale maps view pixels to it.
     * The text has its own paints, so paint is not used.
     */
    void drawSticker(Canvas canvas, float scale, Paint paint) {
        canvas.save();
        canvas.scale(scale, scale);
        drawContent(canvas, false);
        canvas.restore();
    }
}
