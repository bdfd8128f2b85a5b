// The stand-in's pre-amp (com.h6ah4i.android.media.audiofx.IPreAmp). No registry serves OpenSLMediaPlayer;
// this stand-in sets the level as the volume of every player (standard.StandardMediaPlayer). While it is
// off the gain is 1.
package com.h6ah4i.android.media.standard.audiofx;

import com.h6ah4i.android.media.audiofx.IPreAmp;
import com.h6ah4i.android.media.standard.StandardMediaPlayer;

public class StandardPreAmp implements IPreAmp {

    private boolean enabled;
    private float level = 1f;

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        StandardMediaPlayer.setOutputGain(enabled ? level : 1f);
    }

    // A linear gain, 0 to 1.
    @Override
    public void setLevel(float level) {
        this.level = level;
        if (enabled) {
            StandardMediaPlayer.setOutputGain(level);
        }
    }
}
