/*
 * Stand-in for GnMusicIdFileInfo of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 */
package com.gracenote.gnsdk;

public class GnMusicIdFileInfo {
    public String fileName() throws GnException {
        return "";
    }

    public void fileName(String value) throws GnException {
    }

    public void albumTitle(String value) throws GnException {
    }

    public void albumArtist(String value) throws GnException {
    }

    public void trackTitle(String value) throws GnException {
    }

    /**
     * Reads nothing here; the SDK pulls the source's audio to fingerprint it.
     */
    public void fingerprintFromSource(IGnAudioSource audioSource) throws GnException {
    }

    public String identifier() throws GnException {
        return "";
    }
}
