// Stand-in for OpenSLMediaPlayer's player (com.h6ah4i.android.media.a_2, the obfuscated name the app
// calls, with its prepared listener a_2.e and completion listener a_2.b). No registry serves the
// library; this stand-in plays through android.media.MediaPlayer.
package com.h6ah4i.android.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class a_2 {

    // Prepared listener.
    public interface e {
        void b(a_2 mp);
    }

    // Completion listener.
    public interface b {
        void a(a_2 mp);
    }

    // The pre-amp (a.e) sets one output gain for all players, as OpenSL applies it to the output mix.
    private static final List<a_2> players = new ArrayList<>();
    private static float outputGain = 1f;

    private final MediaPlayer player = new MediaPlayer();
    private float leftVolume = 1f;
    private float rightVolume = 1f;

    public a_2() {
        synchronized (players) {
            players.add(this);
            applyVolume();
        }
    }

    public static void setOutputGain(float gain) {
        synchronized (players) {
            outputGain = gain;
            for (a_2 p : players) {
                p.applyVolume();
            }
        }
    }

    private void applyVolume() {
        player.setVolume(leftVolume * outputGain, rightVolume * outputGain);
    }

    public void setOnPreparedListener(final e listener) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.b(a_2.this);
            }
        });
    }

    public void setOnCompletionListener(final b listener) {
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.a(a_2.this);
            }
        });
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        player.setDataSource(context, uri);
    }

    public void prepare() throws IOException {
        player.prepare();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void reset() {
        player.reset();
    }

    public void release() {
        synchronized (players) {
            players.remove(this);
        }
        player.release();
    }

    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    public void setVolume(float leftVolume, float rightVolume) {
        synchronized (players) {
            this.leftVolume = leftVolume;
            this.rightVolume = rightVolume;
            applyVolume();
        }
    }
}
