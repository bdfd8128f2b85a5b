/*
 * Stand-in for GnManager of the Gracenote GNSDK (com.gracenote.gnsdk). The real SDK is a native library
 * that cannot load on this host, so this stand-in only declares what Recognizer calls.
 * Like the SDK without its native code, the constructor throws UnsatisfiedLinkError, so no
 * manager (and no licence check) ever exists here.
 */
package com.gracenote.gnsdk;

import android.content.Context;

public class GnManager {
    public GnManager(Context context, String license, GnLicenseInputMode licenseInputMode) throws GnException {
        throw new UnsatisfiedLinkError("Gracenote GNSDK native libraries are not available");
    }

    public void systemEventHandler(IGnSystemEvents systemEvents) {
    }
}
