/*
 * Drives the Now Playing queue as a user would and checks the shared playback state in GlobalApp
 * after each action: tapping a row plays it, and a drag reorders the list. The drag helper plays
 * the part of ItemTouchHelper. It finds the helper's callback and reports one row swap at a time,
 * and the test reads the moved order from playlistIndices and the current track from
 * lastPlayedIndex. Each test starts from the sample library through StartTest.startHome, so row 0
 * holds the loaded track "Copper Wire" and the later tests can predict every index.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.TextView;

import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.home.TrackDetailFragment;
import com.calvenor.soundifya.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/** Job 9: the queue (drawer "Now Playing"): list, drag to reorder, tap to play. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {

    /**
     * Drags the row at from to the row at to, one row at a time, calling the list's ItemTouchHelper
     * callback as the helper does while a finger moves a row and when it lets go.
     */
    static void drag(RecyclerView list, int from, int to) throws Exception {
        // ItemTouchHelper attaches itself to the list as an item decoration, so it is found by
        // scanning the decorations; if several match, the last one wins.
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) list.getItemDecorationAt(i);
            }
        }
        // The helper has no public getter for its callback, so the private field is read by
        // reflection; this ties the helper to the support library's field name.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(helper);
        // The dragged holder is fetched once and reused for every step, as the real helper does,
        // so its adapter position follows the row as it moves.
        UserSteps.row(list, from);
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(from);
        // The loop moves one row per step in the direction of the sign, so a drag from 0 to 2
        // swaps 0 with 1 and then 1 with 2; when from equals to, no step runs.
        for (int at = from; at != to; at += Integer.signum(to - from)) {
            UserSteps.row(list, at + Integer.signum(to - from));
            RecyclerView.ViewHolder target = list.findViewHolderForAdapterPosition(at + Integer.signum(to - from));
            // The callback's onMoved runs only when onMove accepts the swap, which mirrors the
            // helper and leaves the adapter's veto in force.
            if (callback.onMove(list, dragged, target)) {
                callback.onMoved(list, dragged, at, target, target.getAdapterPosition(), 0, 0);
            }
            Host.settle(50);
        }
        // the finger lifts; the row glides into its place, then the helper clears it
        Host.settle(250);
        // clearView ends the drag, so any work the callback does when the drag ends happens only
        // after the pauses above.
        callback.clearView(list, dragged);
        Host.settle(300);
    }

    @Test
    public void queueListsReordersByDragAndPlaysATappedTrack() throws Exception {
        HomeActivity home = StartTest.startHome();
        UserSteps.pickInDrawer(home, R.id.drawer_now_playing);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.homeContainer) instanceof TrackDetailFragment);
        RecyclerView queue = home.findViewById(R.id.playlist_listview);
        assertEquals(5, queue.getAdapter().getItemCount());
        assertEquals("Copper Wire", UserSteps.rowText(queue, 0, R.id.songtitle));

        // Moving the playing row from 0 to 2 turns order [0,1,2,3,4] into [1,2,0,3,4], and the
        // current index has to follow the track to 2.
        drag(queue, 0, 2);
        UserSteps.drawFrames(home, 600);
        assertEquals("Copper Wire", UserSteps.rowText(queue, 2, R.id.songtitle));
        assertEquals(Arrays.asList(1, 2, 0, 3, 4), GlobalApp.playlistIndices);
        assertEquals(2, GlobalApp.lastPlayedIndex);
        assertEquals("Copper Wire", MiniPlayerTest.shownTitle(home));

        // Row 3 now holds library track 3, "Paper Streets"; a tap plays it without changing the
        // queue order.
        UserSteps.tapRow(queue, 3);
        PlayerActivity player = (PlayerActivity) UserSteps.openStartedActivity(0);
        assertTrue(UserSteps.waitFor(() -> GlobalApp.mediaPlayerManager.isPlaying(), 3000));
        assertEquals("Paper Streets", ((TextView) player.findViewById(R.id.title_player)).getText().toString());
        assertEquals(Arrays.asList(1, 2, 0, 3, 4), GlobalApp.playlistIndices);
        assertEquals(3, GlobalApp.lastPlayedIndex);
    }

    @Test
    public void draggingOtherTracksAcrossThePlayingOneKeepsItCurrent() throws Exception {
        HomeActivity home = StartTest.startHome();
        UserSteps.pickInDrawer(home, R.id.drawer_now_playing);
        RecyclerView queue = home.findViewById(R.id.playlist_listview);
        float shown = home.trackChangerLayout.getTranslationY();

        // [0,1,2,3,4] becomes [3,0,1,2,4], which pushes the playing track from row 0 to row 1
        // without changing what plays.
        drag(queue, 3, 0);
        UserSteps.drawFrames(home, 600);
        assertEquals(1, GlobalApp.lastPlayedIndex);
        assertEquals("Copper Wire", MiniPlayerTest.shownTitle(home));

        // [3,0,1,2,4] becomes [0,1,2,4,3], which brings the playing track back to row 0.
        drag(queue, 0, 4);
        UserSteps.drawFrames(home, 600);
        assertEquals(Arrays.asList(0, 1, 2, 4, 3), GlobalApp.playlistIndices);
        assertEquals(0, GlobalApp.lastPlayedIndex);
        assertEquals("Copper Wire", MiniPlayerTest.shownTitle(home));
        // The mini player's offset must stay where it was, within half a pixel, so no reorder
        // hides or slides it.
        assertEquals(shown, home.trackChangerLayout.getTranslationY(), 0.5f);
    }

    @Test
    public void swipeOnAnMpgaTrackThatCannotBeRenamedKeepsItAndATrackWithoutExtensionIsUnsupported() throws Exception {
        File mpga = HomeTabsTest.mpgaAndBareLibrary();
        HomeActivity home = StartTest.startHome();
        UserSteps.pickInDrawer(home, R.id.drawer_now_playing);
        RecyclerView queue = home.findViewById(R.id.playlist_listview);
        // Row 1 is the MPGA track that HomeTabsTest prepared; a swipe on it must open the editor,
        // and the editor must keep the file.
        assertEquals("Evening Tide", UserSteps.rowText(queue, 1, R.id.songtitle));
        DetailScreenTest.swipe(queue, 1);
        HomeTabsTest.editorOpensAndKeeps(mpga);

        assertEquals("Paper Streets", UserSteps.rowText(queue, 3, R.id.songtitle));
        // Row 3 is the track without an extension; a swipe on it must show the unsupported-format
        // message and open no editor.
        DetailScreenTest.swipe(queue, 3);
        HomeTabsTest.formatUnsupportedShows(home);
    }
}
