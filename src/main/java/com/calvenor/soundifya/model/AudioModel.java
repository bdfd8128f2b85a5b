/*
 * Holds one audio track's metadata: title, artist, album, composer, year, disc and track numbers
 * as text, duration, display name, file path, artwork URI, album, artist and track IDs, plus an
 * index. A copy constructor duplicates all fifteen fields. writeToParcel and the Parcel
 * constructor carry the same fifteen fields in one fixed order.
 */
package com.calvenor.soundifya.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class AudioModel implements Parcelable {

    /**
     * The platform calls createFromParcel, which hands the Parcel to the protected constructor
     * below.
     */
    public static final Creator<AudioModel> CREATOR = new Creator<AudioModel>() {
        @Override
        public AudioModel createFromParcel(Parcel in) {
            return new AudioModel(in);
        }

        @Override
        public AudioModel[] newArray(int size) {
            return new AudioModel[size];
        }
    };
    private String album;
    private long artistId;
    private String title; // Title (Track)
    private String artist; // Artist
    private long duration;
    private String displayName;
    /**
     * Disc and track numbers are kept as Strings and parceled with writeString, so null or
     * non-numeric text passes through unchanged.
     */
    private String discNumber;
    private int index;
    private String composer; // Composer
    private String year;
    private Uri albumArtUri;
    private String dataPath;
    private long albumId;
    private long id;
    private String trackNumber;

    /**
     * Leaves strings and the Uri null and numbers 0. Those defaults parcel without error, since
     * writeString and writeParcelable both accept null.
     */
    public AudioModel() {
    }

    /**
     * Copy constructor.
     *
     * @param copy
     */
    public AudioModel(AudioModel copy) {
        // Copies every field one to one, index and IDs included. Object fields share references
        // with the source, which leaves the copy independent because String and Uri are immutable.
        // A null copy throws NullPointerException at this first read.
        this.title = copy.title;
        this.artist = copy.artist;
        this.album = copy.album;
        this.duration = copy.duration;
        this.displayName = copy.displayName;
        this.discNumber = copy.discNumber;
        this.index = copy.index;
        this.composer = copy.composer;
        this.year = copy.year;
        this.albumArtUri = copy.albumArtUri;
        this.dataPath = copy.dataPath;
        this.albumId = copy.albumId;
        this.id = copy.id;
        this.artistId = copy.artistId;
        this.trackNumber = copy.trackNumber;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDiscNumber() {
        return discNumber;
    }

    public void setDiscNumber(String discNumber) {
        this.discNumber = discNumber;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getComposer() {
        return composer;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public Uri getAlbumArtUri() {
        return albumArtUri;
    }

    public void setAlbumArtUri(Uri albumArtUri) {
        this.albumArtUri = albumArtUri;
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getArtistId() {
        return artistId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(String trackNumber) {
        this.trackNumber = trackNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order runs title, artist, album, duration and so on to trackNumber, not declaration order.
     * artistId is written near the end, though it is declared second. AudioModel(Parcel) must
     * read in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeLong(this.duration);
        dest.writeString(this.displayName);
        dest.writeString(this.discNumber);
        dest.writeInt(this.index);
        dest.writeString(this.composer);
        dest.writeString(this.year);
        dest.writeParcelable(this.albumArtUri, flags);
        dest.writeString(this.dataPath);
        dest.writeLong(this.albumId);
        dest.writeLong(this.id);
        dest.writeLong(this.artistId);
        dest.writeString(this.trackNumber);
    }

    /**
     * A field added to the class must be added here, in writeToParcel and in the copy constructor,
     * at the same relative place in the first two; otherwise every later read shifts onto the
     * wrong value.
     */
    protected AudioModel(Parcel in) {
        this.title = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.duration = in.readLong();
        this.displayName = in.readString();
        this.discNumber = in.readString();
        this.index = in.readInt();
        this.composer = in.readString();
        this.year = in.readString();
        // Uri's class loader is passed so that readParcelable can find the Uri subclass written by
        // writeParcelable; a null URI reads back as null.
        this.albumArtUri = in.readParcelable(Uri.class.getClassLoader());
        this.dataPath = in.readString();
        this.albumId = in.readLong();
        this.id = in.readLong();
        this.artistId = in.readLong();
        this.trackNumber = in.readString();
    }

}
