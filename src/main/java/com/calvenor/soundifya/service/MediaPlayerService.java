/*
 * Keeps the player and its system-facing state alive for the whole app. onCreate builds the media
 * session and the shared PlayerManager. The static methods let other code report playback changes
 * without holding the service, and each checks instance first, so calls made before onCreate or
 * after onDestroy do nothing. shutdown releases the player, then stopSelf leads into onDestroy,
 * which clears the notification and the session.
 */
package com.calvenor.soundifya.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.player.PlayerManager;

/**
 * Started by GlobalApp at launch and stopped on exit. It creates the player, holds the player
 * notification (id 5999) in the foreground while playing, and publishes playing or paused through
 * a media session.
 */
public class MediaPlayerService extends Service {

    static MediaPlayerService instance;
    static MediaSessionCompat mediaSession;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static methods test instance, so they start working from here and stop again once
        // onDestroy clears it.
        instance = this;
        mediaSession = new MediaSessionCompat(this, "Soundifya");
        // HomeFragment waits for initialized before it reads mediaPlayerManager, so the manager is
        // assigned first.
        GlobalApp.mediaPlayerManager = new PlayerManager(getApplicationContext());
        PlayerManager.initialized = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; other code reaches the service only through the static methods.
        return null;
    }

    @Override
    public void onDestroy() {
        // Drops the notification and releases the session; clearing instance afterwards turns
        // every static method into a no-op.
        stopForeground(true);
        mediaSession.release();
        instance = null;
        super.onDestroy();
    }

    /**
     * Puts the current notification in the foreground while playing.
     */
    public static void updateNotification() {
        if (instance != null && GlobalApp.notification != null && GlobalApp.mediaPlayerManager != null
                && GlobalApp.mediaPlayerManager.isPlaying()) {
            instance.startForeground(5999, GlobalApp.notification);
        }
    }

    /**
     * Takes the notification out of the foreground and away.
     */
    public static void removeNotification() {
        if (instance != null) {
            instance.stopForeground(true);
        }
    }

    public static void notifyPlaybackStarted() {
        if (instance != null) {
            mediaSession.setActive(true);
            publishState(PlaybackStateCompat.STATE_PLAYING);
            updateNotification();
        }
    }

    /**
     * Publishes playing or paused. When paused, the notification stays but leaves the foreground,
     * so it can be dismissed.
     */
    public static void updatePlaybackState() {
        if (instance != null && GlobalApp.mediaPlayerManager != null) {
            if (GlobalApp.mediaPlayerManager.isPlaying()) {
                publishState(PlaybackStateCompat.STATE_PLAYING);
            } else {
                publishState(PlaybackStateCompat.STATE_PAUSED);
                instance.stopForeground(false);
            }
        }
    }

    static void publishState(int state) {
        // The position is read from the player at call time, with speed 1. The same three actions
        // are advertised whether the state is playing or paused.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(state, GlobalApp.mediaPlayerManager.getCurrentPosition(), 1f)
                .build());
    }

    /**
     * Releases the player and stops the service.
     */
    public static void shutdown() {
        if (GlobalApp.mediaPlayerManager != null) {
            // The field is nulled after release, so later updatePlaybackState or
            // updateNotification calls skip the released player.
            GlobalApp.mediaPlayerManager.release();
            GlobalApp.mediaPlayerManager = null;
        }
        if (instance != null) {
            // stopSelf leads to onDestroy, which removes the notification and releases the
            // session.
            instance.stopSelf();
        }
    }
}
