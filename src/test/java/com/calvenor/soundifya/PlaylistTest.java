package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.adapter.PlaylistAdapter;
import com.calvenor.soundifya.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Job 10: a new playlist from the drawer, written to the media store; the Favorites item. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Opens the drawer and taps the item. The drawer closes with an animation that moves only as
     * the screen is drawn (computeScroll), which Robolectric does not do: the frames are run here.
     */
    static void pickFromDrawer(HomeActivity home, int item) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout_home);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        drawer.openDrawer(GravityCompat.START, false);
        Host.settle(100);
        ((NavigationView) home.findViewById(R.id.navigation_view_home)).getMenu().performIdentifierAction(item, 0);
        for (int frame = 0; frame < 40; frame++) {
            drawer.computeScroll();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        Host.settle(300);
    }

    static String title(RecyclerView list, int position, int textId) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(textId))
                .getText().toString();
    }

    @Test
    public void newPlaylistKeepsThePickedSongsInTheMediaStore() {
        HomeActivity home = StartTest.startHome();
        NavigationView nav = home.findViewById(R.id.navigation_view_home);
        assertFalse(nav.getMenu().findItem(R.id.drawer_favourite).isVisible());

        pickFromDrawer(home, R.id.drawer_create_playlist);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = nameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        ((EditText) nameDialog.findViewById(R.id.playlistnametxt)).setText("Road Mix");
        assertTrue(ok.isEnabled());
        ok.performClick();
        Host.settle(1000);

        // pick Copper Wire, Evening Tide and Paper Streets (the list is by title), in that order
        RecyclerView songs = DetailScreenTest.detail(home).trackList;
        assertFalse(home.detailFab.isEnabled());
        for (int row : new int[]{0, 1, 3}) {
            DetailScreenTest.click(songs, row);
        }
        home.detailFab.performClick();
        Host.settle(300);
        AlertDialog created = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Road Mix added to library.",
                ((TextView) created.findViewById(android.R.id.message)).getText().toString());
        created.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(500);

        try (Cursor stored = home.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists.NAME}, null, null, null)) {
            assertTrue(stored.moveToFirst());
            assertEquals("Road Mix", stored.getString(0));
        }
        RecyclerView playlists = DetailScreenTest.tab(home, 5, PlaylistAdapter.class);
        assertEquals("Road Mix", title(playlists, 0, R.id.artisttitle));
        assertEquals("3 Tracks", title(playlists, 0, R.id.artisttracks));
        // the playlist screen reads its members back from the media store, in their play order
        DetailScreenTest.click(playlists, 0);
        RecyclerView tracks = DetailScreenTest.detail(home).trackList;
        assertEquals(3, tracks.getAdapter().getItemCount());
        assertEquals("Copper Wire", title(tracks, 0, R.id.songtitle));
        assertEquals("Evening Tide", title(tracks, 1, R.id.songtitle));
        assertEquals("Paper Streets", title(tracks, 2, R.id.songtitle));
    }

    @Test
    public void favoritesItemOpensTheFavorites() throws Exception {
        File library = Host.installLibrary(Host.sampleLibrary());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("FavoritesPlaylist", "[\"" + new File(library, "Bryn Castell/02 Static Bloom.mp3") + "\"]")
                .commit();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("ShowTut", false).commit();
        ActivityController<HomeActivity> start = Robolectric.buildActivity(HomeActivity.class,
                RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup();
        Host.settle(8000);
        // the item is set on resume, and the favorites load after the first one: the user comes back
        start.pause().stop().restart().start().resume();
        Host.settle(300);
        HomeActivity home = start.get();
        NavigationView nav = home.findViewById(R.id.navigation_view_home);
        assertTrue(nav.getMenu().findItem(R.id.drawer_favourite).isVisible());

        pickFromDrawer(home, R.id.drawer_favourite);
        assertEquals("Favorites", ((TextView) DetailScreenTest.detail(home).getView()
                .findViewById(R.id.track_detail_title)).getText().toString());
        RecyclerView tracks = DetailScreenTest.detail(home).trackList;
        assertEquals(1, tracks.getAdapter().getItemCount());
        assertEquals("Static Bloom", title(tracks, 0, R.id.songtitle));
    }
}
