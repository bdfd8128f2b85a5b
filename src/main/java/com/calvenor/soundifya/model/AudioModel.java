package com.calvenor.soundifya.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Every field must appear in three places in the same set: the copy constructor, writeToParcel and
 * AudioModel(Parcel). A field left out of one is silently lost there.
 */
public class AudioModel implements Parcelable {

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
    private long lastPlayed;
    private String title; // Title (Track)
    private String artist; // Artist
    private long duration;
    private String displayName;
    private String mimeType;
    private String folder;
    private String composer; // Composer
    /**
     * Kept as a String, not a number, so it is passed through as given.
     */
    private String year;
    private Uri contentUri;
    private String dataPath;
    private long dateAdded;
    private long dateModified;
    private int trackNumber;

    public AudioModel() {
    }

    /**
     * Copy constructor.
     *
     * @param copy
     */
    public AudioModel(AudioModel copy) {
        this.title = copy.title;
        this.artist = copy.artist;
        this.album = copy.album;
        this.duration = copy.duration;
        this.displayName = copy.displayName;
        this.mimeType = copy.mimeType;
        this.folder = copy.folder;
        this.composer = copy.composer;
        this.year = copy.year;
        this.contentUri = copy.contentUri;
        this.dataPath = copy.dataPath;
        this.dateAdded = copy.dateAdded;
        this.dateModified = copy.dateModified;
        this.lastPlayed = copy.lastPlayed;
        this.trackNumber = copy.trackNumber;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String t) {
        this.title = t;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String a) {
        this.artist = a;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String a) {
        this.album = a;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long d) {
        this.duration = d;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String d) {
        this.displayName = d;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String m) {
        this.mimeType = m;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String f) {
        this.folder = f;
    }

    public String getComposer() {
        return composer;
    }

    public void setComposer(String c) {
        this.composer = c;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String y) {
        this.year = y;
    }

    public Uri getContentUri() {
        return contentUri;
    }

    public void setContentUri(Uri c) {
        this.contentUri = c;
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String d) {
        this.dataPath = d;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long d) {
        this.dateAdded = d;
    }

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long d) {
        this.dateModified = d;
    }

    public long getLastPlayed() {
        return lastPlayed;
    }

    public void setLastPlayed(long l) {
        this.lastPlayed = l;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(int t) {
        this.trackNumber = t;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order runs title, artist, album, duration and so on to trackNumber, not declaration order.
     * lastPlayed is written near the end, though it is declared second. AudioModel(Parcel) must
     * read in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeLong(this.duration);
        dest.writeString(this.displayName);
        dest.writeString(this.mimeType);
        dest.writeString(this.folder);
        dest.writeString(this.composer);
        dest.writeString(this.year);
        // The Uri is written with its own writeToParcel and read back with Uri's class loader.
        dest.writeParcelable(this.contentUri, flags);
        dest.writeString(this.dataPath);
        dest.writeLong(this.dateAdded);
        dest.writeLong(this.dateModified);
        dest.writeLong(this.lastPlayed);
        dest.writeInt(this.trackNumber);
    }

    /**
     * Reads must follow writeToParcel one for one. A type or order mismatch shifts every later
     * field.
     */
    protected AudioModel(Parcel in) {
        this.title = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.duration = in.readLong();
        this.displayName = in.readString();
        this.mimeType = in.readString();
        this.folder = in.readString();
        this.composer = in.readString();
        this.year = in.readString();
        this.contentUri = in.readParcelable(Uri.class.getClassLoader());
        this.dataPath = in.readString();
        this.dateAdded = in.readLong();
        this.dateModified = in.readLong();
        this.lastPlayed = in.readLong();
        this.trackNumber = in.readInt();
    }

}
