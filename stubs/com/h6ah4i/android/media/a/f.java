// Stand-in for OpenSLMediaPlayer's virtualizer (com.h6ah4i.android.media.a.f, the obfuscated name the
// app calls). No registry serves the library; this stand-in hands on to
// android.media.audiofx.Virtualizer.
package com.h6ah4i.android.media.a;

import android.media.audiofx.Virtualizer;

public class f {

    private final Virtualizer virtualizer;

    public f(int audioSession) {
        virtualizer = new Virtualizer(0, audioSession);
    }

    public void setEnabled(boolean enabled) {
        virtualizer.setEnabled(enabled);
    }

    public void setStrength(short strength) {
        virtualizer.setStrength(strength);
    }
}
