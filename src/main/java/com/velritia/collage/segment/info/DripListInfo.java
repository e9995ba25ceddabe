/*
 * Holds a numbered, named list of drip resources and parcels it. The id, name and items follow the
 * BaseResInfo fields in both directions. Items are recreated through DripInfo.CREATOR, so each
 * element round-trips with its own path.
 */
package com.velritia.collage.segment.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritia.collage.model.BaseResInfo;

import java.util.ArrayList;

public class DripListInfo extends BaseResInfo {

    private int listId;
    private String listName;
    private ArrayList<DripInfo> listArray;

    /**
     * Hands out the stored list itself rather than a copy.
     */
    public ArrayList<DripInfo> getListArray() {
        return listArray;
    }

    public int getListId() {
        return listId;
    }

    public String getListName() {
        return listName;
    }

    public void setListArray(ArrayList<DripInfo> listArray) {
        this.listArray = listArray;
    }

    public void setListId(int listId) {
        this.listId = listId;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read side in DripListInfo(Parcel) expects this exact sequence: base fields, listId,
     * listName, then the typed list.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.listId);
        dest.writeString(this.listName);
        // A null listArray is written as a null marker and comes back as null.
        dest.writeTypedList(this.listArray);
    }

    public DripListInfo() {
    }

    protected DripListInfo(Parcel in) {
        super(in);
        this.listId = in.readInt();
        this.listName = in.readString();
        // Uses DripInfo.CREATOR so every element is rebuilt by DripInfo(Parcel).
        this.listArray = in.createTypedArrayList(DripInfo.CREATOR);
    }

    public static final Parcelable.Creator<DripListInfo> CREATOR = new Parcelable.Creator<DripListInfo>() {
        @Override
        public DripListInfo createFromParcel(Parcel source) {
            return new DripListInfo(source);
        }

        @Override
        public DripListInfo[] newArray(int size) {
            return new DripListInfo[size];
        }
    };
}
