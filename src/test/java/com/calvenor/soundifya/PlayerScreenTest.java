/*
 * Tests the player screen. The first test covers its controls, progress and skip buttons. The
 * second walks through the rows of its overflow sheet: theme, share, ringtone, equalizer, motion
 * sensing and sleep timer. Other tests cover Auto Tag on an .mpga track, Go to Album and Go to
 * Artist, and the lock-screen mode opened by the screen-off broadcast. All of them play through
 * Drive and read results from the views, GlobalApp state and the intents the player starts.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvenor.soundifya.activity.EqualizerActivity;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** Job 7: the player screen, its overflow sheet and its lock-screen mode. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    @Test
    public void tappedTrackPlaysWithItsControls() {
        Drive.startHome();
        PlayerActivity player = Drive.playFromTracks(1);
        TextView title = player.findViewById(R.id.title_player);
        assertEquals(Drive.title(1), title.getText().toString());
        // The player keeps the album art URI of the track it was opened on.
        assertEquals(GlobalApp.audioList.get(1).getAlbumArtUri().toString(), player.coverPath);
        // Playback runs half a second before the pause, so the position read afterwards is above
        // zero.
        Host.settle(500);
        player.findViewById(R.id.play_pause_player).performClick();
        assertFalse(GlobalApp.mediaPlayerManager.isPlaying());
        assertTrue(Drive.showsPlay(player.playPauseView));
        Host.settle(1000);
        SeekBar progress = player.findViewById(R.id.seekbar_player);
        // The sample tracks last 3000 ms. The bar's maximum is the duration, and the label rounds
        // it to 0:03.
        assertEquals(3000, progress.getMax());
        // While paused, the bar sits exactly at the player position.
        assertEquals(GlobalApp.mediaPlayerManager.getCurrentPosition(), progress.getProgress());
        assertTrue(progress.getProgress() > 0);
        assertEquals("0:03", ((TextView) player.findViewById(R.id.duration_player)).getText().toString());
        player.findViewById(R.id.play_pause_player).performClick();
        assertTrue(GlobalApp.mediaPlayerManager.isPlaying());

        player.findViewById(R.id.next_player).performClick();
        Drive.waitPlaying(2);
        assertEquals(Drive.title(2), title.getText().toString());
        player.findViewById(R.id.previous_player).performClick();
        Drive.waitPlaying(1);
        assertEquals(Drive.title(1), title.getText().toString());
    }

    @Test
    public void overflowRowsActOnThePlayingTrack() {
        // An accelerometer is added before home starts, so motion sensing finds one when the
        // player asks for it.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Drive.startHome();
        PlayerActivity player = Drive.playFromTracks(1);
        // Playback is paused so it does not reach the end of the track while the sheet rows are
        // tried.
        player.findViewById(R.id.play_pause_player).performClick();

        Drive.tapSheetRow(player, "Player Theme");
        // Option 1 of the theme dialog sets the root background to very_dark_gray.
        Drive.chooseInDialog(1);
        assertEquals(player.getResources().getColor(R.color.very_dark_gray),
                ((ColorDrawable) player.findViewById(R.id.root_player).getBackground()).getColor());

        Drive.tapSheetRow(player, "Share");
        // Share starts a chooser that wraps an ACTION_SEND whose text names the track and its
        // artist.
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(Drive.title(1) + " By Alder Quinn"));

        Drive.tapSheetRow(player, "Set As Ringtone");
        // The system ringtone becomes the media store URI of the track, built from its id.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, GlobalApp.audioList.get(1).getId()),
                RingtoneManager.getActualDefaultRingtoneUri(player, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Phone Ringtone Set To : " + Drive.title(1), Drive.snackbarText(player.coordinatorLayout));

        Drive.tapSheetRow(player, "Equalizer");
        assertEquals(EqualizerActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

        // repeat one (the RepeatMode setting, read at start): playback goes on until the timer ends
        GlobalApp.repeatMode = "single";
        player.findViewById(R.id.play_pause_player).performClick();
        Drive.tapSheetRow(player, "Motion Sensing");
        Drive.chooseInDialog(1);
        SensorManager sensors = (SensorManager) player.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, SensorManager.GRAVITY_EARTH + GlobalApp.shakeThreshold - 1, 0}).build());
        assertEquals(1, player.currentPage);
        // One above the threshold counts as a shake and moves to the next track, 2.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, SensorManager.GRAVITY_EARTH + GlobalApp.shakeThreshold + 1, 0}).build());
        Drive.waitPlaying(2);
        assertEquals(Drive.title(2), ((TextView) player.findViewById(R.id.title_player)).getText().toString());

        Drive.tapSheetRow(player, "Sleep Timer");
        Drive.chooseInDialog(1);
        // Timer option 1 still plays at 14 minutes and stops by 15, so that option is a 15-minute
        // timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertTrue(GlobalApp.mediaPlayerManager.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(GlobalApp.mediaPlayerManager.isPlaying());
    }

    @Test
    public void autoTagOnAnMpgaTrackWhoseMp3NameIsTakenKeepsTheTrack() throws Exception {
        // the phone lists Evening Tide as an .mpga file, and a folder beside it already has its .mp3 name
        File mpga = HomeTabsTest.mpgaAndBareLibrary();
        // Gives the fake player a duration of 3000 ms for the .mpga file, as it has for the other
        // tracks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(mpga)), new ShadowMediaPlayer.MediaInfo(3000, 0));

        Drive.startHome();
        PlayerActivity player = Drive.playFromTracks(1);
        Drive.tapSheetRow(player, "Auto Tag");
        HomeTabsTest.editorOpensAndKeeps(mpga);
    }

    @Test
    public void goToAlbumAndArtistShowThemOnHome() {
        Drive.startHome();
        PlayerActivity player = Drive.playFromTracks(1);
        Drive.tapSheetRow(player, "Go to Album");
        // Go to Album closes the player and returns to home's album detail: First Light with 2
        // tracks.
        assertTrue(player.isFinishing());
        HomeActivity home = Drive.backHome();
        assertEquals("First Light", ((TextView) home.findViewById(R.id.track_detail_title)).getText().toString());
        assertEquals("2 Tracks", ((TextView) home.findViewById(R.id.track_detail_artist)).getText().toString());

        // Row 0 of the album's track list starts track 2, which belongs to the same artist.
        player = Drive.open(PlayerActivity.class, Drive.tapRow(R.id.playlist_listview, 0)).get();
        Drive.waitPlaying(2);
        Drive.tapSheetRow(player, "Go to Artist");
        home = Drive.backHome();
        assertEquals("Alder Quinn", ((TextView) home.findViewById(R.id.track_detail_title)).getText().toString());
        // The artist detail shows Alder Quinn with 2 albums.
        assertEquals("2 Albums", ((TextView) home.findViewById(R.id.track_detail_artist)).getText().toString());
    }

    @Test
    public void lockScreenPlayerSlidesAway() {
        Drive.startHome();
        Drive.playFromTracks(1);
        // Turning the screen off while playing starts the player with type "lockscreen".
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Drive.step();
        Intent lock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("lockscreen", lock.getType());
        PlayerActivity player = Drive.open(PlayerActivity.class, lock).get();
        Host.settle(200);
        // In lock mode the overflow button is hidden and the slide-to-unlock bar is shown.
        assertEquals(View.GONE, player.findViewById(R.id.overflow_player).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.slide_to_unlock_player).getVisibility());

        SeekBar slider = player.findViewById(R.id.slider_seekbar);
        long now = SystemClock.uptimeMillis();
        // Touches run along the slider's vertical middle. Width and height are the sizes
        // Robolectric laid it out with.
        int y = slider.getHeight() / 2;
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, slider.getWidth() / 2, y, 0));
        // Half way along does not unlock. Only a slide to the full width, followed by the finger
        // lifting, finishes the player.
        assertFalse(player.isFinishing());
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
        Host.settle(200);
        assertTrue(player.isFinishing());
    }
}

