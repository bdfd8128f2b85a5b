/*
 * Tests the playback engine: what happens at the end of a track under each repeat mode, a track
 * whose file is gone, and audio focus changes. The tests play from the Tracks tab through Drive
 * and wait on GlobalApp state, such as lastPlayedIndex, currentTrack and the player's position.
 * Repeat modes are set with the player's repeat button and must survive an app restart. Audio
 * focus is driven by calling the listener the app registered with AudioManager directly. The last
 * part checks that the background notification follows a focus loss.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;

/** Job 11: the playback engine: the end of a track under each repeat mode (the player's control), audio focus. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void endOfTrackPlaysTheNextThenStopsAtTheEnd() throws Exception {
        Drive.startHome();
        PlayerActivity player = Drive.playFromTracks(3);
        Drive.waitPlaying(4);
        assertEquals(Drive.title(4), ((TextView) player.findViewById(R.id.title_player)).getText().toString());
        Drive.settleUntil(() -> !GlobalApp.mediaPlayerManager.isPlaying(), 6000);
        // A further second with no playback shows it stayed stopped and did not restart.
        Host.settle(1000);
        assertFalse(GlobalApp.mediaPlayerManager.isPlaying());
        assertEquals(4, GlobalApp.lastPlayedIndex);
        assertTrue(Drive.showsPlay(player.playPauseView));
    }

    @Test
    public void repeatAllWrapsToTheFirstAndRepeatOneReplaysTheTrackAfterARestartToo() {
        Drive.startHome();
        PlayerActivity player = Drive.playFromTracks(3);
        View repeat = player.findViewById(R.id.repeat_player);
        assertEquals(R.drawable.ic_repeat_none, Drive.shownArt(repeat));
        repeat.performClick();
        assertEquals(R.drawable.ic_repeat_all, Drive.shownArt(repeat));
        Drive.waitPlaying(4);
        // Under repeat all, the end of the last track (4) wraps to the first (0).
        Drive.waitPlaying(0);
        assertEquals(0, GlobalApp.lastPlayedIndex);

        repeat.performClick();
        assertEquals(R.drawable.ic_repeat_single, Drive.shownArt(repeat));
        assertReplays(0);

        Drive.closePlayer(player);
        // Repeat single must come back after a restart: the new player shows it and replays track
        // 2.
        Drive.restartApp();
        PlayerActivity again = Drive.playFromTracks(2);
        assertEquals(R.drawable.ic_repeat_single, Drive.shownArt(again.findViewById(R.id.repeat_player)));
        assertReplays(2);
    }

    @Test
    public void aTrackWhoseFileIsGoneIsNotTriedOverAndOverAndTheNextOnePlays() {
        Drive.startHome();
        File gone = new File(GlobalApp.audioList.get(3).getDataPath());
        assertTrue(gone.delete());
        // as on the phone, the player can't open it (under either name the app may give it)
        for (Uri uri : new Uri[]{Uri.fromFile(gone), Uri.parse("file://" + gone)}) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                    new FileNotFoundException(gone.getPath()));
        }
        PlayerActivity player = Drive.open(PlayerActivity.class, Drive.tapTrack(3)).get();
        Host.settle(1500);
        // The player held after the first failure must be the same instance 1.5 seconds later. A
        // retry would create a new one.
        Object held = GlobalApp.mediaPlayerManager.getPlayer();
        Host.settle(1500);
        // the app stops trying to open it: no new player every half second
        assertSame(held, GlobalApp.mediaPlayerManager.getPlayer());
        assertFalse(GlobalApp.mediaPlayerManager.isPlaying());
        player.findViewById(R.id.next_player).performClick();
        // Skipping from the broken track 3 reaches track 4 and plays.
        Drive.waitPlaying(4);
    }

    /** Waits until the playing track starts over, and checks it is still the track at the index. */
    static void assertReplays(int audioIndex) {
        // A one-element array, because the lambda cannot assign a local. It keeps the position
        // seen on the last poll.
        int[] last = {0};
        Drive.settleUntil(() -> {
            int position = GlobalApp.mediaPlayerManager.getCurrentPosition();
            // A drop in position means the track started over. For example, 2900 then 120 gives
            // true, while 1100 then 1600 does not.
            boolean restarted = position < last[0];
            last[0] = position;
            return restarted;
        }, 6000);
        assertTrue(GlobalApp.mediaPlayerManager.isPlaying());
        // Repeat single must replay the same track, not move to another index.
        assertEquals(GlobalApp.audioList.get(audioIndex), GlobalApp.currentTrack);
    }

    @Test
    public void anotherAppTakingTheAudioFocusPausesAndEveryScreenShowsIt() {
        Drive.startHome();
        PlayerActivity player = Drive.playFromTracks(2);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Duck-type transient loss keeps playback going.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(GlobalApp.mediaPlayerManager.isPlaying());
        // Permanent loss pauses, and both the player and home must show the play icon.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(GlobalApp.mediaPlayerManager.isPlaying());
        assertTrue(Drive.showsPlay(player.playPauseView));
        assertTrue(Drive.showsPlay(Drive.home.get().playPauseView));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, Drive.publishedState());
        player.playPauseView.performClick();
        assertTrue(GlobalApp.mediaPlayerManager.isPlaying());

        // the app in the background: the notification follows
        Drive.top.pause().stop();
        player.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Drive.settleUntil(() -> shadowOf(manager).getNotification(5999) != null, 3000);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A transient loss pauses. The notification then stops being ongoing, so the test waits
        // for that flag to clear.
        Drive.settleUntil(() -> (shadowOf(manager).getNotification(5999).flags & Notification.FLAG_ONGOING_EVENT) == 0, 3000);
        Notification shown = shadowOf(manager).getNotification(5999);
        View drawn = shown.bigContentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals(R.drawable.ic_play_new, Drive.shownArt(drawn.findViewById(R.id.play_pause_notification_large)));
        // Pausing through focus loss also ends the service's foreground state, as a tap on pause
        // does.
        assertTrue(shadowOf(Drive.service()).isForegroundStopped());
        // The play button in the drawn notification must resume playback after the focus loss.
        drawn.findViewById(R.id.play_pause_notification_large).performClick();
        Drive.step();
        assertTrue(GlobalApp.mediaPlayerManager.isPlaying());
    }
}
