/*
 * Holds the editable state of one text element: its content, style, stroke, shadow, colours,
 * position and rotation, plus optional pattern and asset image sources. Fields are public and are
 * read or written directly, while the two bitmap methods delegate to PatternInfo and BitmapUtils.
 */
package com.velritia.collage.ui.custom.text;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.velritia.collage.App;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.util.BitmapUtils;
import com.velritia.collagemaker.R;

public class TextItem {
    // 边框宽度
    public float strokeWidth = 3;
    /**
     * Stroke colour; 0 (transparent) draws no stroke.
     */
    public int strokeColor = Color.TRANSPARENT;
    // 文字
    public String text;
    // 倾斜
    public float skew = 0;
    // 是否加粗
    public boolean bold = false;
    // 间距
    public float letterSpacing = 0;
    // 对齐
    public int alignment = 0;
    // 边框图片资源路径
    public PatternInfo pattern;
    // 资源
    public int resourceId = -1;

    public boolean italic=false;

    public boolean locked = false; //是否锁定移动

    public float textSize = 12;

    /**
     * Null until assigned, because the constructor does not set it.
     */
    public Rect bounds; // 对应位置及大小

    // 颜色与透明度
    public int textColor = Color.BLACK;

    public int alpha;

    // 阴影
    public boolean shadowEnabled = false;
    public int shadowRadius = 30;
    public int backgroundColor = Color.WHITE;
    public int shadowColor = Color.TRANSPARENT;
    /**
     * Shadow shift in pixels, the same on both axes, from -10 to 10.
     */
    public int shadowOffset = 0;


    /**
     * Read from the app resources each time an item is built, so the App instance must exist
     * before any TextItem is created.
     */
    public String hint = App.getInstance().getResources().getText(R.string.taptoinput).toString();

    // 旋转
    public float rotation = 0;


    // 资源路径
    public String imagePath = "";

    public TextItem(){
        // Starts fully opaque; otherwise the field would default to 0, which is fully transparent.
        alpha = 255;
        bold = false;
    }

    public Bitmap getPatternBitmap(){
        // Throws NullPointerException unless setPattern has first been called with a non-null
        // pattern.
        return pattern.getImageBitmap();
    }

    public Bitmap loadImageBitmap(){
        Bitmap bitmap = BitmapUtils.loadAssetBitmap(imagePath);
        return bitmap;
    }

    public void setPattern(PatternInfo pattern) {
        this.pattern = pattern;
    }
}
