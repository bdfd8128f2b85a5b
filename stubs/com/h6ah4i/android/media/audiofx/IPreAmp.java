// Stand-in for OpenSLMediaPlayer's pre-amp interface (com.h6ah4i.android.media.audiofx.IPreAmp), with the
// members the app calls. No registry serves the library; standard.audiofx.StandardPreAmp implements it.
package com.h6ah4i.android.media.audiofx;

public interface IPreAmp {

    void setEnabled(boolean enabled);

    // A linear gain, 0 to 1.
    void setLevel(float level);
}
