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
    /**
     * Artwork has no setter, so it is only filled when built from a parcel.
     */
    private String name; // Artist
    private String genre;
    private String country;
    private long artistId; // Artist ID
    private Uri artwork;
    private int albumCount;
    private ArrayList<ArtistAlbumModel> albums;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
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

    public int getAlbumCount() {
        return albumCount;
    }

    public void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match ArtistModel(Parcel) field for field. The albums list must come last
     * here and there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.genre);
        dest.writeString(this.country);
        dest.writeLong(this.artistId);
        dest.writeParcelable(this.artwork, flags);
        dest.writeInt(this.albumCount);
        // Each album is written through its own writeToParcel; a null list is written as length
        // -1.
        dest.writeTypedList(this.albums);
    }

    /**
     * Private, so instances from a parcel are only made through CREATOR.
     */
    private ArtistModel(Parcel in) {
        this.name = in.readString();
        this.genre = in.readString();
        this.country = in.readString();
        this.artistId = in.readLong();
        this.artwork = in.readParcelable(Uri.class.getClassLoader());
        this.albumCount = in.readInt();
        // Uses ArtistAlbumModel.CREATOR for each element. A list written as null comes back null.
        this.albums = in.createTypedArrayList(ArtistAlbumModel.CREATOR);
    }

}
