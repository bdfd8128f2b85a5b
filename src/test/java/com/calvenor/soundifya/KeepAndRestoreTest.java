/*
 * Checks what the app restores on its next start. start() launches HomeActivity from the launcher
 * intent with the tutorial turned off and waits until a current track path is set. restart()
 * finishes and destroys that activity, waits, runs the application's onCreate again and calls
 * start() once more. The tests seed SharedPreferences with JSON arrays of file paths, change the
 * queue position and settings, restart, and compare the results through path, titles and checked.
 * Those helpers turn media store rows, GlobalApp index lists and settings switches into comparable
 * values.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.host.Host;
import com.calvenor.soundifya.model.AlbumModel;
import com.calvenor.soundifya.model.AudioModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job 19: what the app keeps when it closes and finds again on the next start. */
@RunWith(RobolectricTestRunner.class)
public class KeepAndRestoreTest {

    /**
     * Starts the app from the launcher (tutorial done) and waits until the home screen is up with
     * the last track restored and the player's effects set up.
     */
    static ActivityController<HomeActivity> start() {
        // commit writes synchronously, so the flag is stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("ShowTut", false).commit();
        // The launcher intent carries the package's main entry, so the activity starts as it would
        // from the phone's launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        // A non-empty currentTrackPath marks that the last track has been restored. This waitFor
        // never fails, so a timeout shows up only in the assertions that follow.
        waitFor(() -> !GlobalApp.currentTrackPath.isEmpty());
        return home;
    }

