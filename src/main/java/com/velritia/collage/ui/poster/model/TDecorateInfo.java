package com.velritia.collage.ui.poster.model;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;

import com.velritia.collage.util.BitmapUtils;

/**
 * One decoration of a poster template (an entry of decorateInfoArray in config.json): an image
 * (type 0) or a text (type 1, or a date/time type that TextDecorateRender formats) placed at
 * frame, in template coordinates.
 */
public class TDecorateInfo {
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_TEXT = 1;

    public int type;
    public String text;
    public int textColor = Color.BLACK;
    public int textAlignment = TDecorateLayoutInfo.UITextAlignmentCenter;
    public String fontFamily;
    public float fontSize;
    public int fontMaxCount;
    public float letterSpace;
    public int lines;
    public boolean isBold;
    public boolean isItalic;
    public boolean isOutline;
    public boolean isShadow;
    public String backgroundColor;
    public float backgroundAlpha;
    public String imagePath;
    public String textPreImgPath;
    public boolean editable;
    public boolean movable;
    public float rotation;
    public RectF frame;

    /** Folder of the template the images are read from; set by PosterConfigParser. */
    public String folderName;

    public boolean isText() {
        return type != TYPE_IMAGE;
    }

    public Bitmap getBitmapByPath(String path) {
        return loadTemplateBitmap(folderName, path);
    }

    /**
     * The text decoration added by the user: editable and movable, one line of black text in the
     * middle of a 1080 wide template.
     */
    public static TDecorateInfo getDefaultTextRender() {
        TDecorateInfo info = new TDecorateInfo();
        info.type = TYPE_TEXT;
        info.text = "Double tap to edit";
        info.fontSize = 30;
        info.fontMaxCount = 40;
        info.lines = 1;
        info.editable = true;
        info.movable = true;
        info.frame = new RectF(140, 480, 940, 600);
        return info;
    }

    /**
     * Bundled templates keep a relative folder in the assets (posters/k-i); downloaded ones an
     * absolute folder in the poster store, where the images lie flat by file name.
     */
    static Bitmap loadTemplateBitmap(String folderName, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            if (folderName != null && folderName.startsWith("/")) {
                String name = path.substring(path.lastIndexOf("/") + 1);
                return BitmapUtils.decodeBitmapFromPath(folderName + "/" + name);
            }
            return BitmapUtils.loadAssetBitmap(TextUtils.isEmpty(folderName) ? path : folderName + "/" + path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
