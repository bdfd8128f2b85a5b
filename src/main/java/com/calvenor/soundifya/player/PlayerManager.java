/*
 * Holds one IBasicMediaPlayer, which reset replaces, plus the AudioManager used for audio focus;
 * the playback methods pass through to whichever player is current. The two static flags are
 * shared with other screens: initialized tracks whether a player is in place, and stopped records
 * whether pause came last. A new player has no data source, so setDataSource must come before
 * prepare, and prepare before start.
 */
package com.calvenor.soundifya.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.calvenor.soundifya.GlobalApp;
import com.h6ah4i.android.media.IBasicMediaPlayer;
import com.h6ah4i.android.media.opensl.OpenSLMediaPlayerFactory;
import com.h6ah4i.android.media.standard.StandardMediaPlayer;

import java.io.IOException;

/**
 * Wraps the player that GlobalApp.mediaPlayerManager holds. It asks for audio focus when playback
 * starts, and keeps the listeners so that a player put in place of a released one gets them too.
 */
public class PlayerManager implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Set once GlobalApp.mediaPlayerManager holds a player; HomeFragment waits for it before it
     * creates the audio effects.
     */
    public static boolean initialized = false;
    /**
     * Set by pause and cleared by start, so on exit the position is saved only after playback was
     * paused.
     */
    public static boolean stopped = false;
    public static OpenSLMediaPlayerFactory playerFactory;

    AudioManager audioManager;
    IBasicMediaPlayer player;
    /**
     * Kept so that reset can set them on the replacement player.
     */
    IBasicMediaPlayer.OnPreparedListener preparedListener;
    IBasicMediaPlayer.OnCompletionListener completionListener;

    public PlayerManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        player = new StandardMediaPlayer();
    }

    public IBasicMediaPlayer getPlayer() {
        return player;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void start() {
        // Focus is asked for on every start, with this object as the listener that hears a later
        // loss.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        stopped = false;
    }

    public void pause() {
        player.pause();
        stopped = true;
    }

    /**
     * Prepares synchronously; the prepared listener runs when it is done. A file that can't be read
     * is only logged.
     */
    public void prepare() {
        try {
            // Blocks the calling thread until the source is ready.
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A released player can't be used again, and PlaybackController releases it before calling
     * this. The player is released (a second release does nothing) and a new one takes its place
     * with the listeners set so far.
     */
    public void reset() {
        player.release();
        // The new player starts idle with no data source, so the caller must set one and prepare
        // again.
        player = new StandardMediaPlayer();
        if (preparedListener != null) {
            player.setOnPreparedListener(preparedListener);
        }
        if (completionListener != null) {
            player.setOnCompletionListener(completionListener);
        }
    }

    public void seekTo(int position) {
        player.seekTo(position);
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        player.setDataSource(context, uri);
    }

    public void setOnPreparedListener(IBasicMediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
        // Stored as well as set, so a later reset keeps it.
        player.setOnPreparedListener(listener);
    }

    public void setOnCompletionListener(IBasicMediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
        player.setOnCompletionListener(listener);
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

    public void abandonAudioFocus() {
        // Passes this, the same listener object that requestAudioFocus was given.
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Gives up audio focus and releases the player for good.
     */
    public void release() {
        abandonAudioFocus();
        player.release();
        // Set back to false, so code that waits on it treats the player as gone.
        initialized = false;
    }

    /**
     * Another app took the audio focus: playback pauses as on a headset unplug, through home's
     * pause, which brings the mini player, the notification and the published state along; an open
     * player screen shows it too.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a full or transient loss pauses; a loss that allows ducking is ignored, and
        // regaining focus does not resume playback here.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Only a playing player reacts, so a loss while paused changes nothing.
            if (player.isPlaying()) {
                if (GlobalApp.homeActivity != null) {
                    // Home's pause is used when home exists so that its UI and state follow;
                    // without home, only the player and the stopped flag change.
                    GlobalApp.homeActivity.pauseIfPlaying();
                } else {
                    pause();
                }
                if (GlobalApp.playerActivity != null) {
                    GlobalApp.playerActivity.refreshPlayState();
                }
            }
        }
    }
}
