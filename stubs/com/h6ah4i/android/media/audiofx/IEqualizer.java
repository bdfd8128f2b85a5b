// Stand-in for OpenSLMediaPlayer's equalizer interface (com.h6ah4i.android.media.audiofx.IEqualizer), with the
// members the app calls. No registry serves the library; standard.audiofx.StandardEqualizer implements it.
package com.h6ah4i.android.media.audiofx;

public interface IEqualizer {

    void setEnabled(boolean enabled);

    void usePreset(short preset);

    void setBandLevel(short band, short level);

    short getBandLevel(short band);

    short[] getBandLevelRange();

    short getNumberOfBands();

    // In milliHertz.
    int getCenterFreq(short band);

    short getNumberOfPresets();

    String getPresetName(short preset);
}
