/*
 * Stand-in for GnTrack of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 */
package com.gracenote.gnsdk;

public class GnTrack {
    public GnTitle title() {
        return new GnTitle();
    }

    public GnArtist artist() {
        return new GnArtist();
    }

    public GnCreditIterable credits() {
        return new GnCreditIterable();
    }
}
