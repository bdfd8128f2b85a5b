/*
 * Stand-in for GnAlbum of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 */
package com.gracenote.gnsdk;

public class GnAlbum {
    /**
     * Fixed values throughout, where GNSDK reads them from the matched album.
     */
    public GnTrack trackMatched() {
        return new GnTrack();
    }

    public GnTitle title() {
        return new GnTitle();
    }

    public GnArtist artist() {
        return new GnArtist();
    }

    public long trackMatchNumber() {
        return 0;
    }

    public long matchScore() {
        return 0;
    }

    public long discInSet() {
        return 0;
    }

    public String label() {
        return "";
    }

    public String year() {
        return "";
    }

    public String genre(GnDataLevel level) {
        return "";
    }

    public GnExternalIdIterable externalIds() {
        return new GnExternalIdIterable();
    }

    public GnContent coverArt() {
        return new GnContent();
    }
}
