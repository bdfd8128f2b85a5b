/*
 * Tests playlists made from the drawer, and favorites. createPlaylist walks the drawer item, the
 * name dialog, the song picks in the detail screen, the save button and the final dialog, and
 * returns that dialog's message. playlistTitles opens a playlist from the Playlists tab and reads
 * its tracks back. Playlists are checked against the media store and the Playlists tab, including
 * the name given when a name is already taken. Favorites are marked from the player and checked in
 * the Favorites playlist, the drawer item and after an app restart.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.adapter.PlaylistAdapter;
import com.calvenor.soundifya.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Job 10: a new playlist from the drawer, written to the media store; favorites from the player and the Favorites item. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Opens the drawer and taps the item. The drawer closes with an animation that moves only as
     * the screen is drawn (computeScroll), which Robolectric does not do: the frames are run here.
     */
    static void pickFromDrawer(HomeActivity home, int item) {
        // The drawer must be unlocked, or the open below would not go through.
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout_home);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        drawer.openDrawer(GravityCompat.START, false);
        Host.settle(100);
        ((NavigationView) home.findViewById(R.id.navigation_view_home)).getMenu().performIdentifierAction(item, 0);
        // 40 frames of 20 ms each, 800 ms of closing animation, with computeScroll called each
        // frame.
        for (int frame = 0; frame < 40; frame++) {
            drawer.computeScroll();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        Host.settle(300);
    }

    /**
     * Reads a text view from the row's view holder. The row must be laid out, or the holder is
     * null.
     */
    static String title(RecyclerView list, int position, int textId) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(textId))
                .getText().toString();
    }

    /**
     * Creates a playlist from the drawer: the name, then the songs at the rows of the list (by
     * title), in that order; returns what the dialog at the end says.
     */
    static String createPlaylist(HomeActivity home, String name, int... rows) {
        pickFromDrawer(home, R.id.drawer_create_playlist);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = nameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK stays off until a name is typed.
        assertFalse(ok.isEnabled());
        ((EditText) nameDialog.findViewById(R.id.playlistnametxt)).setText(name);
        assertTrue(ok.isEnabled());
        ok.performClick();
        Host.settle(1000);

        RecyclerView songs = DetailScreenTest.detail(home).trackList;
        // The save button is off until at least one song is picked.
        assertFalse(home.detailFab.isEnabled());
        for (int row : rows) {
            // Rows are tapped in the order given, and that becomes the playlist's play order.
            DetailScreenTest.click(songs, row);
        }
        home.detailFab.performClick();
        Host.settle(300);
        AlertDialog created = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message of the result dialog, which reports the name the playlist was stored under.
        String said = ((TextView) created.findViewById(android.R.id.message)).getText().toString();
        created.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(500);
        return said;
    }

    /** Opens the playlist at the row of the Playlists tab and returns the titles it lists. */
    static List<String> playlistTitles(HomeActivity home, int row) {
        // Tab 5 is the Playlists tab, whose list uses PlaylistAdapter.
        DetailScreenTest.click(DetailScreenTest.tab(home, 5, PlaylistAdapter.class), row);
        RecyclerView tracks = DetailScreenTest.detail(home).trackList;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks.getAdapter().getItemCount(); i++) {
            titles.add(title(tracks, i, R.id.songtitle));
        }
        // Back leaves the detail screen, so the next call starts again from the tabs.
        home.onBackPressed();
        Host.settle(500);
        return titles;
    }

    @Test
    public void newPlaylistKeepsThePickedSongsInTheMediaStoreAndATakenNameGetsANewOne() {
        HomeActivity home = StartTest.startHome();
        NavigationView nav = home.findViewById(R.id.navigation_view_home);
        // With no favorites yet, the Favorites item is hidden in the drawer.
        assertFalse(nav.getMenu().findItem(R.id.drawer_favourite).isVisible());

        // Copper Wire, Evening Tide and Paper Streets
        assertEquals("Road Mix added to library.", createPlaylist(home, "Road Mix", 0, 1, 3));
        try (Cursor stored = home.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists.NAME}, null, null, null)) {
            // The first playlist in the media store carries the given name.
            assertTrue(stored.moveToFirst());
            assertEquals("Road Mix", stored.getString(0));
        }
        RecyclerView playlists = DetailScreenTest.tab(home, 5, PlaylistAdapter.class);
        assertEquals("Road Mix", title(playlists, 0, R.id.artisttitle));
        assertEquals("3 Tracks", title(playlists, 0, R.id.artisttracks));
        // the playlist screen reads its members back from the media store, in their play order
        assertEquals(List.of("Copper Wire", "Evening Tide", "Paper Streets"), playlistTitles(home, 0));

        // the name again, with Static Bloom and Morning Light: the media store refuses it
        assertEquals("Playlist added as Road Mix (1) to library.", createPlaylist(home, "Road Mix", 4, 2));
        playlists = DetailScreenTest.tab(home, 5, PlaylistAdapter.class);
        // The newer playlist lists first, at row 0, and the older one moves to row 1.
        assertEquals("Road Mix (1)", title(playlists, 0, R.id.artisttitle));
        assertEquals("Road Mix", title(playlists, 1, R.id.artisttitle));
        assertEquals(List.of("Static Bloom", "Morning Light"), playlistTitles(home, 0));
        assertEquals(List.of("Copper Wire", "Evening Tide", "Paper Streets"), playlistTitles(home, 1));
    }

    @Test
    public void favoritesMarkedOnThePlayerShowInThePlaylistAndTheDrawerAndOutliveTheApp() {
        HomeActivity home = Drive.startHome();
        PlayerActivity player = Drive.playFromTracks(4);                        // Static Bloom
        View favorite = player.findViewById(R.id.favorite_player);
        assertEquals(R.drawable.ic_favorite_off, Drive.shownArt(favorite));
        favorite.performClick();
        assertEquals(R.drawable.ic_favorite_on, Drive.shownArt(favorite));
        // Marks 4, then 3 and 2, going backward; each newly reached track starts unmarked.
        for (int track = 3; track >= 2; track--) {                              // Paper Streets, Morning Light
            player.findViewById(R.id.previous_player).performClick();
            Drive.waitPlaying(track);
            assertEquals(R.drawable.ic_favorite_off, Drive.shownArt(favorite));
            favorite.performClick();
        }
        player.findViewById(R.id.next_player).performClick();                   // Paper Streets again
        Drive.waitPlaying(3);
        assertEquals(R.drawable.ic_favorite_on, Drive.shownArt(favorite));
        // Unmarking 3 leaves Static Bloom and Morning Light, in the order they were marked.
        favorite.performClick();
        assertEquals(R.drawable.ic_favorite_off, Drive.shownArt(favorite));
        Drive.closePlayer(player);

        NavigationView nav = home.findViewById(R.id.navigation_view_home);
        assertTrue(nav.getMenu().findItem(R.id.drawer_favourite).isVisible());
        // The Favorites playlist is the last row of the Playlists tab.
        int row = GlobalApp.playlistList.size() - 1;
        RecyclerView playlists = DetailScreenTest.tab(home, 5, PlaylistAdapter.class);
        assertEquals("Favorites", title(playlists, row, R.id.artisttitle));
        assertEquals("2 Tracks", title(playlists, row, R.id.artisttracks));
        pickFromDrawer(home, R.id.drawer_favourite);
        assertEquals("Favorites", ((TextView) DetailScreenTest.detail(home).getView()
                .findViewById(R.id.track_detail_title)).getText().toString());
        RecyclerView tracks = DetailScreenTest.detail(home).trackList;
        assertEquals(2, tracks.getAdapter().getItemCount());
        assertEquals("Static Bloom", title(tracks, 0, R.id.songtitle));
        assertEquals("Morning Light", title(tracks, 1, R.id.songtitle));

        Drive.restartApp();
        // After a restart, the stored favorite indices give the same two titles in the same order.
        assertEquals(List.of("Static Bloom", "Morning Light"), KeepAndRestoreTest.titles(GlobalApp.favoriteIndices));
    }
}
