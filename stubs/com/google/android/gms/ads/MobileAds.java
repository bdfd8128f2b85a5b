// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds. No registry serves the
// library here; this stand-in connects to nothing and no ad loads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Empty; the real call starts the Mobile Ads SDK.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
