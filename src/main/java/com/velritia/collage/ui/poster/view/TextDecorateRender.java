/*
 * Draws a text decoration. The constructor builds a TextPaint from the info's font family, style,
 * size and shadow. It then resolves the text, which may be a date or time formatted from the
 * current moment, and wraps it into a StaticLayout at the scaled bounds width. Setters for text,
 * alignment and line spacing rebuild the layout through updateLayout. The color and alpha setters
 * only write the info's textColor, which drawContent copies into the paint at each draw.
 * drawContent fills the bounds with a faded background, outlines the content when selected, and
 * centers the layout vertically.
 */
package com.velritia.collage.ui.poster.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.velritia.collage.App;
import com.velritia.collage.ui.custom.text.helpr.TextFontInfo;
import com.velritia.collage.ui.poster.model.TDecorateLayoutInfo;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.FontUtils;
import com.velritia.collage.util.ui.ContextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TextDecorateRender extends DecorateRender {

    private String tag = "TDecorateTextRender";
    private Paint paint;
    private TextPaint textPaint;
    private StaticLayout layout;
    private String text;
    private float width;
    private float fontSize = 0;
    private boolean usingCustomTypeface = false;
    private TextFontInfo defaultFont = null;
    private TextFontInfo font = null;
    protected float letterSpacing = 0.0f;
    protected float lineSpacing = 0.0f;
    protected int textColor = Color.BLACK;
    protected Alignment alignment = Alignment.ALIGN_CENTER;
    protected float alpha = 1.0f;

    public TextDecorateRender(TDecorateLayoutInfo info) {
        super(info);

        paint = new Paint();
        paint.setAntiAlias(true);

        // Bold and italic combine by OR, so having both gives BOLD_ITALIC.
        int textStyle = info.isBold ? Typeface.BOLD:Typeface.NORMAL;
        if(info.isItalic) {
            textStyle |= Typeface.ITALIC;
        }

        this.textPaint = new TextPaint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setFlags(this.textPaint.getFlags() | Paint.DEV_KERN_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        String fontFamily = info.fontFamily;
        // An empty or null family falls back to the asset path fonts/Default.
        if(TextUtils.isEmpty(fontFamily)) {
            fontFamily = "Default";
        }
        Typeface typeface = FontUtils.createTypeface(String.format("fonts/%s", fontFamily), textStyle);
        this.textPaint.setTypeface(typeface);
        fontSize = ContextUtils.spToPx(App.getAppContext(), info.fontSize);
        // Pixel size times the poster scale, divided by three; for example, 48 px at scale 1.5
        // gives 24.
        fontSize = (fontSize * TPhotoComposeInfo.scale) / 3.0f;
        DebugLog2.logMessage("TDecorateTextRender text fontsize = " + fontSize);
        this.textPaint.setTextSize(fontSize);

        if(info.isShadow) {
            textPaint.setShadowLayer(2.0f, 1, 1, Color.argb(126,0,0,0));
        }

        // width must be set before setText, because setText builds the layout with it.
        width = getScaledBounds().width();
        setText(resolveText(info));
    }

    /**
     * Maps the info's alignment code to a layout alignment, and an unknown code keeps
     * ALIGN_NORMAL. lineSpacing is added to each line's height, the multiplier stays 1.0, and
     * width is truncated to an int.
     */
    private void updateLayout() {
        Alignment align = Alignment.ALIGN_NORMAL;
        if (this.getInfo().textAlignment == TDecorateLayoutInfo.UITextAlignmentLeft) {
            align = Alignment.ALIGN_NORMAL;
        } else if (this.getInfo().textAlignment == TDecorateLayoutInfo.UITextAlignmentCenter) {
            align = Alignment.ALIGN_CENTER;
        } else if (this.getInfo().textAlignment == TDecorateLayoutInfo.UITextAlignmentRight) {
            align = Alignment.ALIGN_OPPOSITE;
        }
        layout = new StaticLayout(text, this.textPaint, (int) width, align, 1.0f, this.lineSpacing, false);
    }

    private String resolveText(TDecorateLayoutInfo info) {
        String text = formatText(info, new Date());
        return text;
    }

    /**
     * Type 1 and any type not listed return info.text unchanged. The other types replace it with
     * the date formatted by their pattern. A country code containing CN switches the locale to
     * PRC, which affects month and weekday names.
     */
    public static String formatText(TDecorateLayoutInfo info, final Date date) {
        String text = info.text;
        Locale locale = Locale.getDefault();
        if(DensityUtil.getCountryCode().contains("CN")) {
            locale = Locale.PRC;
        }

        int TYPE_TEXT = 1;
        int TYPE_TIME = 2;
        int TYPE_DATE_0 = 3;
        int TYPE_DATE_1 = 4;
        int TYPE_MONTH = 11;
        int TYPE_DAY = 12;
        int TYPE_YEAR = 13;

        int type = info.type;
        if(type == TYPE_TEXT) {
            text = info.text;
        }else if(type == TYPE_TIME) {
            SimpleDateFormat sdfTime=new SimpleDateFormat("h:mm a", locale);
            text = sdfTime.format(date);
        }else if(type == TYPE_DATE_1) {
            SimpleDateFormat sdf=new SimpleDateFormat("EEE, MMM d", locale);
            text = sdf.format(date);
        }else if(type == TYPE_DATE_0){
            SimpleDateFormat sdf=new SimpleDateFormat("MMM d, yyyy", locale);
            text = sdf.format(date);
        }else if(type == TYPE_MONTH){
            SimpleDateFormat sdfmain=new SimpleDateFormat("MMM", locale);
            text=sdfmain.format(date);
        }else if(type == TYPE_YEAR){
            SimpleDateFormat sdfmain=new SimpleDateFormat("yyyy", locale);
            text=sdfmain.format(date);
        }else if(type == TYPE_DAY){
            SimpleDateFormat sdfmain=new SimpleDateFormat("dd", locale);
            text=sdfmain.format(date);
        }

        return text;
    }

    public boolean isUsingCustomTypeface() {
        return usingCustomTypeface;
    }

    /**
     * Writes the matching code into the shared info and then rebuilds the layout. An alignment
     * other than these three leaves the code as it was.
     */
    public void setAlignment(Alignment align) {
        if(align == Alignment.ALIGN_CENTER) {
            getInfo().textAlignment = TDecorateLayoutInfo.UITextAlignmentCenter;
        }else if(align == Alignment.ALIGN_NORMAL) {
            getInfo().textAlignment = TDecorateLayoutInfo.UITextAlignmentLeft;
        }else if(align == Alignment.ALIGN_OPPOSITE) {
            getInfo().textAlignment = TDecorateLayoutInfo.UITextAlignmentRight;
        }
        updateLayout();
    }

    /**
     * Only records the font; the paint's typeface is not changed here.
     */
    public void setFont(TextFontInfo fInfo) {
        this.font = fInfo;
    }

    public void setDate(final Date d) {
        setText(formatText(getInfo(), d));
    }

    public void setLetterSpacing(float spacing) {
        this.letterSpacing = spacing;
        // Paint letter spacing is available from API 21; below that, only the field is stored.
        if(Build.VERSION.SDK_INT >= 21) {
            textPaint.setLetterSpacing(spacing);
        }
    }

    public void setLineSpacing(float spacing) {
        this.lineSpacing = spacing;
        updateLayout();
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    /**
     * Null becomes an empty string, so StaticLayout never receives null text.
     */
    public void setText(String text) {
        if(text == null) {
            this.text = "";
        }else {
            this.text = text;
        }
        updateLayout();
    }

    /**
     * Keeps the alpha already in the info and takes only RGB from the new color. For example, info
     * alpha 128 with 0xFF00FF00 stores argb(128, 0, 255, 0).
     */
    public void setTextColor(int newcolor) {
        this.textColor = newcolor;
        int alpha = Color.alpha(getInfo().textColor);
        int r = Color.red(newcolor);
        int g = Color.green(newcolor);
        int b = Color.blue(newcolor);
        getInfo().textColor = Color.argb(alpha, r, g, b);
    }

    public void setLayout(StaticLayout layout) {
        this.layout = layout;
    }

    /**
     * a is a fraction of 255, and RGB is kept; 0.5 gives (int)127.5 = 127.
     */
    public void setAlpha(float a) {
        this.alpha = a;
        int c = getInfo().textColor;
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        getInfo().textColor = Color.argb((int)(255 * a), r, g, b);
    }

    public void setTypeface(Typeface typeface) {
        // A null typeface is ignored and leaves the flag unchanged.
        if (typeface != null) {
            usingCustomTypeface = true;
            this.textPaint.setTypeface(typeface);
        }
    }

    @Override
    void drawContent(Canvas canvas) {
        canvas.save();
        TDecorateLayoutInfo info = getInfo();
        canvas.translate(TPhotoComposeInfo.scale * info.contentRect.left, TPhotoComposeInfo.scale * info.contentRect.top);

        canvas.concat(getTransform());

        // The dashed outline shares its paint with the background fill, so the style is switched
        // back to FILL below.
        if(isSelected()) {
            DebugLog2.logMessage("Text Selected" + " w " + width + " h:" + layout.getHeight());

            paint.setColor(0xFFFF898E);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);
            DashPathEffect dashPathEffect = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
            paint.setPathEffect(dashPathEffect);
            canvas.drawRect(0, 0, TPhotoComposeInfo.getScaledCeilValue(info.contentRect.width()),
                    TPhotoComposeInfo.getScaledCeilValue(info.contentRect.height()), paint);
        }

        // draw background
        paint.setStyle(Paint.Style.FILL);
        int bgcolor = info.backgroundColor;
        int a = Color.alpha(bgcolor);
        int r = Color.red(bgcolor);
        int g = Color.green(bgcolor);
        int b = Color.blue(bgcolor);

        // Background alpha is cut to 60 percent, so 255 becomes 153.
        paint.setColor(Color.argb((int)(a * 0.6f), r, g, b));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new RectF(0,0, getScaledBounds().width(), getScaledBounds().height()), paint);

        int textHeight = layout.getHeight();
        // Centers the text block vertically: bounds 100 high and text 60 high give a shift of 20.
        // Text taller than the bounds gives a negative shift.
        int padding = (int)((getScaledBounds().height() - textHeight) / 2.0f);
        canvas.translate(0,padding);
        // The color is read from the info at each draw, so setTextColor and setAlpha take effect
        // on the next draw without rebuilding the layout.
        textPaint.setColor(info.textColor);
        layout.draw(canvas);
        canvas.restore();
    }

    public TextFontInfo getFont() {
        return this.font;
    }

    public String getFontFamily() {
        if(getInfo() != null) {
            return getInfo().fontFamily;
        }
        return null;
    }

    /**
     * A font set through setFont wins; otherwise defaultFont is returned.
     */
    public TextFontInfo getActiveFont() {
        if(this.font != null) {
            return this.font;
        }
        return defaultFont;
    }

    public float getFontSize() {
        return fontSize;
    }

    public Paint getPaint() {
        return paint;
    }

    public String getText() {
        return text;
    }

    /**
     * A box at the origin with the wrap width and the laid-out text height, not the decoration
     * bounds.
     */
    public RectF getLayoutBounds() {
        RectF boundsBox = new RectF(0, 0, this.width, layout.getHeight());
        return boundsBox;
    }

    public StaticLayout getLayout() {
        return layout;
    }

    protected TextPaint getTextPaint() {
        return textPaint;
    }
}
