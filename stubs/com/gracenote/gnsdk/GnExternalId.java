/*
 * Stand-in for GnExternalId of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 */
package com.gracenote.gnsdk;

public class GnExternalId {
    public String source() {
        return "";
    }

    public String value() {
        return "";
    }
}
