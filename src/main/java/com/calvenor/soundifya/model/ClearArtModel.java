/*
 * Holds a path string and an int size, both set once in the constructor and exposed by getters
 * only, and parcels them as path then size.
 */
package com.calvenor.soundifya.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ClearArtModel implements Parcelable {

    public static final Parcelable.Creator<ClearArtModel> CREATOR = new Parcelable.Creator<ClearArtModel>() {
        @Override
        public ClearArtModel createFromParcel(Parcel in) {
            return new ClearArtModel(in);
        }

        @Override
        public ClearArtModel[] newArray(int size) {
            return new ClearArtModel[size];
        }
    };
    private String path;
    private int size;

    public ClearArtModel(String path, int size) {
        this.path = path;
        this.size = size;
    }

    /**
     * Reads in the order writeToParcel writes. There are no setters, so the values never change
     * after construction.
     */
    protected ClearArtModel(Parcel in) {
        path = in.readString();
        size = in.readInt();
    }

    public String getPath() {
        return path;
    }

    public int getSize() {
        return size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(size);
    }
}
