// Stand-in for OpenSLMediaPlayer's loudness enhancer (com.h6ah4i.android.media.a.d, the obfuscated
// name the app calls). No registry serves the library; this stand-in hands on to
// android.media.audiofx.LoudnessEnhancer.
package com.h6ah4i.android.media.a;

import android.media.audiofx.LoudnessEnhancer;

public class d {

    private final LoudnessEnhancer loudnessEnhancer;

    public d(int audioSession) {
        loudnessEnhancer = new LoudnessEnhancer(audioSession);
    }

    public void setEnabled(boolean enabled) {
        loudnessEnhancer.setEnabled(enabled);
    }

    // In millibels.
    public void setTargetGain(int gain) {
        loudnessEnhancer.setTargetGain(gain);
    }
}
