/*
 * Stand-in for IGnMusicIdFileEvents of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 */
package com.gracenote.gnsdk;

public interface IGnMusicIdFileEvents {
    void statusEvent(GnStatus status, long percentComplete, long bytesTotalSent, long bytesTotalReceived, IGnCancellable canceller);

    void musicIdFileStatusEvent(GnMusicIdFileInfo fileInfo, GnMusicIdFileCallbackStatus status, long currentFile, long totalFiles, IGnCancellable canceller);

    void gatherFingerprint(GnMusicIdFileInfo fileInfo, long currentFile, long totalFiles, IGnCancellable canceller);

    void gatherMetadata(GnMusicIdFileInfo fileInfo, long currentFile, long totalFiles, IGnCancellable canceller);

    void musicIdFileAlbumResult(GnResponseAlbums albumResult, long currentFile, long totalFiles, IGnCancellable canceller);

    void musicIdFileMatchResult(GnResponseDataMatches matchesResult, long currentFile, long totalFiles, IGnCancellable canceller);

    void musicIdFileResultNotFound(GnMusicIdFileInfo fileInfo, long currentFile, long totalFiles, IGnCancellable canceller);

    void musicIdFileComplete(GnError completeError);
}
