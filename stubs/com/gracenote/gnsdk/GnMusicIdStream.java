/*
 * Stand-in for GnMusicIdStream of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 */
package com.gracenote.gnsdk;

public class GnMusicIdStream {
    public GnMusicIdStream(GnUser user, GnMusicIdStreamPreset preset, IGnMusicIdStreamEvents events) throws GnException {
    }

    public GnMusicIdStreamOptions options() {
        return new GnMusicIdStreamOptions();
    }

    /**
     * No-op here; the SDK identifies the streamed audio and calls the events.
     */
    public void identifyAlbumAsync() throws GnException {
    }

    public void identifyCancel() throws GnException {
    }

    public void audioProcessStart(IGnAudioSource audioSource) throws GnException {
    }

    public void audioProcessStop() throws GnException {
    }
}
