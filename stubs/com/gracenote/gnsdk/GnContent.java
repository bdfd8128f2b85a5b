/*
 * Stand-in for GnContent of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 */
package com.gracenote.gnsdk;

public class GnContent {
    public GnAsset asset(GnImageSize imageSize) {
        return new GnAsset();
    }
}
