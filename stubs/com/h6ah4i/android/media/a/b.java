// Stand-in for OpenSLMediaPlayer's bass boost (com.h6ah4i.android.media.a.b, the obfuscated name the
// app calls). No registry serves the library; this stand-in hands on to android.media.audiofx.BassBoost.
package com.h6ah4i.android.media.a;

import android.media.audiofx.BassBoost;

public class b {

    private final BassBoost bassBoost;

    public b(int audioSession) {
        bassBoost = new BassBoost(0, audioSession);
    }

    public void setEnabled(boolean enabled) {
        bassBoost.setEnabled(enabled);
    }

    public void setStrength(short strength) {
        bassBoost.setStrength(strength);
    }
}
