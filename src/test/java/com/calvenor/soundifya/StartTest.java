/*
 * Covers the app's start: the first-run tutorial, the library scan that fills every list in
 * GlobalApp, and the message shown when the library is empty. startHome is shared by the other
 * tests. It stores the preference that marks the tutorial as seen and then launches through Host,
 * so the home screen comes up without the tutorial. The first test launches without that
 * preference to see the tutorial.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.home.TutorialFragment;
import com.calvenor.soundifya.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

/** Job 1 and 3: the start, the first-run tutorial, the library load and the empty library. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static HomeActivity startHome() {
        // The preference is committed synchronously before launch because the home activity reads
        // it while it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("ShowTut", false).commit();
        return (HomeActivity) Host.launch();
    }

    @Test
    public void firstStartShowsTheTutorial() {
        // No preference is written here, so this launch counts as a first start and has to add
        // TutorialFragment.
        HomeActivity home = (HomeActivity) Host.launch();
        assertTrue(home.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof TutorialFragment));
    }

    @Test
    public void laterStartListsTheLibraryInEveryTab() {
        HomeActivity home = startHome();
        assertTrue(GlobalApp.appInitialized);
        RecyclerView tracks = home.findViewById(R.id.songslistview);
        // The sample library holds 5 tracks, which group into 3 albums, 2 artists, 3 genres and 2
        // folders in the collapsed tree.
        assertEquals(5, tracks.getAdapter().getItemCount());
        assertEquals(5, GlobalApp.audioList.size());
        assertEquals(3, GlobalApp.albumList.size());
        assertEquals(2, GlobalApp.artistList.size());
        assertEquals(3, GlobalApp.genreList.size());
        assertEquals("Recently Added", GlobalApp.playlistList.get(0).getName());
        assertEquals(2, GlobalApp.folderTree.getCollapsedRoot().countFolders());
    }

    @Test
    public void emptyLibraryShowsItsMessage() throws Exception {
        // A new empty temporary folder stands in as the library, so the scan finds no tracks.
        Host.installLibrary(Files.createTempDirectory("empty").toFile());
        HomeActivity home = startHome();
        assertEquals(0, GlobalApp.audioList.size());
        TextView message = home.findViewById(R.id.empty_library_text);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().contains("Empty"));
    }
}
