/*
 * Robolectric tests of the mini player on the home screen and the title in the drawer header, both
 * of which must follow the shared GlobalApp playback state. The first test plays and pauses from
 * the mini player and checks the button image and the progress bar. It then swipes to the next
 * track and taps the shown page to open the player. The second test plays a track from the Tracks
 * tab, closes the player, and checks that both home views show that track. Waits poll with
 * UserSteps.waitFor, because playback starts asynchronously.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the mini player (track changer) on home and the drawer header. */
@RunWith(RobolectricTestRunner.class)
public class MiniPlayerTest {

    /**
     * Reads the title from the page the pager shows now, not from any other page it keeps
     * inflated.
     */
    static String shownTitle(HomeActivity home) {
        return ((TextView) UserSteps.shownPage(home.trackPager).findViewById(R.id.song_title_track_changer))
                .getText().toString();
    }

    /**
     * The drawer has one header view, at index 0.
     */
    static String headerTitle(HomeActivity home) {
        return ((TextView) home.navigationView.getHeaderView(0).findViewById(R.id.title_nav_header))
                .getText().toString();
    }

    @Test
    public void playPauseProgressSwipeAndTapOpenThePlayer() throws Exception {
        HomeActivity home = StartTest.startHome();
        assertEquals("Copper Wire", shownTitle(home));
        assertEquals("Copper Wire", headerTitle(home));

        // Snapshot of the button while paused. The same snapshot later tells that the icon changed
        // on play and came back on pause.
        Bitmap pausedLook = UserSteps.looks(home.playPauseView);
        home.playPauseView.performClick();
        assertTrue(UserSteps.waitFor(() -> GlobalApp.mediaPlayerManager.isPlaying(), 1000));
        // Gives the progress updater time to run at least once, so the progress asserted below is
        // above zero.
        Host.settle(1200);
        assertFalse(pausedLook.sameAs(UserSteps.looks(home.playPauseView)));
        // The bar's maximum is the track duration, so progress and player position share units
        // (milliseconds).
        assertEquals(GlobalApp.mediaPlayerManager.getDuration(), home.progressBar.getMax());
        assertTrue(home.progressBar.getProgress() > 0);
        home.playPauseView.performClick();
        Host.settle(500);
        assertFalse(GlobalApp.mediaPlayerManager.isPlaying());
        assertTrue(pausedLook.sameAs(UserSteps.looks(home.playPauseView)));

        UserSteps.swipeToNext(home, home.trackPager);
        // A swipe alone starts the next track, with no tap on play, even though playback was
        // paused before it.
        assertTrue(UserSteps.waitFor(() -> GlobalApp.mediaPlayerManager.isPlaying(), 3000));
        assertEquals("Evening Tide", GlobalApp.currentTrack.getTitle());
        assertEquals("Evening Tide", shownTitle(home));
        assertEquals("Evening Tide", headerTitle(home));

        // The pager turns paging off while a track change is underway. Tapping before it turns
        // back on could be ignored.
        assertTrue(UserSteps.waitFor(() -> home.trackPager.isPagingEnabled(), 3000));
        UserSteps.shownPage(home.trackPager).performClick();
        // The tap on the page starts the player screen. Playback must carry on through the switch,
        // as the last assert checks.
        PlayerActivity player = (PlayerActivity) UserSteps.openStartedActivity(300);
        assertEquals("Evening Tide", ((TextView) player.findViewById(R.id.title_player)).getText().toString());
        assertTrue(GlobalApp.mediaPlayerManager.isPlaying());
    }

    @Test
    public void afterATrackIsPlayedFromAListTheMiniPlayerShowsIt() throws Exception {
        HomeActivity home = StartTest.startHome();
        // Row 3 of the Tracks tab is Paper Streets, which the asserts below expect on home.
        UserSteps.tapRow(UserSteps.openTab(home, "Tracks"), 3);
        PlayerActivity player = (PlayerActivity) UserSteps.openStartedActivity(0);
        assertTrue(UserSteps.waitFor(() -> GlobalApp.mediaPlayerManager.isPlaying(), 3000));
        UserSteps.close(player);
        // Home must draw frames after the player closes before its pager and header show the new
        // track.
        UserSteps.drawFrames(home, 300);
        assertEquals("Paper Streets", shownTitle(home));
        assertEquals("Paper Streets", headerTitle(home));
    }
}
