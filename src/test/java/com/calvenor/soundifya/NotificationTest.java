/*
 * Tests the player notification and the foreground service that holds it. Each test sends the app
 * to the background by stopping the top screen and sending TRIM_MEMORY_UI_HIDDEN, then waits for
 * notification 5999. It inflates the notification's big RemoteViews into a real view tree so its
 * buttons can be clicked. The tests check playback through GlobalApp.mediaPlayerManager, the
 * published PlaybackStateCompat state and the service's foreground status. Other tests cover a
 * cover image that cannot be decoded and leaving during the splash, where the next hide must still
 * post a notification.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.host.Host;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Job 12: the player notification's buttons and its tap (and the service that holds it, job 11). */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Fields are built per test instance, so each test reads the managers of its own Robolectric
     * application.
     */
    final Context app = RuntimeEnvironment.getApplication();
    final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The big notification as the status bar draws it now. */
    View shown() {
        // 5999 is the id the app posts the player notification under. The same id is asserted as
        // the foreground notification id.
        Notification notification = shadowOf(manager).getNotification(5999);
        // Returns null once the notification is cancelled. Callers poll on this to know when it is
        // posted or gone.
        return notification == null ? null
                : notification.bigContentView.apply(app, new FrameLayout(app));
    }

    /** Taps the button in the notification as drawn; the system sends its PendingIntent. */
    void tap(int button) {
        // Clicking a view built from RemoteViews sends the PendingIntent bound to that button.
        // Drive.step follows so its effects are in place before the caller asserts.
        shown().findViewById(button).performClick();
        Drive.step();
    }

    String shownTitle() {
        return ((TextView) shown().findViewById(R.id.song_title_notification_big)).getText().toString();
    }

    @Test
    public void buttonsDrivePlaybackAndATapOpensThePlayer() {
        Drive.startHome();
        PlayerActivity player = Drive.playFromTracks(1);
        // the user leaves the app: the system hides its screens
        Drive.top.pause().stop();
        player.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Drive.settleUntil(() -> shown() != null, 3000);
        assertEquals(Drive.title(1), shownTitle());
        // While playing, the service runs in the foreground with the same notification.
        assertEquals(5999, shadowOf(Drive.service()).getLastForegroundNotificationId());
        assertFalse(shadowOf(Drive.service()).isForegroundStopped());

        tap(R.id.play_pause_notification_large);
        assertFalse(GlobalApp.mediaPlayerManager.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, Drive.publishedState());
        // Pausing ends the foreground state, but the notification stays, so the play button can
        // resume playback.
        assertTrue(shadowOf(Drive.service()).isForegroundStopped());
        tap(R.id.play_pause_notification_large);
        assertTrue(GlobalApp.mediaPlayerManager.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, Drive.publishedState());

        tap(R.id.forward_notification_big);
        Drive.waitPlaying(2);
        assertEquals(Drive.title(2), shownTitle());
        tap(R.id.backward_notification_big);
        Drive.waitPlaying(1);
        assertEquals(Drive.title(1), shownTitle());

        // Cancel both pauses and removes the notification. The published state is PAUSED, not
        // stopped.
        tap(R.id.cancel_notification_big);
        assertFalse(GlobalApp.mediaPlayerManager.isPlaying());
        assertNull(shown());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, Drive.publishedState());

        // tapped before it was closed: it opens the player on the track
        Notification last = shadowOf(Drive.service()).getLastForegroundNotification();
        try {
            last.contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // The intent the system would start is captured and built into a real PlayerActivity,
        // which must show the track that was playing.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PlayerActivity reopened = Drive.open(PlayerActivity.class, open).get();
        assertEquals(Drive.title(1), ((TextView) reopened.findViewById(R.id.title_player)).getText().toString());
    }

    @Test
    public void withThePlayerClosedTheMiniPlayerSkips() {
        Drive.startHome();
        PlayerActivity player = Drive.playFromTracks(1);
        Drive.closePlayer(player);
        Drive.home.pause().stop();
        Drive.home.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Drive.settleUntil(() -> shown() != null, 3000);

        tap(R.id.forward_notification_big);
        Drive.waitPlaying(2);
        assertEquals(Drive.title(2), shownTitle());
        tap(R.id.backward_notification_big);
        Drive.waitPlaying(1);
        assertEquals(Drive.title(1), shownTitle());
    }

    /** The user leaves the screen: the system hides it. */
    void hide(android.app.Activity screen) {
        screen.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    }

    @Test
    public void aCoverThatCantBeDecodedLeavesTheNextHideItsNotification() throws Exception {
        // Copper Wire's embedded cover is bytes that no image decoder reads
        File library = Host.installLibrary(Host.sampleLibrary());
        // Writes a bogus JPEG artwork into the installed copy of the track with jaudiotagger,
        // before home scans the library.
        AudioFile copper = AudioFileIO.read(new File(library, "Bryn Castell/01 Copper Wire.mp3"));
        Artwork broken = ArtworkFactory.getNew();
        broken.setBinaryData("not an image".getBytes());
        broken.setMimeType("image/jpeg");
        copper.getTag().setField(broken);
        copper.commit();
        Drive.startHome();
        PlayerActivity player = Drive.playFromTracks(0);
        Drive.top.pause().stop();
        hide(player);
        // Lets the first hide's notification work run against the broken cover.
        Host.settle(1500);

        // back on the player, the next track, away again
        Drive.top.restart().resume();
        player.findViewById(R.id.next_player).performClick();
        Drive.waitPlaying(1);
        Drive.top.pause().stop();
        hide(player);
        // Waits for a notification that shows the new track, not one left over from the first
        // hide.
        Drive.settleUntil(() -> shown() != null && shownTitle().equals(Drive.title(1)), 3000);
    }

    @Test
    public void leavingDuringTheSplashLeavesLaterHidesTheirNotification() {
        // Turning off ShowTut skips the tutorial, so the launch intent brings up home directly.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ShowTut", false).commit();
        Drive.home = Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Right after setup no track is prepared yet: this is the moment the test leaves the app.
        assertFalse(GlobalApp.trackPrepared);
        Drive.home.pause().stop();
        hide(Drive.home.get());
        Drive.home.restart().resume();
        // Up to 15 seconds, because startup has to finish preparing the track after the return.
        Drive.settleUntil(() -> GlobalApp.trackPrepared, 15000);

        PlayerActivity player = Drive.playFromTracks(1);
        Drive.closePlayer(player);
        Drive.home.pause().stop();
        hide(Drive.home.get());
        Drive.settleUntil(() -> shown() != null, 3000);
        assertEquals(Drive.title(1), shownTitle());
    }
}
