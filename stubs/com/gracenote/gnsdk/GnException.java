/*
 * Stand-in for GnException of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 */
package com.gracenote.gnsdk;

public class GnException extends Exception {
    public long errorCode() {
        return 0;
    }

    public String errorDescription() {
        return "";
    }

    public String errorModule() {
        return "";
    }

    public String errorAPI() {
        return "";
    }
}
