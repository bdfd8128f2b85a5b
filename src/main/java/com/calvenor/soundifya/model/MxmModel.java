/*
 * A plain mutable holder of Strings. Even flags such as hasLyrics, hasSubtitles and explicit, and
 * the ids and the rating, are text, and the setters store whatever they get.
 */
package com.calvenor.soundifya.model;

/**
 * Musixmatch track result (GlobalApp.lyricsModel), filled by MetadataFetcher. Threads that wait
 * for the lookup use the object as their monitor. Every field starts as "", since readers compare
 * with "" directly. year is the 4-character release year.
 */
public class MxmModel {
    private String title = "";
    private String artist = "";
    private String album = "";
    /**
     * Stored as given; nothing here cuts a longer date down to four characters, so that is left to
     * the writer.
     */
    private String year = "";
    private String genre = "";
    private String coverArtUrl = "";
    /**
     * trackId, lyricsId and subtitleId start as "", so an empty string means the lookup has not
     * supplied that id.
     */
    private String trackId = "";
    private String trackRating = "";
    /**
     * Flag values are text, so readers compare strings rather than test a boolean.
     */
    private String hasLyrics = "";
    private String hasSubtitles = "";
    private String lyricsId = "";
    private String subtitleId = "";
    private String explicit = "";
    private String spotifyId = "";

    public String getTitle() {
        return title;
    }

    /**
     * The setters do not turn null into "", so passing null breaks the "" comparisons that readers
     * make.
     */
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

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getCoverArtUrl() {
        return coverArtUrl;
    }

    public void setCoverArtUrl(String coverArtUrl) {
        this.coverArtUrl = coverArtUrl;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getTrackRating() {
        return trackRating;
    }

    public void setTrackRating(String trackRating) {
        this.trackRating = trackRating;
    }

    public String getHasLyrics() {
        return hasLyrics;
    }

    public void setHasLyrics(String hasLyrics) {
        this.hasLyrics = hasLyrics;
    }

    public String getHasSubtitles() {
        return hasSubtitles;
    }

    public void setHasSubtitles(String hasSubtitles) {
        this.hasSubtitles = hasSubtitles;
    }

    public String getLyricsId() {
        return lyricsId;
    }

    public void setLyricsId(String lyricsId) {
        this.lyricsId = lyricsId;
    }

    public String getSubtitleId() {
        return subtitleId;
    }

    public void setSubtitleId(String subtitleId) {
        this.subtitleId = subtitleId;
    }

    public String getExplicit() {
        return explicit;
    }

    public void setExplicit(String explicit) {
        this.explicit = explicit;
    }

    public String getSpotifyId() {
        return spotifyId;
    }

    public void setSpotifyId(String spotifyId) {
        this.spotifyId = spotifyId;
    }
}
