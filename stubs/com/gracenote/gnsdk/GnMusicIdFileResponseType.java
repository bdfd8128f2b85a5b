/*
 * Stand-in for GnMusicIdFileResponseType of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 */
package com.gracenote.gnsdk;

public enum GnMusicIdFileResponseType {
    kResponseAlbums
}
