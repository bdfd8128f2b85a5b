// Stand-in for OpenSLMediaPlayer's virtualizer interface (com.h6ah4i.android.media.audiofx.IVirtualizer), with the
// members the app calls. No registry serves the library; standard.audiofx.StandardVirtualizer implements it.
package com.h6ah4i.android.media.audiofx;

public interface IVirtualizer {

    void setEnabled(boolean enabled);

    void setStrength(short strength);
}
