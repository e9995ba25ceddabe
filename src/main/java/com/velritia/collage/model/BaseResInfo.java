/*
 * Holds the shared metadata of a bundled or downloaded resource and passes it between components
 * as a Parcelable. The Parcel constructor and writeToParcel must read and write the same fields in
 * the same order. The copy constructor copies that same set except isDownloading. Icon loading and
 * the VIP, rate and pin-to-front checks derive their answers from these fields plus user
 * preferences and remote promotion config read through static helpers.
 */
package com.velritia.collage.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.velritia.collage.App;
import com.velritia.collage.config.PromoteConfigHelper;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.util.BitmapUtils;
import com.velritia.collage.util.DensityUtil;

import java.io.IOException;
import java.io.InputStream;

public class BaseResInfo implements Parcelable {
    public int resId;
    public String version;
    public String name;
    public String icon;
    public String previewUrl;
    /**
     * Chooses how icon paths are resolved: ASSET reads from app assets and NETWORK decodes a file
     * path. A null value is parcelled as -1.
     */
    protected EResType resType;
    public String zipUrl;
    //已使用的次数
    public int useCount;
    //下载地址
    public String dlUrl;
    //指向其他应用市场的id
    public String otherAppStoreId;
    //下载时间
    public long downloadTime;
    //截止时间
    public long expiredTime;
    //是否在截止时间内排在前面
    public boolean bRetainFirst;
    /**
     * Subfolder name that PIPResInfo, PatternGroupInfo and ArtStyleInfo append to their own
     * storage roots when building file paths.
     */
    public String folderName;
    //是否vip
    public boolean isVip;
    //是否需要分享
    public boolean needSharing;
    //是否为HOT
    public boolean isHot;
    //是否需要审核
    public boolean needReviewing;
    //是否正在下载
    public boolean isDownloading;

