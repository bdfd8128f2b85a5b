/*
 * Stand-in for IGnCancellable of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 * Recognizer only receives it in callbacks.
 */
package com.gracenote.gnsdk;

public interface IGnCancellable {
}
