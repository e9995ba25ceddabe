/*
 * A TextView that picks its typeface when constructed: the first entry of the CustomTextView
 * styleable, read as an integer, selects one of thirteen FontUtils fonts. If that value is missing
 * or matches no case, the result is FontUtils.getFont0. In the layout editor's edit mode no font
 * is applied. resolveTypeface is public and static, so any code holding a matching TypedArray can
 * use the same mapping.
 */
package com.velritia.collage.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.velritia.collage.util.FontUtils;
import com.velritia.collagemaker.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 自定义字体的TextView
 * <p>
 * 自定义的TextView
 */

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context) {
        this(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface(context, attrs);
    }

    private void applyTypeface(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        Typeface typeface = null;
        if (attrs != null) {
            // The TypedArray is recycled right after use, so resolveTypeface must read everything
            // it needs before returning.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            typeface = resolveTypeface(context, typedArray);
            typedArray.recycle();
        }

        if (typeface == null) {
            typeface = FontUtils.getFont0();
        }
        setTypeface(typeface);
    }

    /**
     * Reads index 0 of the given array, whichever attribute sits first there; e.g. 7 selects
     * getFont7, while 20 matches no case and falls back to getFont0.
     */
    public static Typeface resolveTypeface(@NonNull Context context,
                                            @NonNull TypedArray typedArray) {
        Typeface typeface = null;

        if (typedArray.hasValue(0)) {
            int font = typedArray.getInt(0,
                    FontStyles.FONT_0);

            switch (font) {
                case FontStyles.FONT_0:
                    typeface = FontUtils.getFont0();
                    break;
                case FontStyles.FONT_1:
                    typeface = FontUtils.getFont1();
                    break;
                case FontStyles.FONT_2:
                    typeface = FontUtils.getFont2();
                    break;
                case FontStyles.FONT_3:
                    typeface = FontUtils.getFont3();
                    break;
                case FontStyles.FONT_4:
                    typeface = FontUtils.getFont4();
                    break;
                case FontStyles.FONT_5:
                    typeface = FontUtils.getFont5();
                    break;
                case FontStyles.FONT_6:
                    typeface = FontUtils.getFont6();
                    break;
                case FontStyles.FONT_7:
                    typeface = FontUtils.getFont7();
                    break;
                case FontStyles.FONT_8:
                    typeface = FontUtils.getFont8();
                    break;
                case FontStyles.FONT_9:
                    typeface = FontUtils.getFont9();
                    break;
                case FontStyles.FONT_10:
                    typeface = FontUtils.getFont10();
                    break;
                case FontStyles.FONT_11:
                    typeface = FontUtils.getFont11();
                    break;
                case FontStyles.FONT_12:
                    typeface = FontUtils.getFont12();
                    break;
            }

        }
        if (typeface == null) {
            typeface = FontUtils.getFont0();
        }
        return typeface;
    }

    /**
     * Source retention only, so this annotation is absent from compiled classes; it declares no
     * members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FontStyleDef {
    }

    /**
     * These values are the cases resolveTypeface matches; a number outside 0 to 12 falls back to
     * FONT_0's font.
     */
    public static class FontStyles {
        public static final int FONT_0 = 0;
        public static final int FONT_1 = 1;
        public static final int FONT_2 = 2;
        public static final int FONT_3 = 3;
        public static final int FONT_4 = 4;
        public static final int FONT_5 = 5;
        public static final int FONT_6 = 6;
        public static final int FONT_7 = 7;
        public static final int FONT_8 = 8;
        public static final int FONT_9 = 9;
        public static final int FONT_10 = 10;
        public static final int FONT_11 = 11;
        public static final int FONT_12 = 12;
    }
}
