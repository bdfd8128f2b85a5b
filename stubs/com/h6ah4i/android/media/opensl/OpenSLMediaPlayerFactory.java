// Stand-in for OpenSLMediaPlayer's factory (com.h6ah4i.android.media.opensl.OpenSLMediaPlayerFactory), with
// the members the app calls. No registry serves the library; this stand-in makes the effects of
// com.h6ah4i.android.media.standard.audiofx, which hand on to android.media.audiofx.
package com.h6ah4i.android.media.opensl;

import android.content.Context;

import com.h6ah4i.android.media.audiofx.IBassBoost;
import com.h6ah4i.android.media.audiofx.IEqualizer;
import com.h6ah4i.android.media.audiofx.ILoudnessEnhancer;
import com.h6ah4i.android.media.audiofx.IPreAmp;
import com.h6ah4i.android.media.audiofx.IVirtualizer;
import com.h6ah4i.android.media.standard.audiofx.StandardBassBoost;
import com.h6ah4i.android.media.standard.audiofx.StandardEqualizer;
import com.h6ah4i.android.media.standard.audiofx.StandardLoudnessEnhancer;
import com.h6ah4i.android.media.standard.audiofx.StandardPreAmp;
import com.h6ah4i.android.media.standard.audiofx.StandardVirtualizer;

public class OpenSLMediaPlayerFactory {

    /**
     * The context is ignored here, whereas the library's factory uses it to start its native
     * OpenSL engine.
     */
    public OpenSLMediaPlayerFactory(Context context) {
    }

    // Equalizer on the output mix (session 0).
    public IEqualizer createHQEqualizer() {
        return new StandardEqualizer(0);
    }

    // Equalizer for a player's audio session.
    public IEqualizer createEqualizer(int audioSession) {
        return new StandardEqualizer(audioSession);
    }

    public IBassBoost createBassBoost(int audioSession) {
        return new StandardBassBoost(audioSession);
    }

    public IVirtualizer createVirtualizer(int audioSession) {
        return new StandardVirtualizer(audioSession);
    }

    // For all players.
    public IPreAmp createPreAmp() {
        return new StandardPreAmp();
    }

    public ILoudnessEnhancer createLoudnessEnhancer(int audioSession) {
        return new StandardLoudnessEnhancer(audioSession);
    }
}
