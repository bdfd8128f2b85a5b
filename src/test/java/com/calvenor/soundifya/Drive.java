/*
 * Keeps the home controller and the screen last opened over it in static fields, so calls must
 * follow the app's flow. startHome sets home, open stops home and sets top, and backHome or
 * closePlayer bring home back and destroy top. settleUntil polls app state under a wall-clock
 * limit. The other helpers tap rows, sheet entries and dialog items, and read private or static
 * fields by reflection.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Drives the app as a user would for the player, playback, notification and system-event tests. */
final class Drive {

    /** The home screen as the launcher opens it on a later start (no tutorial). */
    static ActivityController<HomeActivity> home;

    /** Lets the main looper run its due work, frames included (a pending layout holds back other messages until its frame). */
    static void step() {
        Host.settle(40);
    }

    /** Lets the app run until the condition holds, at most maxMillis; fails if it never does. */
    static void settleUntil(BooleanSupplier condition, long maxMillis) {
        // The limit is real time, not the looper's clock: each pass gives the app 100 ms through
        // Host.settle, and the assertion fails once real time passes end while the condition is
        // still false.
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("the app did not get there in " + maxMillis + " ms", System.currentTimeMillis() < end);
            Host.settle(100);
        }
    }

    /** Starts the app from the launcher, past the splash, until the library is listed and the last track prepared. */
    static HomeActivity startHome() {
        // commit writes synchronously, so the flag is stored before HomeActivity is built below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("ShowTut", false).commit();
        // The launch intent is the one the package manager resolves for this package, so the app
        // starts as from its launcher icon.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        home = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        // Ready means that the tracks list exists and the app has set both isAudioActive and
        // trackPrepared; this waits up to 15 s.
        settleUntil(() -> home.get().findViewById(R.id.songslistview) != null && GlobalApp.isAudioActive
                && GlobalApp.trackPrepared, 15000);
        return home.get();
    }

    /** Taps the row at the position in the home Tracks tab; returns the intent it starts. */
    static Intent tapTrack(int position) {
        return tapRow(R.id.songslistview, position);
    }

    /** Taps the row at the position in a track list on home; returns the intent it starts. */
    static Intent tapRow(int listId, int position) {
        RecyclerView tracks = home.get().findViewById(listId);
        // Laying out first makes the holder at the position exist; without it
        // findViewHolderForAdapterPosition returns null.
        layOut(tracks);
        tracks.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.foreground_listview).performClick();
        // The intent is removed once read, so a later call returns the next start.
        return shadowOf(home.get()).getNextStartedActivity();
    }

    /** The screen opened last over home. */
    static ActivityController<? extends Activity> top;

    /** Opens the screen the intent names, with home going to the background as on a phone. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Home is paused and stopped before the new screen is built, as when one screen opens over
        // another.
        home.pause().stop();
        ActivityController<T> opened = Robolectric.buildActivity(type, intent).setup();
        top = opened;
        return opened;
    }

    /** The screen on top has finished and started home again: home comes back, the screen goes. */
    static HomeActivity backHome() {
        // The top screen must already have started HomeActivity; the assertion fails otherwise.
        Intent back = shadowOf(top.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        top.pause();
        // Home receives the intent through newIntent, then restarts and resumes; top is stopped
        // and destroyed only after home is in front.
        home.newIntent(back).restart().resume();
        top.stop().destroy();
        Host.settle(300);
        return home.get();
    }

    /** The user leaves the player screen with back: home comes to the front again. */
    static void closePlayer(PlayerActivity player) {
        player.onBackPressed();
        top.pause();
        home.restart().resume();
        // Same lifecycle order as backHome, but no started intent is read or checked.
        top.stop().destroy();
    }

    /** Closes the app as swiping it off the recent screens does, and starts it again as a new process. */
    static HomeActivity restartApp() {
        home.get().finish();
        home.pause().stop().destroy();
        Host.settle(1200);
        // Calling the application's onCreate again starts it afresh; settling 1200 ms first lets
        // work queued by the destroy run out.
        RuntimeEnvironment.getApplication().onCreate();
        return startHome();
    }

    /** Taps a track in the Tracks tab and waits until the player screen plays it. */
    static PlayerActivity playFromTracks(int position) {
        PlayerActivity player = open(PlayerActivity.class, tapTrack(position)).get();
        settleUntil(() -> GlobalApp.mediaPlayerManager.isPlaying(), 5000);
        return player;
    }

    /** Waits until the queue entry's track is prepared and playing (isTrackReady). */
    static void waitPlaying(int audioIndex) {
        // Compares by identity: the current track must be the very object at that index in
        // audioList.
        settleUntil(() -> GlobalApp.currentTrack == GlobalApp.audioList.get(audioIndex) && GlobalApp.isTrackReady
                && GlobalApp.mediaPlayerManager.isPlaying(), 10000);
    }

    /** Opens the player's overflow sheet and taps the row with the label. */
    static void tapSheetRow(PlayerActivity player, String label) {
        player.findViewById(R.id.overflow_player).performClick();
        // The sheet's list is the first RecyclerView in the dialog window's view tree.
        RecyclerView sheet = find(player.bottomSheetDialog.getWindow().getDecorView(), RecyclerView.class);
        layOut(sheet);
        // Only bound children are searched; the tall layOut above binds them all.
        for (int i = 0; i < sheet.getChildCount(); i++) {
            View row = sheet.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text_bottom_sheet_player)).getText().toString().equals(label)) {
                row.findViewById(R.id.bottom_sheet_player_layout).performClick();
                step();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Taps the item at the position in the list dialog the app shows last. */
    static void chooseInDialog(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // getView with a null convertView builds a fresh row just for the click, so the dialog's
        // list need not be laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        step();
    }

    /** Lays the list out tall enough that every row of the sample library is bound. */
    static void layOut(RecyclerView list) {
        // EXACTLY specs force 1080 by 4000 px whatever the list's parent would allow.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** The text of the snackbar shown last in the view's tree. */
    static String snackbarText(View root) {
        // Searches from root, so a snackbar is found only if it is attached in that tree; null
        // otherwise.
        TextView text = root.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Depth-first: returns root itself when it matches, else the first match in child order, or
     * null.
     */
    static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the play/pause button shows the play sign (playback paused), as drawn. */
    static boolean showsPlay(View playPauseView) {
        try {
            // getDeclaredField looks only at the view's own class, not its superclasses; any
            // reflection failure becomes an IllegalStateException.
            java.lang.reflect.Field paused = playPauseView.getClass().getDeclaredField("showingPaused");
            paused.setAccessible(true);
            return paused.getBoolean(playPauseView);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The drawable resource the image view shows. */
    static int shownArt(View imageView) {
        // Works only for a drawable that Robolectric recorded as created from a resource id.
        return shadowOf(((android.widget.ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /** The player service, as the system holds it. */
    static android.app.Service service() {
        // Reads the static field named instance by reflection.
        return (android.app.Service) staticField(com.calvenor.soundifya.service.MediaPlayerService.class, "instance");
    }

    /** The playback state the service's media session publishes (lock screen, headsets). */
    static int publishedState() {
        android.support.v4.media.session.MediaSessionCompat session = (android.support.v4.media.session.MediaSessionCompat)
                staticField(com.calvenor.soundifya.service.MediaPlayerService.class, "mediaSession");
        // Reads the state through the session's own controller, which is what outside controllers
        // see.
        return session.getController().getPlaybackState().getState();
    }

    /**
     * Reads a static field by reflection, private ones included, with a null receiver because the
     * field is static; an unknown name throws IllegalStateException.
     */
    static Object staticField(Class<?> type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setStaticField(Class<?> type, String name, Object value) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static String title(int audioIndex) {
        return GlobalApp.audioList.get(audioIndex).getTitle();
    }
}
