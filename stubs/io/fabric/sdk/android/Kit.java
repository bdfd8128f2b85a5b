// Stand-in for Fabric's io.fabric.sdk.android.Kit (the type of the kits Fabric.with takes).
// No registry serves the library; this stand-in reports nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
