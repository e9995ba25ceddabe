/*
 * Describes a group of background patterns, including a special Mosaic group identified by resId
 * -100. Equality between groups rests on resId alone. The icon bitmap is loaded from the
 * background archive folder for downloaded groups, or from assets otherwise.
 */
package com.velritia.collage.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.util.BitmapUtils;

import java.util.ArrayList;

public class PatternGroupInfo extends BaseResInfo {

    /**
     * Starts as an empty list rather than null, so getBgInfos returns a list until setBgInfos is
     * called.
     */
    private ArrayList<PatternInfo> bgInfos = new ArrayList<>();

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public boolean isMosaic() {
        return resId == -100;
    }

    public static PatternGroupInfo mosaicInfo() {
        PatternGroupInfo mosaicPatternGroup = new PatternGroupInfo();
        mosaicPatternGroup.resId = -100;
        mosaicPatternGroup.name = "Mosaic";
        mosaicPatternGroup.icon = "";
        return mosaicPatternGroup;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        // Only resId is compared, so two groups with different names but the same resId are equal.
        return o instanceof PatternGroupInfo && ((PatternGroupInfo) o).resId == resId;
    }

    @Override
    public Bitmap getIconBitmap() {
        Bitmap result = null;
        // Returns null for an ONLINE type, an icon containing http, a NETWORK group without
        // folderName, or an empty icon; only local files or assets are decoded.
        if (resType == EResType.NETWORK && TextUtils.isEmpty(folderName)) {
            return result;
        }
        if (!TextUtils.isEmpty(icon)) {
            if (this.resType == EResType.ONLINE || TextUtils.isEmpty(getIcon()) || getIcon().contains("http")) {
                return null;
            }

            try {
                String path = icon;
                if (this.resType == EResType.NETWORK) {
                    // Downloaded icons live at archive path, then folderName, then icon.
                    path = BackgroundGridsManager.getInstance().getArchive().getPath() + "/" + folderName + "/" + icon;
                    result = BitmapUtils.decodeBitmapFromPath(path);
                } else {
                    result = BitmapUtils.loadAssetBitmap(icon);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public ArrayList<PatternInfo> getBgInfos() {
        return bgInfos;
    }

    public void setBgInfos(ArrayList<PatternInfo> bgInfos) {
        this.bgInfos = bgInfos;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    @Override
    public boolean isVipLocked() {
        return super.isVipLocked() && !AdUnlockManager.getInstance().isPatternAdUnlocked(resId);
    }
}