    public BaseResInfo() {
        this.isDownloading = false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added to one side must
     * be added at the same position on the other, or every later value shifts and decodes wrongly.
     */
    protected BaseResInfo(Parcel in) {
        this.isDownloading = false;
        this.resId = in.readInt();
        this.name = in.readString();
        this.icon = in.readString();
        this.previewUrl = in.readString();
        this.useCount = in.readInt();
        this.isDownloading = in.readByte() != 0;
        this.dlUrl = in.readString();
        this.otherAppStoreId = in.readString();
        this.downloadTime = in.readLong();
        this.expiredTime = in.readLong();
        this.bRetainFirst = in.readByte() != 0;
        int tmpResType = in.readInt();
        // -1 marks a null type; any other value is an EResType ordinal, so the enum's constant
        // order must stay the same between write and read.
        this.resType = tmpResType == -1 ? null : EResType.values()[tmpResType];
        this.isVip = in.readByte() != 0;
        this.needSharing = in.readByte() != 0;
        this.isHot = in.readByte() != 0;
        this.needReviewing = in.readByte() != 0;
        this.zipUrl = in.readString();
        this.version = in.readString();
        this.folderName = in.readString();
    }

    /**
     * Copies all fields except isDownloading, which starts as false in the copy.
     */
    public BaseResInfo(BaseResInfo sticker) {
        this.isDownloading = false;
        this.resId = sticker.resId;
        this.icon = sticker.icon;
        this.name = sticker.name;
        this.resType = sticker.resType;
        this.zipUrl = sticker.zipUrl;
        this.previewUrl = sticker.previewUrl;
        this.useCount = sticker.useCount;
        this.dlUrl = sticker.dlUrl;
        this.otherAppStoreId = sticker.otherAppStoreId;
        this.downloadTime = sticker.downloadTime;
        this.expiredTime = sticker.expiredTime;
        this.bRetainFirst = sticker.bRetainFirst;
        this.isVip = sticker.isVip;
        this.needReviewing = sticker.needReviewing;
        this.needSharing = sticker.needSharing;
        this.version = sticker.version;
        this.folderName = sticker.folderName;
        this.isHot = sticker.isHot;
    }

    /**
     * Always builds a plain BaseResInfo, so a subclass instance parcelled through this creator
     * comes back as the base type carrying only the base fields.
     */
    public static final Parcelable.Creator<BaseResInfo> CREATOR = new Parcelable.Creator<BaseResInfo>() {
        @Override
        public BaseResInfo createFromParcel(Parcel source) {
            return new BaseResInfo(source);
        }

        @Override
        public BaseResInfo[] newArray(int size) {
            return new BaseResInfo[size];
        }
    };

    public String getIcon() {
        return icon;
    }

    /**
     * Returns null when resType is neither ASSET nor NETWORK, or when loading throws. For NETWORK,
     * icon must already be a full file path.
     */
    public Bitmap getIconBitmap() {
        Bitmap bitmap = null;

        try {
            if (resType == EResType.ASSET) {
                bitmap = BitmapUtils.loadAssetBitmap(icon);
            } else if (resType == EResType.NETWORK) {
                bitmap = BitmapUtils.decodeBitmapFromPath(icon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public String getName() {
        return name;
    }

    public EResType getResType() {
        return resType;
    }

    /**
     * Only ASSET and NETWORK count as local; these are the two types getIconBitmap can load from a
     * path.
     */
    public boolean isLocal() {
        return getResType() == EResType.ASSET || getResType() == EResType.NETWORK;
    }

    /**
     * expiredTime is treated as seconds and multiplied by 1000 to compare with the millisecond
     * clock. For example, expiredTime 5000 stays pinned while the clock reads at most 5,000,000
     * ms. A zero or negative expiredTime never pins.
     */
    public boolean isShouldFirst() {
        if (this.bRetainFirst && this.expiredTime > 0) {
            long currentTime = System.currentTimeMillis();
            if (this.expiredTime * 1000 >= currentTime) {
                return true;
            }
        }
        return false;
    }

    public boolean isVip() {
        return isVip;
    }

    /**
     * Locked means the item is marked VIP and the user is not a VIP. Where reward unlocking is
     * supported, the remote rewardAdOpen switch must also be on; with the switch off this returns
     * false.
     */
    public boolean isVipLocked() {
        if (DensityUtil.isRewardUnlockSupported()) {
            return isVip && !PreferenceHelper.isVip(App.getAppContext()) && PromoteConfigHelper.getInstance().rewardAdOpen;
        } else {
            return isVip && !PreferenceHelper.isVip(App.getAppContext());
        }
    }

    /**
     * True only when the item requires a review and the rate preference reports that the prompt
     * should not be shown.
     */
    public boolean needRate() {
        return needReviewing && !PreferenceHelper.RateMePrefs.shouldShowRate(App.getAppContext());
    }

    /**
     * Decodes an asset into a bitmap and closes the stream whenever it was opened. Returns null
     * when the asset cannot be opened or decoded.
     */
    protected Bitmap readFromAssert(Context context, String assetName) {
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = context.getAssets().open(assetName);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String mName) {
        this.name = mName;
    }

    public void setResType(EResType resType) {
        this.resType = resType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as single bytes, 1 or 0, and resType as its ordinal or -1; the Parcel
        // constructor reads them back in this same sequence.
        dest.writeInt(this.resId);
        dest.writeString(this.name);
        dest.writeString(this.icon);
        dest.writeString(this.previewUrl);
        dest.writeInt(this.useCount);
        dest.writeByte(this.isDownloading ? (byte) 1 : (byte) 0);
        dest.writeString(this.dlUrl);
        dest.writeString(this.otherAppStoreId);
        dest.writeLong(this.downloadTime);
        dest.writeLong(this.expiredTime);
        dest.writeByte(this.bRetainFirst ? (byte) 1 : (byte) 0);
        dest.writeInt(this.resType == null ? -1 : this.resType.ordinal());
        dest.writeByte(this.isVip ? (byte) 1 : (byte) 0);
        dest.writeByte(this.needSharing ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isHot ? (byte) 1 : (byte) 0);
        dest.writeByte(this.needReviewing ? (byte) 1 : (byte) 0);
        dest.writeString(this.zipUrl);
        dest.writeString(this.version);
        dest.writeString(this.folderName);
    }
}