    /** Lets the app run until the condition holds (at most 30 s). */
    static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each step, so a condition that already holds returns at
        // once. Otherwise it runs 300 rounds of 100 ms, a 30 s cap, and then returns without
        // failing.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Host.settle(100);
        }
    }

    /**
     * Closes the app as swiping it off the recent screens does (home finishes and is destroyed,
     * the service stops a second later), then starts it again as a new process.
     */
    static ActivityController<HomeActivity> restart(ActivityController<HomeActivity> home) {
        // finish comes before the lifecycle calls, so the activity is finishing when it is
        // destroyed, as when the app is swiped off the recent screens.
        home.get().finish();
        home.pause().stop().destroy();
        // 1200 ms covers the service stopping about a second after the activity.
        Host.settle(1200);
        RuntimeEnvironment.getApplication().onCreate();
        return start();
    }

    /** The file of the track with this title, as the media store has it. */
    static String path(String title) {
        // Takes the _data of the first row with exactly this title. A title missing from the store
        // leaves the cursor empty, and reading it fails.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://media/external/audio/media"), new String[]{"_data"}, "title = ?",
                new String[]{title}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Maps queue or favorite indices to titles through GlobalApp.audioList, so the result depends
     * on the list's current order. An index outside the list throws.
     */
    static List<String> titles(List<Integer> indices) {
        List<String> titles = new ArrayList<>();
        for (int index : indices) {
            titles.add(GlobalApp.audioList.get(index).getTitle());
        }
        return titles;
    }

    /**
     * The row has to be bound: findViewHolderForAdapterPosition gives null for a position without
     * a view holder.
     */
    static boolean checked(RecyclerView settings, int row) {
        return ((SwitchCompat) settings.findViewHolderForAdapterPosition(row).itemView
                .findViewById(R.id.switch_settings)).isChecked();
    }

    @Test
    public void queueTrackPositionFavoritesAndSettingsOutliveTheApp() {
        // what an earlier session left: a queue of two tracks and one favorite
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PlaylistPaths", "[\"" + path("Static Bloom") + "\",\"" + path("Copper Wire") + "\"]")
                .putString("FavoritesPlaylist", "[\"" + path("Morning Light") + "\"]").commit();
        ActivityController<HomeActivity> home = start();
        assertEquals(List.of("Static Bloom", "Copper Wire"), titles(GlobalApp.playlistIndices));
        assertEquals(List.of("Morning Light"), titles(GlobalApp.favoriteIndices));

        RecyclerView settings = EqualizerTest.openSettings(home.get());
        // Clicking the whole row flips its switch. Positions 5 and 6 are read back after the
        // restart.
        settings.findViewHolderForAdapterPosition(5).itemView.performClick();    // lock screen: off
        settings.findViewHolderForAdapterPosition(6).itemView.performClick();    // fetch covers: off
        // Back closes the settings, and the settle lets the change apply before the pager moves.
        home.get().onBackPressed();
        Host.settle(300);

        // Paging to item 1 makes Copper Wire current, and the wait below expects that to start
        // playback.
        home.get().trackPager.setCurrentItem(1, true);                           // swipe on to Copper Wire
        waitFor(() -> GlobalApp.mediaPlayerManager.isPlaying());
        // About a second of play makes the saved position positive.
        Host.settle(1000);
        int position = GlobalApp.mediaPlayerManager.getCurrentPosition();
        assertTrue(position > 0);

        // restart destroys the old controller, so only the returned one is used from here on.
        home = restart(home);
        assertEquals(List.of("Static Bloom", "Copper Wire"), titles(GlobalApp.playlistIndices));
        // The pager comes back on page 1, the page that was current before closing.
        assertEquals(1, home.get().trackPager.getCurrentItem());
        assertEquals("Copper Wire", GlobalApp.currentTrack.getTitle());
        waitFor(() -> GlobalApp.mediaPlayerManager.getCurrentPosition() > 0);
        // The position is read only once it is positive, and it must lie within 150 ms of the one
        // saved before closing.
        assertEquals(position, GlobalApp.mediaPlayerManager.getCurrentPosition(), 150);
        Host.settle(1100);                                                       // the bar's next tick
        // After the bar's next update, its progress must match the position within 100.
        assertEquals(position, home.get().progressBar.getProgress(), 100);
        assertEquals(List.of("Morning Light"), titles(GlobalApp.favoriteIndices));
        settings = EqualizerTest.openSettings(home.get());
        assertFalse(checked(settings, 5));
        assertFalse(checked(settings, 6));
    }

    @Test
    public void theMissingArtScanRecordsAlbumsWithoutArtAndShowsThePlaceholder() {
        ActivityController<HomeActivity> home = start();
        // 3 s after the home screen, the scan finds no art for Signals and City Sketches
        waitFor(() -> GlobalApp.audioList.stream().filter(t -> t.getAlbumArtUri() == null).count() == 3);
        for (AudioModel track : GlobalApp.audioList) {
            // Only First Light has a cover. A track has an art URI exactly when its album is First
            // Light, and missingArtwork holds the albumart URI of every other track's album id.
            boolean covered = track.getAlbum().equals("First Light");
            assertEquals(track.getTitle(), covered, track.getAlbumArtUri() != null);
            assertEquals(track.getTitle(), covered, !GlobalApp.missingArtwork.contains(
                    Uri.parse("content://media/external/audio/albumart/" + track.getAlbumId())));
        }
        for (AlbumModel album : GlobalApp.albumList) {
            // The album list follows the same rule as the tracks.
            assertEquals(album.getTitle(), album.getTitle().equals("First Light"), album.getAlbumArtUri() != null);
        }
        // the mini player's page of the restored track, Copper Wire, shows the placeholder
        ImageView art = null;
        // Only the pager's existing child pages are searched. If Copper Wire's page is not among
        // them, art stays null and the shadow lookup below fails.
        for (int i = 0; i < home.get().trackPager.getChildCount(); i++) {
            View child = home.get().trackPager.getChildAt(i);
            if (((TextView) child.findViewById(R.id.song_title_track_changer)).getText().toString().equals("Copper Wire")) {
                art = child.findViewById(R.id.album_art_track_changer);
            }
        }
        // getCreatedFromResId tells which resource the drawable came from, which here must be the
        // gray placeholder.
        assertEquals(R.drawable.music_note_gray, shadowOf(art.getDrawable()).getCreatedFromResId());
    }
}
