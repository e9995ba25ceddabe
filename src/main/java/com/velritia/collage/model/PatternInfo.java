package com.velritia.collage.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.util.BitmapUtils;

/**
 * One background or brush pattern: either a plain colour (bgColor) or an image with its icon,
 * tiled or stretched. Bundled images are asset paths (ASSET); a downloaded pattern group is
 * unpacked into folderName under the background store, and its items name files there (NETWORK).
 */
public class PatternInfo extends BaseResInfo {
    /**
     * A packed ARGB colour. Opaque colours are negative (Color.WHITE is -1); 0 means no colour, the
     * pattern is an image.
     */
    public int bgColor;
    public String image;
    public boolean isTiledImage;

    public static PatternInfo ItemByInfo(String name, String icon, EResType resType, String image) {
        PatternInfo info = new PatternInfo();
        info.name = name;
        info.icon = icon;
        info.resType = resType;
        info.image = image;
        return info;
    }

    public static PatternInfo ItemByInfo(String name, String icon, EResType resType, int bgColor) {
        PatternInfo info = new PatternInfo();
        info.name = name;
        info.icon = icon;
        info.resType = resType;
        info.bgColor = bgColor;
        return info;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public boolean isColor() {
        return bgColor < 0;
    }

    @Override
    public Bitmap getIconBitmap() {
        return loadBitmap(icon);
    }

    /**
     * Null for a colour, for a pattern still online, or when the image cannot be read.
     */
    public Bitmap getImageBitmap() {
        return loadBitmap(image);
    }

    /**
     * The image as a path: the file in the background store for a downloaded pattern, the asset
     * path otherwise.
     */
    public String getImageURL() {
        if (resType == EResType.NETWORK && !TextUtils.isEmpty(image)) {
            return storePath(image);
        }
        return image;
    }

    private Bitmap loadBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            if (resType == EResType.NETWORK) {
                return BitmapUtils.decodeBitmapFromPath(storePath(path));
            } else if (resType == EResType.ASSET) {
                return BitmapUtils.loadAssetBitmap(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String storePath(String fileName) {
        return BackgroundGridsManager.getInstance().getArchive().getPath() + "/" + folderName + "/" + fileName;
    }
}
