package com.velritia.collage.ui.poster.model;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * One photo slot of a poster template (an entry of photoMaskInfoArray in config.json): the frame
 * of the slot on the poster, the photo area inside it (innerFrame, relative to backgroundFrame),
 * and the optional background colour, background/foreground images and mask image of the slot.
 */
public class TPhotoMaskInfo {
    public int backgroundColor;             // 坑位背景颜色
    public RectF backgroundFrame;           // 坑位在海报上的位置
    public String backgroundImagePath;      // 坑位背景图片
    public RectF foregroundFrame;           // 前景图片的位置
    public String foregroundImagePath;      // 坑位前景图片
    public RectF innerFrame;                // 照片区域, 相对 backgroundFrame
    public String maskImagePath;            // 遮罩图片

    /** Folder of the template the images are read from; set by PosterConfigParser. */
    public String folderName;

    /**
     * An image of the template by its path in config.json; null when it cannot be read.
     */
    public Bitmap getBitmapByPath(String path) {
        return TDecorateInfo.loadTemplateBitmap(folderName, path);
    }
}
