/*
 * Holds one artist's name, ID, artwork URI, track and album counts kept as text, an index and a
 * list of ArtistAlbumModel entries, and parcels them. The album list is written with
 * writeTypedList and rebuilt with ArtistAlbumModel.CREATOR, so each nested album goes through that
 * class's own write and read order.
 */
package com.calvenor.soundifya.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ArtistModel implements Parcelable {

    public static final Creator<ArtistModel> CREATOR = new Creator<ArtistModel>() {
        @Override
        public ArtistModel createFromParcel(Parcel in) {
            return new ArtistModel(in);
        }

        @Override
        public ArtistModel[] newArray(int size) {
            return new ArtistModel[size];
        }
    };
    private String name; // Artist
    /**
     * The counts are Strings parceled with writeString; the class does no parsing, so whatever
     * text is set is carried as is.
     */
    private String trackCount;
    private int index;
    private long artistId; // Artist ID
    /**
     * Has a getter but no setter in this class, so it stays null unless the Parcel constructor
     * fills it.
     */
    private Uri artwork;
    private String albumCount;
    private ArrayList<ArtistAlbumModel> albums;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(String trackCount) {
        this.trackCount = trackCount;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getArtistId() {
        return artistId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public Uri getArtwork() {
        return artwork;
    }

    public ArrayList<ArtistAlbumModel> getAlbums() {
        return albums;
    }

    public void setAlbums(ArrayList<ArtistAlbumModel> albums) {
        this.albums = albums;
    }

    public ArtistModel() {
    }

    public String getAlbumCount() {
        return albumCount;
    }

    public void setAlbumCount(String albumCount) {
        this.albumCount = albumCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.trackCount);
        dest.writeInt(this.index);
        dest.writeLong(this.artistId);
        dest.writeParcelable(this.artwork, flags);
        dest.writeString(this.albumCount);
        dest.writeTypedList(this.albums);
    }

    /**
     * Private, so an instance is rebuilt from a Parcel only through CREATOR.
     */
    private ArtistModel(Parcel in) {
        this.name = in.readString();
        this.trackCount = in.readString();
        this.index = in.readInt();
        this.artistId = in.readLong();
        this.artwork = in.readParcelable(Uri.class.getClassLoader());
        this.albumCount = in.readString();
        // createTypedArrayList returns null when a null list was written, so albums can come back
        // null, unlike the track lists of AlbumModel.
        this.albums = in.createTypedArrayList(ArtistAlbumModel.CREATOR);
    }

}
