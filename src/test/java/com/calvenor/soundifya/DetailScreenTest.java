/*
 * Robolectric tests of the detail screens that open from the home tabs: album, artist, an artist's
 * album, genre and playlist. Static helpers find a tab's RecyclerView by adapter type, tap or
 * swipe a row, and read the TrackDetailFragment that takes over the home container. The tests
 * compare titles and counts with the sample library. They also check the intents that a swipe or
 * the shuffle button starts, using indexOf to turn titles into positions in GlobalApp.audioList.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvenor.soundifya.activity.AudioTagActivity;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.adapter.AlbumGridAdapter;
import com.calvenor.soundifya.adapter.ArtistAdapter;
import com.calvenor.soundifya.adapter.GenreAdapter;
import com.calvenor.soundifya.adapter.PlaylistAdapter;
import com.calvenor.soundifya.home.HomeFragment;
import com.calvenor.soundifya.home.TrackDetailFragment;
import com.calvenor.soundifya.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Job 5: the album, artist, artist's album, genre and playlist screens. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {

    /** Shows the home tab at the page and returns its list, the one with that kind of adapter. */
    static RecyclerView tab(HomeActivity home, int page, Class<?> adapter) {
        // The container holds HomeFragment only while no detail screen is on top, so callers go
        // back to home before calling this; otherwise the cast throws.
        HomeFragment homeFragment = (HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.homeContainer);
        homeFragment.mediaPager.setCurrentItem(page);
        // Lets the page change and the page's list lay out before the view tree is searched.
        Host.settle(300);
        return find(homeFragment.mediaPager, adapter);
    }

    /**
     * Depth-first search that returns the first RecyclerView whose adapter is an instance of the
     * class, or null; each pager page has its own list, so the adapter class tells them apart.
     */
    private static RecyclerView find(View view, Class<?> adapter) {
        if (view instanceof RecyclerView && adapter.isInstance(((RecyclerView) view).getAdapter())) {
            return (RecyclerView) view;
        }
        // The loop condition also guards the cast: a view that is not a ViewGroup has no children
        // and ends this branch.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = find(((ViewGroup) view).getChildAt(i), adapter);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row (its foreground, where a row has one). */
    static void click(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, which throws
        // here; callers use rows near the top.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        View foreground = row.findViewById(R.id.foreground_listview);
        (foreground != null ? foreground : row).performClick();
        Host.settle(1000);
    }

    /** Swipes the row to the right over most of its width. */
    static void swipe(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The gesture goes down 20 px inside the left edge at the row's middle height, moves 60
        // px, then moves to and lifts at 70% of the width further right, with the events 20 ms
        // apart. For a 1000 px row at left 0, x runs 20, 80, 720, 720.
        float y = row.getTop() + row.getHeight() / 2f;
        float left = row.getLeft() + 20;
        float[] xs = {left, left + 60, left + row.getWidth() * 0.7f, left + row.getWidth() * 0.7f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + i * 20, actions[i], xs[i], y, 0);
            list.dispatchTouchEvent(event);
            // Events from obtain come from a pool, so each is recycled once dispatched.
            event.recycle();
        }
        Host.settle(1000);
    }

    static TrackDetailFragment detail(HomeActivity home) {
        // After a row tap the detail screen sits in the same container as HomeFragment, so this
        // cast fails while home is shown.
        return (TrackDetailFragment) home.getSupportFragmentManager().findFragmentById(R.id.homeContainer);
    }

    static String text(HomeActivity home, int id) {
        return ((TextView) detail(home).getView().findViewById(id)).getText().toString();
    }

    static String row(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.songtitle))
                .getText().toString();
    }

    static int indexOf(String title) {
        for (int i = 0; i < GlobalApp.audioList.size(); i++) {
            if (GlobalApp.audioList.get(i).getTitle().equals(title)) {
                return i;
            }
        }
        // A title missing from the scanned library fails the test with the title as the message.
        throw new AssertionError(title);
    }

    static Intent nextStarted() {
        // Robolectric removes the intent it returns, so each started activity is read once, oldest
        // first; null if none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void albumScreenTakesItsCoverColoursShufflesAndOpensTheTagEditor() {
        HomeActivity home = StartTest.startHome();
        click(tab(home, 1, AlbumGridAdapter.class), 1);
        assertEquals("First Light", text(home, R.id.track_detail_title));
        assertEquals("2 Tracks", text(home, R.id.track_detail_artist));
        RecyclerView tracks = detail(home).trackList;
        assertEquals("Morning Light", row(tracks, 0));
        assertEquals("Evening Tide", row(tracks, 1));

        // the embedded cover's colours tint the shuffle button, which then fades in
        View shuffle = detail(home).getView().findViewById(R.id.fab_playlist_detail);
        // Polls up to 50 times with 100 ms each for the fade-in to reach full alpha, because the
        // colour work and the animation end at no fixed time.
        for (int wait = 0; wait < 50 && shuffle.getAlpha() < 1; wait++) {
            Host.settle(100);
        }
        assertEquals(1f, shuffle.getAlpha(), 0f);
        int coverColour = shuffle.getBackgroundTintList().getDefaultColor();
        // A tint other than colorPrimary shows that the colour came from the cover and not the
        // default; the small cover's background must use the same colour.
        assertNotEquals(home.getResources().getColor(R.color.colorPrimary), coverColour);
        assertEquals(coverColour, ((ColorDrawable) detail(home).getView().findViewById(R.id.smallcoverTD)
                .getBackground()).getColor());

        swipe(tracks, 1);
        Intent tagEditor = nextStarted();
        assertEquals(AudioTagActivity.class.getName(), tagEditor.getComponent().getClassName());
        // The editor gets the swiped track's audioList index as 'position' and the album's tracks
        // in screen order as 'ProvPlaylist'.
        assertEquals(indexOf("Evening Tide"), tagEditor.getIntExtra("position", -1));
        assertEquals(Arrays.asList(indexOf("Morning Light"), indexOf("Evening Tide")),
                tagEditor.getIntegerArrayListExtra("ProvPlaylist"));

        shuffle.performClick();
        Intent player = nextStarted();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(GlobalApp.isShuffling);
        ArrayList<Integer> queue = new ArrayList<>(GlobalApp.playlistIndices);
        // The shuffled order varies, so the queue is sorted before comparing; the expected list
        // puts Evening Tide first, so its index must be the lower one.
        Collections.sort(queue);
        assertEquals(Arrays.asList(indexOf("Evening Tide"), indexOf("Morning Light")), queue);
        PlayerActivity playerScreen = Robolectric.buildActivity(PlayerActivity.class, player).setup().get();
        Host.settle(1500);
        // The player screen must show the first track of the shuffled queue.
        assertEquals(GlobalApp.audioList.get(GlobalApp.playlistIndices.get(0)).getTitle(),
                ((TextView) playerScreen.findViewById(R.id.title_player)).getText().toString());
    }

    @Test
    public void swipeOnAnMpgaTrackThatCannotBeRenamedKeepsIt() throws Exception {
        // The helpers from HomeTabsTest set up the library; the returned file is what
        // editorOpensAndKeeps checks after the swipe.
        File mpga = HomeTabsTest.mpgaAndBareLibrary();
        HomeActivity home = StartTest.startHome();
        click(tab(home, 1, AlbumGridAdapter.class), 1);
        assertEquals("Evening Tide", row(detail(home).trackList, 1));
        swipe(detail(home).trackList, 1);
        HomeTabsTest.editorOpensAndKeeps(mpga);
    }

    @Test
    public void artistScreensListAlbumsOrTheOneAlbumsTracks() {
        HomeActivity home = StartTest.startHome();
        // Alder Quinn has two albums: the screen lists them
        click(tab(home, 2, ArtistAdapter.class), 0);
        assertEquals("Alder Quinn", text(home, R.id.track_detail_title));
        assertEquals("2 Albums", text(home, R.id.track_detail_artist));
        RecyclerView albums = detail(home).trackList;
        assertEquals("City Sketches", row(albums, 0));
        assertEquals("First Light", row(albums, 1));

        click(albums, 0);
        assertEquals("City Sketches", text(home, R.id.track_detail_title));
        assertEquals("1 Track", text(home, R.id.track_detail_artist));
        assertEquals("Paper Streets", row(detail(home).trackList, 0));

        // back on the artist, a swipe on an album plays it
        home.onBackPressed();
        Host.settle(1000);
        swipe(detail(home).trackList, 1);
        assertEquals(PlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The swipe must queue the album's two tracks in exactly this order.
        assertEquals(Arrays.asList(indexOf("Evening Tide"), indexOf("Morning Light")), GlobalApp.playlistIndices);

        // Bryn Castell has one album: the screen lists its tracks
        home.onBackPressed();
        Host.settle(1000);
        click(tab(home, 2, ArtistAdapter.class), 1);
        assertEquals("Bryn Castell", text(home, R.id.track_detail_title));
        assertEquals("2 Tracks", text(home, R.id.track_detail_artist));
        assertEquals("Copper Wire", row(detail(home).trackList, 0));
        assertEquals("Static Bloom", row(detail(home).trackList, 1));
    }

    @Test
    public void genreAndPlaylistScreensListTheirTracks() {
        HomeActivity home = StartTest.startHome();
        click(tab(home, 3, GenreAdapter.class), 0);
        assertEquals("Ambient", text(home, R.id.track_detail_title));
        assertEquals("2 Tracks", text(home, R.id.track_detail_artist));

        home.onBackPressed();
        Host.settle(1000);
        // Page 5 holds the playlists; row 0 must be Recently Added, with all five sample tracks.
        click(tab(home, 5, PlaylistAdapter.class), 0);
        assertEquals("Recently Added", text(home, R.id.track_detail_title));
        assertEquals("5 Tracks", text(home, R.id.track_detail_artist));
        assertEquals(5, detail(home).trackList.getAdapter().getItemCount());
    }
}
