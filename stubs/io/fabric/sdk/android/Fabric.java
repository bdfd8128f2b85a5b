// Stand-in for Fabric's io.fabric.sdk.android.Fabric. No registry serves the library; this stand-in
// starts no kit and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
