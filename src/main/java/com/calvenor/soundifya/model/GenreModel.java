/*
 * Holds one genre's name, numeric ID, song count and a list of integer track indices, and parcels
 * them for rebuilding through CREATOR.
 */
package com.calvenor.soundifya.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GenreModel implements Parcelable {

    public static final Creator<GenreModel> CREATOR = new Creator<GenreModel>() {
        @Override
        public GenreModel createFromParcel(Parcel in) {
            return new GenreModel(in);
        }

        @Override
        public GenreModel[] newArray(int size) {
            return new GenreModel[size];
        }
    };
    private String name; // Genre
    private long genreId; // Genre ID
    /**
     * Kept separately from trackIndices; nothing in this class keeps the two in step, so a count
     * and a list size can differ.
     */
    private int songCount;
    /**
     * The getter returns the stored list itself, not a copy, so changes a caller makes show up in
     * this model.
     */
    private ArrayList<Integer> trackIndices;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getGenreId() {
        return genreId;
    }

    public void setGenreId(long _id) {
        this.genreId = _id;
    }

    public int getSongCount() {
        return songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    public ArrayList<Integer> getTrackIndices() {
        return trackIndices;
    }

    public void setTrackIndices(ArrayList<Integer> trackIndices) {
        this.trackIndices = trackIndices;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match GenreModel(Parcel): name, genreId, songCount, trackIndices.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeLong(this.genreId);
        dest.writeInt(this.songCount);
        // A null trackIndices is written as length -1 and read back as an empty list, not null.
        dest.writeList(this.trackIndices);
    }

    public GenreModel() {
    }

    /**
     * Protected; the platform reaches it through CREATOR.
     */
    protected GenreModel(Parcel in) {
        this.name = in.readString();
        this.genreId = in.readLong();
        this.songCount = in.readInt();
        // readList fills an existing list, so one is created first; after unparceling trackIndices
        // is never null.
        this.trackIndices = new ArrayList<Integer>();
        in.readList(this.trackIndices, Integer.class.getClassLoader());
    }

}
