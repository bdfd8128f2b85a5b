/*
 * Stand-in for GnMusicIdStreamOptions of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 */
package com.gracenote.gnsdk;

public class GnMusicIdStreamOptions {
    public void lookupData(GnLookupData lookupData, boolean enable) throws GnException {
    }

    public void resultSingle(boolean enable) throws GnException {
    }
}
