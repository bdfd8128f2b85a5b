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
    private int sortOrder;
    private long playlistId;
    private ArrayList<Integer> trackIds;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(long _id) {
        this.playlistId = _id;
    }

    public ArrayList<Integer> getTrackIds() {
        return trackIds;
    }

    public void setTrackIds(ArrayList<Integer> songIds) {
        this.trackIds = songIds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match PlaylistModel(Parcel): name, sortOrder, playlistId, trackIds.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.sortOrder);
        dest.writeLong(this.playlistId);
        // A null trackIds is written as length -1 and read back as an empty list, not null.
        dest.writeList(this.trackIds);
    }

    public PlaylistModel() {
    }

    protected PlaylistModel(Parcel in) {
        this.name = in.readString();
        this.sortOrder = in.readInt();
        this.playlistId = in.readLong();
        // readList fills an existing list, so it is created before reading.
        this.trackIds = new ArrayList<Integer>();
        in.readList(this.trackIds, Integer.class.getClassLoader());
    }

}
