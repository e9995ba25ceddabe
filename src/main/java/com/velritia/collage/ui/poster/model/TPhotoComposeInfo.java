/*
 * Holds the layout data of a poster template: canvas size, background, foreground, decoration,
 * text and photo-mask entries, plus flip flags. It also resolves the template's icon, background
 * and foreground images into bitmaps. Each image is read either from the poster download store or
 * from assets, depending on resType and folderName. The static scale and its helpers map template
 * coordinates onto the rendered canvas.
 */
package com.velritia.collage.ui.poster.model;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.EResType;
import com.velritia.collage.poster.cache.PosterInfoManager;
import com.velritia.collage.ui.custom.text.helpr.TextFontInfo;
import com.velritia.collage.util.BitmapUtils;

import java.util.List;

/**
 * @ClassName TPhotoComposeInfo
 * @Description 拼接海报模板信息
 */
public class TPhotoComposeInfo extends BaseResInfo {
    /**
     * Static, so one value is shared by every template instance; the scaling helpers below all
     * read it, so it must be set for the current render size before they are called.
     */
    public static float scale = 1f;
    /**
     * Template canvas size in template units; the default is a 1080 by 1080 square.
     */
    public float width = 1080;
    public float height = 1080;
    public String backgroundColor;          // 背景颜色
    public String backgroundImagePath;      // 背景图片
    public List<TDecorateInfo> decorateInfoArray;   // 装饰元素图片的布局数据数组
    public String foregroundImagePath;      // 前景图片
    public List<TextFontInfo> textFontInfoArray;    // 文本字体标签数组

    public int imageCount;                 // 模板里的照片数量
    public List<TPhotoMaskInfo> photoMaskInfoArray; // 模板中图片的布局数据数组
    public boolean isUpdate;                // 是否需要更新

    public boolean isOnline;
    public boolean isPip;         //是否是画中画

    public boolean isHFlip = false;
    public boolean isVFlip = false;

    public int foregroundColor;
    public static int getScaledFloorValue(float srcValue) {
        return (int) Math.floor(scale * srcValue);
    }

    public static int getScaledCeilValue(float srcValue) {
        return (int) Math.ceil(scale * srcValue);
    }

    /**
     * Left and top are floored and right and bottom are ceiled, so the integer rect always covers
     * the whole scaled area. For example, with scale 0.5, RectF(3,3,7,7) gives Rect(1,1,4,4),
     * because floor(1.5)=1 and ceil(3.5)=4.
     */
    public static Rect getScaledRect(final RectF srcRect) {
        return new Rect(getScaledFloorValue(srcRect.left),
                getScaledFloorValue(srcRect.top),
                getScaledCeilValue(srcRect.right),
                getScaledCeilValue(srcRect.bottom));
    }

    /**
     * Only right and bottom are rounded up; left and top keep their fractional scaled values.
     */
    public static RectF getScaledRectF(final RectF srcRect) {
        return new RectF(scale * srcRect.left, scale * srcRect.top,
                (float) Math.ceil(scale * srcRect.right),
                (float) Math.ceil(scale * srcRect.bottom));
    }

    public TPhotoComposeInfo() {
        isHFlip = false;
        isVFlip = false;
    }

    public TPhotoComposeInfo(BaseResInfo info) {
        super(info);
    }

    @Override
    public boolean isShouldFirst() {
        // expiredTime is in seconds, since it is multiplied by 1000 before being compared with the
        // millisecond clock. The item is pinned first only while that moment has not yet passed
        // and expiredTime is positive.
        return bRetainFirst && expiredTime > 0 && (expiredTime * 1000 >= System.currentTimeMillis());
    }

    @Override
    public Bitmap getIconBitmap() {
        Bitmap bm = null;

        if (resType == EResType.NETWORK) {
            // 从下载文件路径获取
            int nIdx = icon.lastIndexOf("/");
            String pngName = icon.substring(nIdx + 1);

            if (folderName != null && folderName.length() > 0) {
                String postIconImage = PosterInfoManager.getInstance().getStore().getPath() + "/" + folderName + "/" + pngName;

                bm = BitmapUtils.decodeBitmapFromPath(postIconImage);
            }
        } else if (resType == EResType.ASSET || !icon.contains("http")) {
            // 从assets加载
            String postIconImage = icon;

            // When folderName is set, the asset path is folder-relative; otherwise icon is used as
            // given.
            if (!TextUtils.isEmpty(folderName)) {
                postIconImage = folderName + "/" + icon;
            }
            bm = BitmapUtils.loadAssetBitmap(postIconImage);
        }

        return bm;
    }

    public Bitmap getBackgroundBitmap() {
        Bitmap bm = null;

        // Any failure, including a null backgroundImagePath or folderName, is caught and yields a
        // null bitmap.
        try {
            if (resType == EResType.NETWORK) {
                // 从下载文件路径获取
                int nIdx = backgroundImagePath.lastIndexOf("/");
                String pngName = backgroundImagePath.substring(nIdx + 1);
                // The downloaded file is looked up as the store path, then folderName, then the
                // bare file name, the same layout getIconBitmap uses.
                String postIconImage = PosterInfoManager.getInstance().getStore().getPath() + "/" + folderName + "/" + pngName;
                bm = BitmapUtils.decodeBitmapFromPath(postIconImage);
            } else {
                // 从assets加载
                String postIconImage = folderName + "/" + backgroundImagePath;
                bm = BitmapUtils.loadAssetBitmap(postIconImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bm;
    }
    public Bitmap getForegroundBitmap() {
        Bitmap bm = null;

        // Same resolution as getBackgroundBitmap, applied to foregroundImagePath.
        try {
            if (resType == EResType.NETWORK) {
                // 从下载文件路径获取
                int nIdx = foregroundImagePath.lastIndexOf("/");
                String pngName = foregroundImagePath.substring(nIdx + 1);
                String postIconImage = PosterInfoManager.getInstance().getStore().getPath() + "/" + folderName + "/" + pngName;

                bm = BitmapUtils.decodeBitmapFromPath(postIconImage);
            } else {
                // 从assets加载
                String postIconImage = folderName + "/" + foregroundImagePath;
                bm = BitmapUtils.loadAssetBitmap(postIconImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bm;
    }


    @Override
    public boolean isVipLocked() {
        // The item counts as locked only if the base class locks it and no ad unlock has been
        // recorded for this resId.
        return super.isVipLocked() && !AdUnlockManager.getInstance().isPosterAdUnlocked(this.resId);
    }
}
