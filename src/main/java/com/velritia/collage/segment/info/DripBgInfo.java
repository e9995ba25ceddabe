/*
 * Describes one drip background resource: an image path plus an optional color string, parcelled
 * after the BaseResInfo fields. The image loads from assets or from a file path depending on the
 * inherited resType. Callers check needForceColor before reading the parsed color.
 */
package com.velritia.collage.segment.info;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.EResType;
import com.velritia.collage.util.BitmapUtils;

public class DripBgInfo extends BaseResInfo {

    private String dripBgPath;
    private String forceColor;


    public String getDripBgPath() {
        return dripBgPath;
    }

    /**
     * Color.parseColor fails on null or malformed strings, so this is only reliable after
     * needForceColor returns true.
     */
    public int getForceColor() {
        return Color.parseColor(forceColor);
    }

    /**
     * True for any non-null, non-empty string, even one parseColor would reject.
     */
    public boolean needForceColor(){
        return !TextUtils.isEmpty(forceColor);
    }

    public void setDripBgPath(String dripBgPath) {
        this.dripBgPath = dripBgPath;
    }

    /**
     * Asset resources treat dripBgPath as an asset name; every other resource type treats it as a
     * file path as stored.
     */
    public Bitmap getDripBgBitmap() {
        if (resType == EResType.ASSET) {
            return BitmapUtils.loadAssetBitmap(dripBgPath);
        } else {
            return BitmapUtils.decodeBitmapFromPath(dripBgPath);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written after the base class fields, in the same order the Parcel constructor
     * reads them back; both sides must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.dripBgPath);
        dest.writeString(this.forceColor);
    }

    public DripBgInfo() {
    }

    protected DripBgInfo(Parcel in) {
        super(in);
        this.dripBgPath = in.readString();
        this.forceColor = in.readString();
    }

    public static final Parcelable.Creator<DripBgInfo> CREATOR = new Parcelable.Creator<DripBgInfo>() {
        @Override
        public DripBgInfo createFromParcel(Parcel source) {
            return new DripBgInfo(source);
        }

        @Override
        public DripBgInfo[] newArray(int size) {
            return new DripBgInfo[size];
        }
    };
}
