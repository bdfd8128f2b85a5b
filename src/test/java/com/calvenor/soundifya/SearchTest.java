/*
 * Types into the search screen and checks the grouped results and what a tap on each kind of
 * result opens. The search helper sets the text on the fragment's edit field and lets the UI
 * settle before it reads the results list. Rows mix headings with track, album and artist entries,
 * so fixed positions address each kind. A track tap replaces the play queue with that single
 * track, and an album or artist tap opens TrackDetailFragment with an index into the matching
 * GlobalApp list.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.home.SearchFragment;
import com.calvenor.soundifya.home.TrackDetailFragment;
import com.calvenor.soundifya.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Job 6: search filters tracks, albums and artists; a tap on a result plays or opens it. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static RecyclerView search(HomeActivity home, String text) {
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.homeContainer);
        ((SearchFragment) shown).searchEditText.setText(text);
        Host.settle(100);
        return home.findViewById(R.id.search_recyclerview);
    }

    private static HomeActivity openSearch() {
        HomeActivity home = StartTest.startHome();
        // The search button swaps SearchFragment into homeContainer, which search() later casts
        // the shown fragment to.
        home.findViewById(R.id.search_home).performClick();
        Host.settle(500);
        return home;
    }

    @Test
    public void twoLettersFilterOneClearsAndATrackResultPlays() throws Exception {
        HomeActivity home = openSearch();
        RecyclerView results = search(home, "st");
        // With "st", seven rows come back: a TRACKS heading at 0, tracks at 1 and 2, an album
        // title at 4 and an artist at 6.
        assertEquals(7, results.getAdapter().getItemCount());
        assertEquals("TRACKS", UserSteps.rowText(results, 0, R.id.heading_search));
        assertEquals("Paper Streets", UserSteps.rowText(results, 1, R.id.songtitle));
        assertEquals("Static Bloom", UserSteps.rowText(results, 2, R.id.songtitle));
        assertEquals("First Light", UserSteps.rowText(results, 4, R.id.grid_title));
        assertEquals("Bryn Castell", UserSteps.rowText(results, 6, R.id.artisttitle));

        // A single letter gives only three rows, and the heading view in the first row is gone, so
        // one letter does not produce the grouped layout.
        results = search(home, "s");
        assertEquals(3, results.getAdapter().getItemCount());
        assertEquals(View.GONE, UserSteps.row(results, 0).findViewById(R.id.heading_search).getVisibility());

        results = search(home, "st");
        UserSteps.tapRow(results, 2);
        PlayerActivity player = (PlayerActivity) UserSteps.openStartedActivity(0);
        assertTrue(UserSteps.waitFor(() -> GlobalApp.mediaPlayerManager.isPlaying(), 3000));
        // The queue becomes only the tapped track, whose library index is 4, and not the whole
        // result list.
        assertEquals(Collections.singletonList(4), GlobalApp.playlistIndices);
        assertEquals("Static Bloom", ((TextView) player.findViewById(R.id.title_player)).getText().toString());
    }

    @Test
    public void albumAndArtistResultsOpenTheirScreens() {
        HomeActivity home = openSearch();
        RecyclerView results = search(home, "st");
        UserSteps.row(results, 4).performClick();
        Host.settle(500);
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.homeContainer);
        assertTrue(shown instanceof TrackDetailFragment);
        assertEquals("Album", GlobalApp.detailType);
        // The fragment's clusterIndex argument indexes albumList, and the album it picks has to be
        // the one tapped.
        assertEquals("First Light", GlobalApp.albumList.get(shown.getArguments().getInt("clusterIndex")).getTitle());

        home.onBackPressed();
        Host.settle(500);
        // The search runs again after Back so that the artist row is read from a freshly filtered
        // list.
        results = search(home, "st");
        UserSteps.tapRow(results, 6);
        Host.settle(500);
        shown = home.getSupportFragmentManager().findFragmentById(R.id.homeContainer);
        assertTrue(shown instanceof TrackDetailFragment);
        assertEquals("ArtistOne", GlobalApp.detailType);
        assertEquals("Bryn Castell", GlobalApp.artistList.get(shown.getArguments().getInt("clusterIndex")).getName());
    }
}
