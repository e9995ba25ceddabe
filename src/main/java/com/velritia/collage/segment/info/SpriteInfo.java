/*
 * Describes one sprite resource with a front image path, a back image path and an integer segment
 * type, and parcels them after the BaseResInfo fields. Bitmaps load from assets for asset
 * resources. Other resources load from the sprite cache directory under the inherited folderName.
 * The VIP lock from the base class can be lifted per resource by AdUnlockManager.
 */
package com.velritia.collage.segment.info;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.EResType;
import com.velritia.collage.util.BitmapUtils;

public class SpriteInfo extends BaseResInfo {

    private String frontPath;
    private String backPath;
    private int segmentType;

    public String getBackPath() {
        return backPath;
    }

    public String getFrontPath() {
        return frontPath;
    }

    public int getSegmentType() {
        return segmentType;
    }

    /**
     * Locked only when the base class reports a VIP lock and AdUnlockManager has not ad-unlocked
     * this resId; either condition alone clears the lock.
     */
    @Override
    public boolean isVipLocked() {
        return super.isVipLocked() && !AdUnlockManager.getInstance().isSpriteAdUnlocked(resId);
    }

    public void setBackPath(String backPath) {
        this.backPath = backPath;
    }

    public void setFrontPath(String frontPath) {
        this.frontPath = frontPath;
    }

    public void setSegmentType(int segmentType) {
        this.segmentType = segmentType;
    }

    /**
     * Non-asset sprites resolve to cacheDir/folderName/frontPath; asset sprites use frontPath as
     * the asset name.
     */
    public Bitmap getFrontBitmap() {
        if (resType == EResType.ASSET) {
            return BitmapUtils.loadAssetBitmap(frontPath);
        } else {
            return BitmapUtils.decodeBitmapFromPath(SpriteInfoManager.getInstance().getCache().getPath() + "/" + folderName + "/" + frontPath);
        }
    }

    /**
     * Uses the same lookup as getFrontBitmap but with backPath, so both images of one sprite sit
     * in the same folder.
     */
    public Bitmap getBackBitmap() {
        if (resType == EResType.ASSET) {
            return BitmapUtils.loadAssetBitmap(backPath);
        } else {
            return BitmapUtils.decodeBitmapFromPath(SpriteInfoManager.getInstance().getCache().getPath() + "/" + folderName + "/" + backPath);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written after the base fields in the same order SpriteInfo(Parcel) reads them; segmentType
     * goes last as an int.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.frontPath);
        dest.writeString(this.backPath);
        dest.writeInt(this.segmentType);
    }

    public SpriteInfo() {
    }

    protected SpriteInfo(Parcel in) {
        super(in);
        this.frontPath = in.readString();
        this.backPath = in.readString();
        this.segmentType = in.readInt();
    }

    public static final Parcelable.Creator<SpriteInfo> CREATOR = new Parcelable.Creator<SpriteInfo>() {
        @Override
        public SpriteInfo createFromParcel(Parcel source) {
            return new SpriteInfo(source);
        }

        @Override
        public SpriteInfo[] newArray(int size) {
            return new SpriteInfo[size];
        }
    };
}
