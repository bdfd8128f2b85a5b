/*
 * Robolectric tests of the tag editor's cover fetching. Each test opens the editor for a library
 * track, picks an entry in the 'Change Album Cover' list dialog, then waits until the expected
 * cover URL is in Fresco's bitmap memory cache, which shows the image was fetched and decoded. A
 * track with no match must end in the 'Album Cover not found' dialog instead. chooseCoverSource
 * finds the list entry by its label, and dialogTitle reads the title of the latest dialog while it
 * is showing.
 */
package com.calvenor.soundifya;

import static com.calvenor.soundifya.LookupSteps.until;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.calvenor.soundifya.activity.AudioTagActivity;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.host.Host;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Job 15's cover sources that go online: the tag editor fetches and shows the cover that the
 * iTunes and Spotify searches find, also for a title with '&', and an unknown track gets 'Album
 * Cover not found'.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverLookupTest {

    /**
     * Exact cover URLs the searches are expected to give for the Signals album; the cache checks
     * compare against these strings.
     */
    private static final String ITUNES_COVER = "https://is1-ssl.mzstatic.com/image/thumb/signals/600x600bb.png";
    private static final String SPOTIFY_COVER = "https://i.scdn.co/image/signals/640x640.png";

    @Test
    public void onlineSourcesShowTheCoverOrSayItIsNotFound() {
        HomeActivity home = StartTest.startHome();
        LookupSteps.swipeTrack(home, "Copper Wire");
        AudioTagActivity editor = openEditor();
        chooseCoverSource(editor, "Fetch From Spotify\u2122");
        // Choosing the entry labelled this way is expected to load ITUNES_COVER, and the next
        // choice SPOTIFY_COVER; each wait uses the URL as the cache key.
        until("the iTunes cover", 5000, () -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(ITUNES_COVER)));
        chooseCoverSource(editor, "Fetch From LastFM\u2122");
        until("the Spotify cover", 5000, () -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(SPOTIFY_COVER)));

        // The editor's toolbar back button returns to home so that the next track can be swiped.
        editor.findViewById(R.id.back_toolbar).performClick();
        LookupSteps.swipeTrack(home, "Paper Streets");
        AudioTagActivity unknown = openEditor();
        chooseCoverSource(unknown, "Fetch From Spotify\u2122");
        until("the 'not found' dialog", 5000, () -> dialogTitle().equals("Album Cover not found"));
    }

    @Test
    public void aTitleWithAnAmpersandFindsItsCover() throws Exception {
        // a copy of the library in which Evening Tide is titled 'Tide & Stone'
        File library = Host.installLibrary(Host.sampleLibrary());
        AudioFile file = AudioFileIO.read(new File(library, "Alder Quinn/First Light/02 Evening Tide.mp3"));
        file.getTag().setField(FieldKey.TITLE, "Tide & Stone");
        file.commit();
        Host.installLibrary(library);
        HomeActivity home = StartTest.startHome();
        LookupSteps.swipeTrack(home, "Tide & Stone");
        AudioTagActivity editor = openEditor();
        chooseCoverSource(editor, "Fetch From Spotify\u2122");
        until("the iTunes cover", 5000, () -> Fresco.getImagePipeline().isInBitmapMemoryCache(
                Uri.parse("https://is1-ssl.mzstatic.com/image/thumb/first-light/600x600bb.png")));
        chooseCoverSource(editor, "Fetch From LastFM\u2122");
        until("the Spotify cover", 5000, () -> Fresco.getImagePipeline().isInBitmapMemoryCache(
                Uri.parse("https://i.scdn.co/image/first-light/640x640.png")));
    }

    private static AudioTagActivity openEditor() {
        AudioTagActivity editor = LookupSteps.openStarted();
        TextView genre = editor.findViewById(R.id.genretxt);
        // Waits for non-empty genre text as the sign that the file's tags are in the form before a
        // cover source is chosen.
        until("the file's tags", 5000, () -> genre.getText().length() > 0);
        return editor;
    }

    /** Taps the cover button and the list entry with this label. */
    private static void chooseCoverSource(AudioTagActivity editor, String label) {
        editor.findViewById(R.id.fetchcoverim).performClick();
        LookupSteps.until("the cover sources", 2000, () -> dialogTitle().equals("Change Album Cover"));
        // The latest dialog is the list dialog waited for above, so its ListView holds the cover
        // sources.
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < sources.getAdapter().getCount(); i++) {
            if (sources.getAdapter().getItem(i).toString().equals(label)) {
                // getChildAt(i) assumes child i is adapter position i, which holds only while the
                // list is not scrolled.
                sources.performItemClick(sources.getChildAt(i), i, i);
                return;
            }
        }
        // Reached only when no entry's text equals the label, so the test fails with the label it
        // looked for.
        throw new AssertionError("no cover source " + label);
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed or absent dialog gives an empty title, so the polling conditions that call
        // this keep waiting instead of throwing.
        TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.alertTitle);
        return title == null ? "" : title.getText().toString();
    }
}
