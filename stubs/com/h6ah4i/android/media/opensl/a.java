// Stand-in for OpenSLMediaPlayer's factory (com.h6ah4i.android.media.opensl.a, the obfuscated name the
// app calls). No registry serves the library; this stand-in makes the effects of
// com.h6ah4i.android.media.a, which hand on to android.media.audiofx.
package com.h6ah4i.android.media.opensl;

import android.content.Context;

import com.h6ah4i.android.media.a.b;
import com.h6ah4i.android.media.a.c;
import com.h6ah4i.android.media.a.d;
import com.h6ah4i.android.media.a.e;
import com.h6ah4i.android.media.a.f;

public class a {

    public a(Context context) {
    }

    // Equalizer on the output mix (session 0).
    public c b() {
        return new c(0);
    }

    // Equalizer for a player's audio session.
    public c b(int audioSession) {
        return new c(audioSession);
    }

    // Bass boost.
    public b a(int audioSession) {
        return new b(audioSession);
    }

    // Virtualizer.
    public f c(int audioSession) {
        return new f(audioSession);
    }

    // Pre-amp, for all players.
    public e c() {
        return new e();
    }

    // Loudness enhancer.
    public d d(int audioSession) {
        return new d(audioSession);
    }
}
