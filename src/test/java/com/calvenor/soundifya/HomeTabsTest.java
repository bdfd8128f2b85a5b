/*
 * Robolectric tests that drive the home screen's tabs the way a user would: StartTest opens it,
 * and UserSteps and LookupSteps do the taps, swipes and waits. mpgaAndBareLibrary reshapes the
 * installed sample library on disk and in the media store, so it must run before
 * StartTest.startHome. The two package-private static helpers then check what a swipe produced,
 * and other test classes in the package can call them too. Tests that play a track open the
 * started player screen and then read the shared GlobalApp state: the queue indices, the current
 * track, its path and the player.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.calvenor.soundifya.activity.AudioTagActivity;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 4: the home tabs; a tap on a track plays it with its list as the queue. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    /**
     * Installs the sample library where the phone lists Evening Tide as an .mpga file beside a
     * folder that already has its .mp3 name, so renaming it fails, and Paper Streets as a file
     * with no extension. Returns the .mpga file.
     */
    static File mpgaAndBareLibrary() throws Exception {
        // Every path below is built inside the directory that installLibrary returns.
        File library = Host.installLibrary(Host.sampleLibrary());
        File mp3 = new File(library, "Alder Quinn/First Light/02 Evening Tide.mp3");
        File mpga = new File(library, "Alder Quinn/First Light/02 Evening Tide.mpga");
        // The media store row is found by this title, so after the call the store lists the .mpga
        // path for the track.
        move("Evening Tide", mp3, mpga);
        // A directory now takes the old .mp3 name, so a later rename of the .mpga back to that
        // name finds the name already used. If mkdir returns false, for example because the file
        // is still there, setup fails here.
        assertTrue(mp3.mkdir());
        // The file loses its extension entirely, which is the case the swipe test expects to be
        // reported as unsupported.
        move("Paper Streets", new File(library, "Alder Quinn/City Sketches/01 Paper Streets.mp3"),
                new File(library, "Alder Quinn/City Sketches/01 Paper Streets"));
        return mpga;
    }

    /** Moves the track's file, and its media store row with it. */
    private static void move(String title, File from, File to) throws Exception {
        // Files.move without options throws if the target already exists, so the same move cannot
        // silently overwrite a file.
        Files.move(from.toPath(), to.toPath());
        // Only the DATA column is set, so the row keeps its id and title and later lookups by
        // title still find it.
        ContentValues moved = new ContentValues();
        moved.put(MediaStore.Audio.Media.DATA, to.getPath());
        // The row's _id is looked up by exact title. If several rows share the title, only the
        // first one the cursor returns is moved. The title has to exist in the store, or reading
        // the empty cursor fails.
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "title = ?", new String[]{title}, null)) {
            row.moveToFirst();
            // The update targets the single row whose item URI is built from that _id.
            RuntimeEnvironment.getApplication().getContentResolver().update(
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getLong(0)), moved, null, null);
        }
    }

    /** After a swipe: the tag editor opens on the .mpga track, whose file and media store row are kept. */
    static void editorOpensAndKeeps(File mpga) {
        // A one-element array lets the lambda keep the intent it polled, because a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the loop stores the first one
        // it sees, waiting up to 5 s.
        LookupSteps.until("the tag editor", 5000,
                () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(AudioTagActivity.class.getName(), started[0].getComponent().getClassName());
        // A rename that failed has left both the file under its .mpga name and the store row
        // pointing at it.
        assertTrue(mpga.exists());
        assertEquals(mpga.getPath(), KeepAndRestoreTest.path("Evening Tide"));
    }

    /** After a swipe: the dialog that the format can't be tag edited shows. */
    static void formatUnsupportedShows(HomeActivity home) {
        // Polls the activity's dialogShowing flag for up to 5 s.
        LookupSteps.until("the unsupported format dialog", 5000, () -> home.dialogShowing);
        // The title view is expected to show the string resource in capitals; toUpperCase uses the
        // default locale.
        assertEquals(home.getString(R.string.format_not_supported).toUpperCase(),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sleep_title)).getText().toString());
    }

    @Test
    public void swipeOnAnMpgaTrackThatCannotBeRenamedKeepsItAndATrackWithoutExtensionIsUnsupported() throws Exception {
        // The library is reshaped before the home screen starts, so the screen lists the moved
        // files.
        File mpga = mpgaAndBareLibrary();
        HomeActivity home = StartTest.startHome();
        LookupSteps.swipeTrack(home, "Evening Tide");
        editorOpensAndKeeps(mpga);

        // The second swipe uses the same home screen. The intent from the first swipe has already
        // been taken by editorOpensAndKeeps, so it cannot be mistaken for this one.
        LookupSteps.swipeTrack(home, "Paper Streets");
        formatUnsupportedShows(home);
    }

    @Test
    public void tapOnATrackPlaysItWithTheTrackListAsQueue() throws Exception {
        HomeActivity home = StartTest.startHome();
        RecyclerView tracks = UserSteps.openTab(home, "Tracks");
        // the first track is the one the start loaded into the player (paused): a tap plays it too
        String title = UserSteps.rowText(tracks, 0, R.id.songtitle);
        // The tap asks the system for the player screen, and openStartedActivity(0) creates it.
        UserSteps.tapRow(tracks, 0);
        PlayerActivity player = (PlayerActivity) UserSteps.openStartedActivity(0);
        // waitFor reports a timeout by returning false rather than failing, so assertTrue turns a
        // timeout into a failure.
        assertTrue(UserSteps.waitFor(() -> GlobalApp.mediaPlayerManager.isPlaying(), 3000));

        // The queue holds the whole Tracks list as library indices 0 to 4 in order, not just the
        // tapped track.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), GlobalApp.playlistIndices);
        assertEquals(title, ((TextView) player.findViewById(R.id.title_player)).getText().toString());
        assertEquals(title, GlobalApp.currentTrack.getTitle());
        // The stored current path must agree with the current track's own data path.
        assertEquals(GlobalApp.currentTrack.getDataPath(), GlobalApp.currentTrackPath);
    }

    @Test
    public void everyTabListsItsPartOfTheLibrary() {
        HomeActivity home = StartTest.startHome();
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        // The tab count is fixed at six.
        assertEquals(6, tabs.getTabCount());

        RecyclerView albums = UserSteps.openTab(home, "Albums");
        // The cast fails if the Albums list is not laid out by a GridLayoutManager; the grid has
        // two columns.
        assertEquals(2, ((GridLayoutManager) albums.getLayoutManager()).getSpanCount());
        assertEquals("City Sketches", UserSteps.rowText(albums, 0, R.id.grid_title));
        assertEquals("Alder Quinn", UserSteps.rowText(albums, 0, R.id.grid_subtitle));
        assertEquals("Alder Quinn", UserSteps.rowText(UserSteps.openTab(home, "Artists"), 0, R.id.artisttitle));
        assertEquals("Ambient", UserSteps.rowText(UserSteps.openTab(home, "Genres"), 0, R.id.artisttitle));
        RecyclerView playlists = UserSteps.openTab(home, "Playlists");
        // The first Playlists row is a Recently Added entry that exists before any playlist is
        // made.
        assertEquals("Recently Added", ((TextView) UserSteps.row(playlists, 0)
                .findViewById(R.id.artisttitle)).getText().toString());
    }

    @Test
    public void folderTabEntersAFolderPlaysItsSongAndGoesUp() throws Exception {
        HomeActivity home = StartTest.startHome();
        RecyclerView folders = UserSteps.openTab(home, "Folders");
        // The first Folders row is Root Folder, and the library's folders follow it; Bryn Castell
        // sits in row 2.
        assertEquals("Root Folder", UserSteps.rowText(folders, 0, R.id.artisttitle));
        assertEquals("Bryn Castell", UserSteps.rowText(folders, 2, R.id.artisttitle));
        UserSteps.tapRow(folders, 2);
        // Gives the adapter time to reload after the tap before rows are read.
        Host.settle(200);
        // Inside a folder, row 0 shows the folder name after "..." and stands for going back up;
        // the folder's song appears in row 2.
        assertEquals("...Bryn Castell", UserSteps.rowText(folders, 0, R.id.artisttitle));
        assertEquals("Static Bloom", UserSteps.rowText(folders, 2, R.id.artisttitle));

        UserSteps.tapRow(folders, 2);
        PlayerActivity player = (PlayerActivity) UserSteps.openStartedActivity(0);
        assertTrue(UserSteps.waitFor(() -> GlobalApp.mediaPlayerManager.isPlaying(), 3000));
        // Playing from a folder queues only that folder's listing, which here has 2 entries.
        assertEquals(2, GlobalApp.playlistIndices.size());
        assertEquals("Static Bloom", ((TextView) player.findViewById(R.id.title_player)).getText().toString());
        assertEquals(GlobalApp.currentTrack.getDataPath(), GlobalApp.currentTrackPath);

        // Back on the player returns to home. Back on home then goes up one folder level instead
        // of leaving, which the Root Folder row confirms.
        player.onBackPressed();
        home.onBackPressed();
        Host.settle(200);
        assertEquals("Root Folder", UserSteps.rowText(folders, 0, R.id.artisttitle));
    }

    @Test
    public void songBesideFoldersAtTheTopLevelPlaysItself() throws Exception {
        // Builds its own library in a temp directory: one song at the top level beside a folder
        // that holds another song.
        File library = Files.createTempDirectory("library").toFile();
        Files.copy(new File(Host.sampleLibrary(), "Bryn Castell/02 Static Bloom.mp3").toPath(),
                new File(library, "02 Static Bloom.mp3").toPath());
        new File(library, "Alder Quinn").mkdir();
        Files.copy(new File(Host.sampleLibrary(), "Alder Quinn/City Sketches/01 Paper Streets.mp3").toPath(),
                new File(library, "Alder Quinn/01 Paper Streets.mp3").toPath());
        Host.installLibrary(library);
        HomeActivity home = StartTest.startHome();
        RecyclerView folders = UserSteps.openTab(home, "Folders");
        // At the top level, row 2 is the loose song itself, and tapping it plays that song rather
        // than entering a folder.
        assertEquals("Static Bloom", UserSteps.rowText(folders, 2, R.id.artisttitle));

        UserSteps.tapRow(folders, 2);
        PlayerActivity player = (PlayerActivity) UserSteps.openStartedActivity(0);
        assertTrue(UserSteps.waitFor(() -> GlobalApp.mediaPlayerManager.isPlaying(), 3000));
        assertEquals("Static Bloom", ((TextView) player.findViewById(R.id.title_player)).getText().toString());
    }
}
