/*
 * A plain mutable holder. Every value is kept as a String, including numbers such as year, track
 * and disc number and the match score, and the setters store whatever they are given without
 * checks.
 */
package com.calvenor.soundifya.model;

/**
 * Gracenote album result (GlobalApp.gracenoteModel), filled by Recognizer. Threads that wait for
 * the lookup use the object as their monitor. trackTitle starts as null, which Recognizer reads as
 * "no result yet"; every other field starts as "".
 */
public class GntModel {
    /**
     * The only field that starts as null, so getTrackTitle is the one getter that can return null
     * without a setter having been passed null; callers must check before using it as a string.
     */
    private String trackTitle = null;
    private String trackArtist = "";
    private String albumTitle = "";
    private String albumArtist = "";
    private String artistImageUrl = "";
    private String trackNumber = "";
    /**
     * Kept as text, so comparing scores means parsing them first.
     */
    private String matchScore = "";
    private String discNumber = "";
    private String recordLabel = "";
    /**
     * These fields start as "", so a reader can compare with "" to see that no value was set.
     */
    private String year = "";
    private String composer = "";
    private String genre = "";
    private String deezerAlbumId = "";
    private String coverArtUrl = "";

    public String getTrackTitle() {
        return trackTitle;
    }

    /**
     * Passing null puts the object back in the no-result state; any non-null value, even "",
     * passes a null check as a result.
     */
    public void setTrackTitle(String trackTitle) {
        this.trackTitle = trackTitle;
    }

    public String getTrackArtist() {
        return trackArtist;
    }

    public void setTrackArtist(String trackArtist) {
        this.trackArtist = trackArtist;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public void setAlbumArtist(String albumArtist) {
        this.albumArtist = albumArtist;
    }

    public String getArtistImageUrl() {
        return artistImageUrl;
    }

    public void setArtistImageUrl(String artistImageUrl) {
        this.artistImageUrl = artistImageUrl;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(String trackNumber) {
        this.trackNumber = trackNumber;
    }

    public String getMatchScore() {
        return matchScore;
    }

    public void setMatchScore(String matchScore) {
        this.matchScore = matchScore;
    }

    public String getDiscNumber() {
        return discNumber;
    }

    public void setDiscNumber(String discNumber) {
        this.discNumber = discNumber;
    }

    public String getRecordLabel() {
        return recordLabel;
    }

    public void setRecordLabel(String recordLabel) {
        this.recordLabel = recordLabel;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getComposer() {
        return composer;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getDeezerAlbumId() {
        return deezerAlbumId;
    }

    public void setDeezerAlbumId(String deezerAlbumId) {
        this.deezerAlbumId = deezerAlbumId;
    }

    public String getCoverArtUrl() {
        return coverArtUrl;
    }

    public void setCoverArtUrl(String coverArtUrl) {
        this.coverArtUrl = coverArtUrl;
    }
}
