/*
 * Stand-in for IGnMusicIdStreamEvents of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 */
package com.gracenote.gnsdk;

public interface IGnMusicIdStreamEvents {
    void statusEvent(GnStatus status, long percentComplete, long bytesTotalSent, long bytesTotalReceived, IGnCancellable canceller);

    void musicIdStreamProcessingStatusEvent(GnMusicIdStreamProcessingStatus status, IGnCancellable canceller);

    void musicIdStreamIdentifyingStatusEvent(GnMusicIdStreamIdentifyingStatus status, IGnCancellable canceller);

    void musicIdStreamAlbumResult(GnResponseAlbums albumResult, IGnCancellable canceller);

    void musicIdStreamIdentifyCompletedWithError(GnError error);
}
