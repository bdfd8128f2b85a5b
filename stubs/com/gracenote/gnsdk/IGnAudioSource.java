/*
 * Stand-in for IGnAudioSource of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 */
package com.gracenote.gnsdk;

import java.nio.ByteBuffer;

public interface IGnAudioSource {
    long sourceInit();

    long numberOfChannels();

    long sampleSizeInBits();

    long samplesPerSecond();

    long getData(ByteBuffer data, long maxSize);

    void sourceClose();
}
