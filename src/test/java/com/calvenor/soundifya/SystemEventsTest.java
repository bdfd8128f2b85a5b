/*
 * Sends the system broadcasts for screen off, headset unplug and connectivity change, and checks
 * how playback and the pending metadata lookup react. Each broadcast is followed by one Drive step
 * so that receivers and the work they post run before the assertions. The tests set GlobalApp
 * flags and private static fields of MetadataFetcher directly to reach each branch.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.metadata.MetadataFetcher;
import com.calvenor.soundifya.model.TagValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 13: screen off, headset unplugged and network back, as the system broadcasts them. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

    final android.app.Application app = RuntimeEnvironment.getApplication();

    void broadcast(Intent event) {
        // A broadcast only queues delivery, so Drive.step has to run before any effect can be
        // checked.
        app.sendBroadcast(event);
        Drive.step();
    }

    void unplug() {
        // For ACTION_HEADSET_PLUG the state extra is 0 when the headset is unplugged.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    }

    @Test
    public void screenOffShowsTheLockScreenPlayerOnlyWhilePlaying() {
        Drive.startHome();
        PlayerActivity player = Drive.playFromTracks(1);
        // This click pauses playback, and a screen-off while paused must start nothing and leave
        // the player open.
        player.findViewById(R.id.play_pause_player).performClick();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(player.isFinishing());

        // The second click resumes playback, so the screen-off branches below run while a track
        // plays.
        player.findViewById(R.id.play_pause_player).performClick();
        // lock-screen controls switched off in the settings: the notification stands in
        GlobalApp.lockScreenControls = false;
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With lock-screen controls off, the playback notification under id 5999 takes the place
        // of a lock-screen activity; the check waits up to 3000 ms for it.
        Drive.settleUntil(() -> shadowOf(manager).getNotification(5999) != null, 3000);

        GlobalApp.lockScreenControls = true;
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // With the controls on, a screen-off while playing starts PlayerActivity with type
        // "lockscreen" and finishes the open player.
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("lockscreen", lock.getType());
        assertTrue(player.isFinishing());
    }

    @Test
    public void headsetUnpluggedPausesOnlyWhatPlays() {
        Drive.startHome();
        PlayerActivity player = Drive.playFromTracks(1);
        unplug();
        assertFalse(GlobalApp.mediaPlayerManager.isPlaying());
        assertTrue(Drive.showsPlay(player.playPauseView));
        // A second unplug while paused must not start playback again, so an unplug never toggles.
        unplug();
        assertFalse(GlobalApp.mediaPlayerManager.isPlaying());

        // the same with only the home screen open
        player.findViewById(R.id.play_pause_player).performClick();
        // The receiver has to pause even when only the home screen remains open.
        Drive.closePlayer(player);
        assertTrue(GlobalApp.mediaPlayerManager.isPlaying());
        unplug();
        assertFalse(GlobalApp.mediaPlayerManager.isPlaying());
        unplug();
        assertFalse(GlobalApp.mediaPlayerManager.isPlaying());
    }

    @Test
    public void networkBackRetriesThePendingLookup() {
        Drive.startHome();
        Drive.playFromTracks(1);
        // a cover lookup that failed while offline waits to be sent again
        TagValue failed = new TagValue();
        // A TagValue stands in for the failed request, with the URL as its name, the fetch kind as
        // its value, and not selected.
        failed.setName("https://itunes.apple.com/search?term=Evening+Tide");
        failed.setValue("fetchitunes");
        failed.setSelected(false);
        Drive.setStaticField(MetadataFetcher.class, "pendingRequest", failed);
        // Clearing dispatcher makes its later creation the sign that the retry happened.
        Drive.setStaticField(MetadataFetcher.class, "dispatcher", null);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A change event with no active network must leave the request waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(Drive.staticField(MetadataFetcher.class, "dispatcher"));

        // A connected Wi-Fi network makes the same broadcast send the pending request again, which
        // creates the dispatcher.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNotNull(Drive.staticField(MetadataFetcher.class, "dispatcher"));
    }
}

