/*
 * Holds one playlist's name, track count, numeric playlist ID and a list of integer track indices,
 * and parcels them for rebuilding through CREATOR.
 */
package com.calvenor.soundifya.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PlaylistModel implements Parcelable {

    public static final Creator<PlaylistModel> CREATOR = new Creator<PlaylistModel>() {
        @Override
        public PlaylistModel createFromParcel(Parcel in) {
            return new PlaylistModel(in);
        }

        @Override
        public PlaylistModel[] newArray(int size) {
            return new PlaylistModel[size];
        }
    };
    private String name; // Playlist
    /**
     * Set independently of trackIndices; nothing here keeps the count equal to the list size.
     */
    private int trackCount;
    private long playlistId;
    /**
     * The getter returns this same list, so a caller's additions or removals change the model
     * directly.
     */
    private ArrayList<Integer> trackIndices;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(long _id) {
        this.playlistId = _id;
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
     * Write order must match PlaylistModel(Parcel): name, trackCount, playlistId, trackIndices.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.trackCount);
        dest.writeLong(this.playlistId);
        // A null trackIndices is written as length -1 and read back as an empty list, not null.
        dest.writeList(this.trackIndices);
    }

    public PlaylistModel() {
    }

    /**
     * Protected; reached through CREATOR when the platform rebuilds a PlaylistModel.
     */
    protected PlaylistModel(Parcel in) {
        this.name = in.readString();
        this.trackCount = in.readInt();
        this.playlistId = in.readLong();
        // readList appends into a given list, so an empty one is created first; the result is
        // never null, even when null was written.
        this.trackIndices = new ArrayList<Integer>();
        in.readList(this.trackIndices, Integer.class.getClassLoader());
    }

}
