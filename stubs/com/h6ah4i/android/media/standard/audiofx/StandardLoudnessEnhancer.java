// Stand-in for OpenSLMediaPlayer's standard loudness enhancer
// (com.h6ah4i.android.media.standard.audiofx.StandardLoudnessEnhancer). No registry serves the library;
// this stand-in hands on to android.media.audiofx.LoudnessEnhancer.
package com.h6ah4i.android.media.standard.audiofx;

import android.media.audiofx.LoudnessEnhancer;

import com.h6ah4i.android.media.audiofx.ILoudnessEnhancer;

public class StandardLoudnessEnhancer implements ILoudnessEnhancer {

    private final LoudnessEnhancer loudnessEnhancer;

    public StandardLoudnessEnhancer(int audioSession) {
        loudnessEnhancer = new LoudnessEnhancer(audioSession);
    }

    @Override
    public void setEnabled(boolean enabled) {
        loudnessEnhancer.setEnabled(enabled);
    }

    // In millibels.
    @Override
    public void setTargetGain(int gain) {
        loudnessEnhancer.setTargetGain(gain);
    }
}
