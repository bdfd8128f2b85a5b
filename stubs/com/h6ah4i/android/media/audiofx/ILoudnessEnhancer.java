// Stand-in for OpenSLMediaPlayer's loudness enhancer interface (com.h6ah4i.android.media.audiofx.ILoudnessEnhancer), with the
// members the app calls. No registry serves the library; standard.audiofx.StandardLoudnessEnhancer implements it.
package com.h6ah4i.android.media.audiofx;

public interface ILoudnessEnhancer {

    void setEnabled(boolean enabled);

    // In millibels.
    void setTargetGain(int gainmB);
}
