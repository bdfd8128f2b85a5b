// Stand-in for Audience Network's native ad (com.facebook.ads.h, the obfuscated name the app calls).
// A plain stand-in: no ad loads, so it has no text and no image.
package com.facebook.ads;

import android.view.View;

public class h {

    // The ad's image.
    public static class a {

        // Its URL.
        public String a() {
            return null;
        }
    }

    public String c() {
        return null;
    }

    public String d() {
        return null;
    }

    public String e() {
        return null;
    }

    public String f() {
        return null;
    }

    public String g() {
        return null;
    }

    public String h() {
        return null;
    }

    public a b() {
        return null;
    }

    public void n() {
    }

    // Registers the view for the ad's clicks.
    public void a(View view) {
    }
}
