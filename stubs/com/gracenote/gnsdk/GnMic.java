/*
 * Stand-in for GnMic of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 * No audio is captured; sourceInit reports failure.
 */
package com.gracenote.gnsdk;

import java.nio.ByteBuffer;

public class GnMic implements IGnAudioSource {

    @Override
    public long sourceInit() {
        return 1;
    }

    @Override
    public long numberOfChannels() {
        return 0;
    }

    @Override
    public long sampleSizeInBits() {
        return 0;
    }

    @Override
    public long samplesPerSecond() {
        return 0;
    }

    @Override
    public long getData(ByteBuffer data, long maxSize) {
        return 0;
    }

    @Override
    public void sourceClose() {
    }
}
