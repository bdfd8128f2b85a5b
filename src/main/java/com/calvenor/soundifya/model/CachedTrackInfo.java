/*
 * A plain value holder, written only by its constructor or by Gson when saved lists are read back.
 */
package com.calvenor.soundifya.model;

/**
 * One synced-lyrics line: its start time in milliseconds, as text, and the line's text. Lists of
 * these are kept in preferences as Gson JSON.
 */
public class CachedTrackInfo {
    /**
     * Gson uses field names as JSON keys by default, so renaming time or text breaks the reading
     * of lists already saved.
     */
    private String time;
    private String text;

    public CachedTrackInfo(String time, String text) {
        this.time = time;
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public String getText() {
        return text;
    }
}
