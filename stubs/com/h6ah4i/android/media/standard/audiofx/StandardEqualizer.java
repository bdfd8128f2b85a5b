// Stand-in for OpenSLMediaPlayer's standard equalizer
// (com.h6ah4i.android.media.standard.audiofx.StandardEqualizer). No registry serves the library; this
// stand-in hands on to android.media.audiofx.Equalizer.
package com.h6ah4i.android.media.standard.audiofx;

import android.media.audiofx.Equalizer;

import com.h6ah4i.android.media.audiofx.IEqualizer;

public class StandardEqualizer implements IEqualizer {

    private final Equalizer equalizer;

    public StandardEqualizer(int audioSession) {
        equalizer = new Equalizer(0, audioSession);
    }

    @Override
    public void setEnabled(boolean enabled) {
        equalizer.setEnabled(enabled);
    }

    @Override
    public void usePreset(short preset) {
        equalizer.usePreset(preset);
    }

    @Override
    public void setBandLevel(short band, short level) {
        equalizer.setBandLevel(band, level);
    }

    @Override
    public short getBandLevel(short band) {
        return equalizer.getBandLevel(band);
    }

    @Override
    public short[] getBandLevelRange() {
        return equalizer.getBandLevelRange();
    }

    @Override
    public short getNumberOfBands() {
        return equalizer.getNumberOfBands();
    }

    // In milliHertz.
    @Override
    public int getCenterFreq(short band) {
        return equalizer.getCenterFreq(band);
    }

    @Override
    public short getNumberOfPresets() {
        return equalizer.getNumberOfPresets();
    }

    @Override
    public String getPresetName(short preset) {
        return equalizer.getPresetName(preset);
    }
}
