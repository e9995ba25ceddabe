/*
 * Describes one drip resource by a single image path and passes it through a Parcel after the
 * BaseResInfo fields. The bitmap comes from assets or from the file system depending on the
 * inherited resType. Two instances count as equal when their resId matches.
 */
package com.velritia.collage.segment.info;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.EResType;
import com.velritia.collage.util.BitmapUtils;

public class DripInfo extends BaseResInfo {

    private String dripPath;

    public String getDripPath() {
        return dripPath;
    }

    public void setDripPath(String dripPath) {
        this.dripPath = dripPath;
    }

    /**
     * Asset resources load dripPath from the assets; any other type decodes dripPath directly as a
     * file path.
     */
    public Bitmap getDripBitmap() {
        if (resType == EResType.ASSET) {
            return BitmapUtils.loadAssetBitmap(dripPath);
        } else {
            return BitmapUtils.decodeBitmapFromPath(dripPath);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * dripPath is written after the base fields, matching the read order in DripInfo(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.dripPath);
    }

    public DripInfo() {
    }

    protected DripInfo(Parcel in) {
        super(in);
        this.dripPath = in.readString();
    }

    public static final Parcelable.Creator<DripInfo> CREATOR = new Parcelable.Creator<DripInfo>() {
        @Override
        public DripInfo createFromParcel(Parcel source) {
            return new DripInfo(source);
        }

        @Override
        public DripInfo[] newArray(int size) {
            return new DripInfo[size];
        }
    };

    /**
     * Equality ignores the path and every other field, so list lookups such as indexOf or contains
     * match drips by resId alone.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof DripInfo) {
            return resId == ((DripInfo) obj).resId;
        }
        return false;
    }
}
