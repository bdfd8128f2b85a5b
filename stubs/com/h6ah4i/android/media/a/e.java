// Stand-in for OpenSLMediaPlayer's pre-amp (com.h6ah4i.android.media.a.e, the obfuscated name the app
// calls). No registry serves the library; this stand-in sets the gain as the volume of every player
// (com.h6ah4i.android.media.a_2). While it is off the gain is 1.
package com.h6ah4i.android.media.a;

import com.h6ah4i.android.media.a_2;

public class e {

    private boolean enabled;
    private float gain = 1f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        a_2.setOutputGain(enabled ? gain : 1f);
    }

    // A linear gain, 0 to 1.
    public void setGain(float gain) {
        this.gain = gain;
        if (enabled) {
            a_2.setOutputGain(gain);
        }
    }
}
