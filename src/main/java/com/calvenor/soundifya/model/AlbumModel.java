/*
 * Holds one album's artist, title, artwork URI, ID, song count, a list of integer track indices
 * and an index, and carries them through an Android Parcel. A Parcel has no field names, so
 * writeToParcel and the Parcel constructor must handle the seven fields in the same order. CREATOR
 * is the entry point the platform uses to reach that constructor.
 */
package com.calvenor.soundifya.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AlbumModel implements Parcelable {

    public static final Creator<AlbumModel> CREATOR = new Creator<AlbumModel>() {
        @Override
        public AlbumModel createFromParcel(Parcel in) {
            return new AlbumModel(in);
        }

        @Override
        public AlbumModel[] newArray(int size) {
            return new AlbumModel[size];
        }
    };
    private String artist;
    private String title;
    private Uri albumArtUri;
    /**
     * Boxed Long rather than long, so it can be null. writeValue and readValue tag the type, so a
     * null ID comes back as null rather than 0.
     */
    private Long albumId;
    private int songCount;
    private ArrayList<Integer> trackIndices;
    private int index;

    public Long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(Long albumId) {
        this.albumId = albumId;
    }

    public Uri getAlbumArtUri() {
        return albumArtUri;
    }

    public void setAlbumArtUri(Uri artwork) {
        this.albumArtUri = artwork;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String album) {
        this.title = album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public ArrayList<Integer> getTrackIndices() {
        return trackIndices;
    }

    public void setTrackIndices(ArrayList<Integer> trackIndices) {
        this.trackIndices = trackIndices;
    }

    public AlbumModel() {
    }

    public int getSongCount() {
        return songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.artist);
        dest.writeString(this.title);
        dest.writeParcelable(this.albumArtUri, flags);
        dest.writeValue(this.albumId);
        dest.writeInt(this.songCount);
        // A null trackIndices is written as length -1 and read back as an empty list, not null.
        dest.writeList(this.trackIndices);
        dest.writeInt(this.index);
    }

    protected AlbumModel(Parcel in) {
        this.artist = in.readString();
        this.title = in.readString();
        this.albumArtUri = in.readParcelable(Uri.class.getClassLoader());
        // readValue returns Object, hence the cast; a value written by writeValue for a Long reads
        // back as a Long or null.
        this.albumId = (Long) in.readValue(Long.class.getClassLoader());
        this.songCount = in.readInt();
        // readList appends into a list it is given, so one is created first; after unparceling
        // trackIndices is never null.
        this.trackIndices = new ArrayList<Integer>();
        in.readList(this.trackIndices, Integer.class.getClassLoader());
        this.index = in.readInt();
    }

}
