package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.widget.TextView;

import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 11: the playback engine: the end of a track under each repeat mode, audio focus. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void endOfTrackPlaysTheNextThenStopsAtTheEnd() throws Exception {
        Drive.startHome();
        PlayerActivity player = Drive.playFromTracks(3);
        Drive.waitPlaying(4);
        assertEquals(Drive.title(4), ((TextView) player.findViewById(R.id.title_player)).getText().toString());
        Drive.settleUntil(() -> !GlobalApp.mediaPlayerManager.isPlaying(), 6000);
        Host.settle(1000);
        assertFalse(GlobalApp.mediaPlayerManager.isPlaying());
        assertEquals(4, GlobalApp.lastPlayedIndex);
        assertTrue(Drive.showsPlay(player.playPauseView));
    }

    @Test
    public void repeatSingleReplaysTheTrackAndRepeatAllWrapsToTheFirst() {
        Drive.startHome();
        // the setting the app reads at start (pref RepeatMode)
        GlobalApp.repeatMode = "single";
        Drive.playFromTracks(3);
        int[] last = {0};
        Drive.settleUntil(() -> {
            int position = GlobalApp.mediaPlayerManager.getCurrentPosition();
            boolean restarted = position < last[0];
            last[0] = position;
            return restarted;
        }, 6000);
        assertTrue(GlobalApp.mediaPlayerManager.isPlaying());
        assertEquals(GlobalApp.audioList.get(3), GlobalApp.currentTrack);

        GlobalApp.repeatMode = "all";
        Drive.waitPlaying(4);
        Drive.waitPlaying(0);
        assertEquals(0, GlobalApp.lastPlayedIndex);
    }

    @Test
    public void anotherAppTakingTheAudioFocusPauses() {
        Drive.startHome();
        Drive.playFromTracks(2);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(GlobalApp.mediaPlayerManager.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(GlobalApp.mediaPlayerManager.isPlaying());
    }
}
