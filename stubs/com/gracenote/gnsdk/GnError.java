/*
 * Stand-in for GnError of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 */
package com.gracenote.gnsdk;

public class GnError {
    public long errorCode() {
        return 0;
    }

    public String errorDescription() {
        return "";
    }

    public boolean isCancelled() {
        return false;
    }

    public static boolean isErrorEqual(long errorCode, long otherCode) {
        return errorCode == otherCode;
    }
}
