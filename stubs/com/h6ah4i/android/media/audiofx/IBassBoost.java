// Stand-in for OpenSLMediaPlayer's bass boost interface (com.h6ah4i.android.media.audiofx.IBassBoost), with the
// members the app calls. No registry serves the library; standard.audiofx.StandardBassBoost implements it.
package com.h6ah4i.android.media.audiofx;

public interface IBassBoost {

    void setEnabled(boolean enabled);

    void setStrength(short strength);
}
