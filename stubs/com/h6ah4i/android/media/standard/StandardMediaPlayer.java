// Stand-in for OpenSLMediaPlayer's standard player (com.h6ah4i.android.media.standard.StandardMediaPlayer).
// No registry serves the library; this stand-in plays through android.media.MediaPlayer.
package com.h6ah4i.android.media.standard;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.h6ah4i.android.media.IBasicMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StandardMediaPlayer implements IBasicMediaPlayer {

    // The pre-amp (audiofx.StandardPreAmp) sets one output gain for all players, as OpenSL applies it to the output mix.
    private static final List<StandardMediaPlayer> players = new ArrayList<>();
    private static float outputGain = 1f;

    private final MediaPlayer player = new MediaPlayer();
    private float leftVolume = 1f;
    private float rightVolume = 1f;

    /**
     * A new player joins the shared list and takes the current pre-amp gain at once.
     */
    public StandardMediaPlayer() {
        synchronized (players) {
            players.add(this);
            applyVolume();
        }
    }

    public static void setOutputGain(float gain) {
        synchronized (players) {
            outputGain = gain;
            for (StandardMediaPlayer p : players) {
                p.applyVolume();
            }
        }
    }

    private void applyVolume() {
        player.setVolume(leftVolume * outputGain, rightVolume * outputGain);
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(StandardMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(StandardMediaPlayer.this);
            }
        });
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        player.setDataSource(context, uri);
    }

    @Override
    public void prepare() throws IOException {
        player.prepare();
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void stop() {
        player.stop();
    }

    public void reset() {
        player.reset();
    }

    @Override
    public void release() {
        synchronized (players) {
            players.remove(this);
        }
        player.release();
    }

    @Override
    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    /**
     * The requested levels are sent scaled by the pre-amp gain, so setVolume(0.5f, 1f) under gain
     * 0.8 gives MediaPlayer 0.4 and 0.8, where MediaPlayer alone would take 0.5 and 1.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        synchronized (players) {
            this.leftVolume = leftVolume;
            this.rightVolume = rightVolume;
            applyVolume();
        }
    }
}
