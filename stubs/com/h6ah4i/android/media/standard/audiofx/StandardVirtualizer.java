// Stand-in for OpenSLMediaPlayer's standard virtualizer
// (com.h6ah4i.android.media.standard.audiofx.StandardVirtualizer). No registry serves the library; this
// stand-in hands on to android.media.audiofx.Virtualizer.
package com.h6ah4i.android.media.standard.audiofx;

import android.media.audiofx.Virtualizer;

import com.h6ah4i.android.media.audiofx.IVirtualizer;

public class StandardVirtualizer implements IVirtualizer {

    private final Virtualizer virtualizer;

    public StandardVirtualizer(int audioSession) {
        virtualizer = new Virtualizer(0, audioSession);
    }

    @Override
    public void setEnabled(boolean enabled) {
        virtualizer.setEnabled(enabled);
    }

    @Override
    public void setStrength(short strength) {
        virtualizer.setStrength(strength);
    }
}
