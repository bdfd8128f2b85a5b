/*
 * Holds one album as listed under an artist: title, artwork URI, numeric album ID and track count.
 * The fields are parceled in the order title, albumId, trackCount, artwork.
 */
package com.calvenor.soundifya.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ArtistAlbumModel implements Parcelable {


    /**
     * ArtistModel passes this CREATOR to createTypedArrayList to rebuild its album list.
     */
    public static final Creator<ArtistAlbumModel> CREATOR = new Creator<ArtistAlbumModel>() {
        @Override
        public ArtistAlbumModel createFromParcel(Parcel in) {
            return new ArtistAlbumModel(in);
        }

        @Override
        public ArtistAlbumModel[] newArray(int size) {
            return new ArtistAlbumModel[size];
        }
    };
    private String title;
    private Uri artwork;
    /**
     * Primitive long, unlike AlbumModel's boxed Long, so an unset ID parcels and reads back as 0.
     */
    private long albumId;
    private int trackCount;

    public String getTitle() {
        return title;
    }

    public void setTitle(String name) {
        this.title = name;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    public Uri getArtwork() {
        return artwork;
    }

    public void setArtwork(Uri artwork) {
        this.artwork = artwork;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeLong(this.albumId);
        dest.writeInt(this.trackCount);
        dest.writeParcelable(this.artwork, flags);
    }

    public ArtistAlbumModel() {
    }

    /**
     * Reads in the order writeToParcel writes. artwork comes last on the wire though it is
     * declared second, so the declaration order is not the wire order.
     */
    protected ArtistAlbumModel(Parcel in) {
        this.title = in.readString();
        this.albumId = in.readLong();
        this.trackCount = in.readInt();
        this.artwork = in.readParcelable(Uri.class.getClassLoader());
    }
}
