/*
 * Stand-in for GnMusicIdFileOptions of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 */
package com.gracenote.gnsdk;

public class GnMusicIdFileOptions {
    public void lookupData(GnLookupData lookupData, boolean enable) throws GnException {
    }

    public void batchSize(long size) throws GnException {
    }
}
