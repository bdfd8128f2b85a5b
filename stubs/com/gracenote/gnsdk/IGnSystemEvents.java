/*
 * Stand-in for IGnSystemEvents of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 */
package com.gracenote.gnsdk;

public interface IGnSystemEvents {
    void localeUpdateNeeded(GnLocale locale);

    void listUpdateNeeded(GnList list);

    void systemMemoryWarning(long currentMemorySize, long warningMemorySize);
}
