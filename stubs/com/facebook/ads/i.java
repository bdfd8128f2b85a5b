// Stand-in for Audience Network's native ads manager (com.facebook.ads.i, the obfuscated name the app
// calls). A plain stand-in: no ad ever loads.
package com.facebook.ads;

public class i {

    public boolean isLoaded() {
        return false;
    }

    // The next native ad: none, as no ad loads.
    public h a() {
        return null;
    }
}
