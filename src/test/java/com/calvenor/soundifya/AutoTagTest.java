/*
 * Robolectric test of the tag editor's auto-tag button for one library track. Each test starts
 * home, swipes the track to open the editor and waits for the file's own tags to load. It then
 * presses auto tag and waits for the progress overlay to hide before it checks the looked-up
 * values. form and assertForm read the five form TextViews by view id.
 */
package com.calvenor.soundifya;

import static com.calvenor.soundifya.LookupSteps.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calvenor.soundifya.activity.AudioTagActivity;
import com.calvenor.soundifya.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Job 15's auto tag: the tag editor fills its form from the looked-up track (Musixmatch; Gracenote
 * ends through the code's own fallback) and closing auto tag restores the file's values.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoTagTest {

    @Test
    public void autoTagFillsTheFormAndClosingRestoresTheFile() {
        HomeActivity home = StartTest.startHome();
        LookupSteps.swipeTrack(home, "Copper Wire");
        AudioTagActivity editor = LookupSteps.openStarted();
        // The genre field showing the file's value marks that the file's tags have loaded;
        // asserting earlier would compare against a form still being filled.
        until("the file's genre", 5000, () -> form(editor, R.id.genretxt).equals("Electronic"));
        assertForm(editor, "Copper Wire", "Signals", "Bryn Castell", "2020", "Electronic");

        View overlay = editor.findViewById(R.id.progressbarlayout_tag);
        editor.findViewById(R.id.autotagim).performClick();
        // The click shows the overlay at once, so it is checked before any waiting; the overlay
        // hiding again is the sign that the lookup has finished.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        until("the looked-up track", 5000, () -> overlay.getVisibility() != View.VISIBLE);
        assertForm(editor, "Copper Wire", "Signals", "Bryn Castell", "2018", "Electronica");

        // A second press on the same button closes auto tag, and the form must show the file's own
        // year and genre again.
        editor.findViewById(R.id.autotagim).performClick();
        assertForm(editor, "Copper Wire", "Signals", "Bryn Castell", "2020", "Electronic");
    }

    /**
     * Gracenote answers before Musixmatch: auto tag is pressed with only Gracenote in, and the form
     * fills as soon as Musixmatch answers (the Gracenote lookup that its answer starts is not
     * waited for).
     */
    @Test
    public void autoTagFillsTheFormWhenGracenoteAnswersFirst() throws Exception {
        HomeActivity home = StartTest.startHome();
        // With the network off, no lookup can answer until the network comes back below; only the
        // recognition started by hand gets through first.
        NetworkBackTest.setNetwork(false);
        LookupSteps.swipeTrack(home, "Copper Wire");
        AudioTagActivity editor = LookupSteps.openStarted();
        until("the file's genre", 5000, () -> form(editor, R.id.genretxt).equals("Electronic"));
        until("the Recognizer", 5000, () -> GlobalApp.recognizer != null);
        // Starting recognition by hand for the current track gets that lookup's answer in and
        // gntFetched set before auto tag is pressed, so the answers come in the order this test
        // needs.
        GlobalApp.recognizer.startRecognition(GlobalApp.currentTrack, 0);          // Gracenote's answer: none
        until("Gracenote", 5000, () -> GlobalApp.gntFetched);

        View overlay = editor.findViewById(R.id.progressbarlayout_tag);
        editor.findViewById(R.id.autotagim).performClick();
        // Turning the network back on and broadcasting CONNECTIVITY_ACTION lets the pending lookup
        // go ahead now.
        NetworkBackTest.setNetwork(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // the main looper's clock goes on by under a second in all: the Gracenote lookup that
        // the Musixmatch answer starts (1.5 s) does not answer meanwhile
        for (int i = 0; i < 500 && overlay.getVisibility() == View.VISIBLE; i++) {
            // Each pass moves the main looper's clock by 1 ms and sleeps 10 ms of real time for
            // background threads; 500 passes at most keep the looper clock under 0.5 s, short of
            // the 1.5 s the follow-up lookup takes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(10);
        }
        assertForm(editor, "Copper Wire", "Signals", "Bryn Castell", "2018", "Electronica");
    }

    private static void assertForm(AudioTagActivity editor, String title, String album, String artist, String year, String genre) {
        assertEquals(title, form(editor, R.id.tracknametxt));
        assertEquals(album, form(editor, R.id.albumnametxt));
        assertEquals(artist, form(editor, R.id.artistnametxt));
        assertEquals(year, form(editor, R.id.yeartxt));
        assertEquals(genre, form(editor, R.id.genretxt));
    }

    /**
     * Reads the current text of the form field with that view id; the view must be a TextView or
     * the cast throws.
     */
    private static String form(AudioTagActivity editor, int field) {
        return ((TextView) editor.findViewById(field)).getText().toString();
    }
}
