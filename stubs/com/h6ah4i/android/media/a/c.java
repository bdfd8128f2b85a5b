// Stand-in for OpenSLMediaPlayer's equalizer (com.h6ah4i.android.media.a.c, the obfuscated name the
// app calls). No registry serves the library; this stand-in hands on to android.media.audiofx.Equalizer.
package com.h6ah4i.android.media.a;

import android.media.audiofx.Equalizer;

public class c {

    private final Equalizer equalizer;

    public c(int audioSession) {
        equalizer = new Equalizer(0, audioSession);
    }

    public void setEnabled(boolean enabled) {
        equalizer.setEnabled(enabled);
    }

    public void usePreset(short preset) {
        equalizer.usePreset(preset);
    }

    public void setBandLevel(short band, short level) {
        equalizer.setBandLevel(band, level);
    }

    public short getBandLevel(short band) {
        return equalizer.getBandLevel(band);
    }

    public short[] getBandLevelRange() {
        return equalizer.getBandLevelRange();
    }

    public short getNumberOfBands() {
        return equalizer.getNumberOfBands();
    }

    // In milliHertz.
    public int getCenterFreq(short band) {
        return equalizer.getCenterFreq(band);
    }

    // The number of presets.
    public short c() {
        return equalizer.getNumberOfPresets();
    }

    // The name of a preset.
    public String c(short preset) {
        return equalizer.getPresetName(preset);
    }
}
