// Stand-in for OpenSLMediaPlayer's standard bass boost
// (com.h6ah4i.android.media.standard.audiofx.StandardBassBoost). No registry serves the library; this
// stand-in hands on to android.media.audiofx.BassBoost.
package com.h6ah4i.android.media.standard.audiofx;

import android.media.audiofx.BassBoost;

import com.h6ah4i.android.media.audiofx.IBassBoost;

public class StandardBassBoost implements IBassBoost {

    private final BassBoost bassBoost;

    public StandardBassBoost(int audioSession) {
        bassBoost = new BassBoost(0, audioSession);
    }

    @Override
    public void setEnabled(boolean enabled) {
        bassBoost.setEnabled(enabled);
    }

    @Override
    public void setStrength(short strength) {
        bassBoost.setStrength(strength);
    }
}
