// Stand-in for the Facebook SDK's com.facebook.FacebookSdk. No registry serves the library; this
// stand-in connects to nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /**
     * Empty, unlike the SDK, which initializes itself here.
     */
    public static void sdkInitialize(Context context) {
    }
}
