/*
 * Stand-in for GnMusicIdFile of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 */
package com.gracenote.gnsdk;

public class GnMusicIdFile {
    public GnMusicIdFile(GnUser user, IGnMusicIdFileEvents events) throws GnException {
    }

    public GnMusicIdFileOptions options() {
        return new GnMusicIdFileOptions();
    }

    public GnMusicIdFileInfoManager fileInfos() {
        return new GnMusicIdFileInfoManager();
    }

    /**
     * No-op here; the SDK runs identification and calls the events.
     */
    public void doLibraryId(GnMusicIdFileResponseType responseType) throws GnException {
    }

    public void cancel() throws GnException {
    }
}
