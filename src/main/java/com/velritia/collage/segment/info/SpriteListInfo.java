/*
 * Bundles sprites into a numbered, named list that can be sent through a Parcel. The id, name and
 * items are written after the BaseResInfo fields and read back in the same order. Items are
 * rebuilt with SpriteInfo.CREATOR, which restores each sprite's paths and segment type.
 */
package com.velritia.collage.segment.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritia.collage.model.BaseResInfo;

import java.util.ArrayList;

public class SpriteListInfo extends BaseResInfo {

    private int listId;
    private String listName;
    private ArrayList<SpriteInfo> listArray;

    /**
     * Returns the stored list itself, so callers share and can change it.
     */
    public ArrayList<SpriteInfo> getListArray() {
        return listArray;
    }

    public int getListId() {
        return listId;
    }

    public String getListName() {
        return listName;
    }

    public void setListArray(ArrayList<SpriteInfo> listArray) {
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
     * The order here must match SpriteListInfo(Parcel): base fields, listId, listName, then the
     * sprites.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.listId);
        dest.writeString(this.listName);
        // A null list is written as a null marker and read back as null rather than an empty list.
        dest.writeTypedList(this.listArray);
    }

    public SpriteListInfo() {
    }

    protected SpriteListInfo(Parcel in) {
        super(in);
        this.listId = in.readInt();
        this.listName = in.readString();
        // Each sprite is recreated through SpriteInfo.CREATOR from the fields
        // SpriteInfo.writeToParcel wrote.
        this.listArray = in.createTypedArrayList(SpriteInfo.CREATOR);
    }

    public static final Parcelable.Creator<SpriteListInfo> CREATOR = new Parcelable.Creator<SpriteListInfo>() {
        @Override
        public SpriteListInfo createFromParcel(Parcel source) {
            return new SpriteListInfo(source);
        }

        @Override
        public SpriteListInfo[] newArray(int size) {
            return new SpriteListInfo[size];
        }
    };
}
