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
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 15's cover sources that go online: the tag editor fetches and shows the cover that the
 * iTunes and Spotify searches find, and an unknown track gets 'Album Cover not found'.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverLookupTest {

    private static final String ITUNES_COVER = "https://is1-ssl.mzstatic.com/image/thumb/signals/600x600bb.png";
    private static final String SPOTIFY_COVER = "https://i.scdn.co/image/signals/640x640.png";

    @Test
    public void onlineSourcesShowTheCoverOrSayItIsNotFound() {
        HomeActivity home = StartTest.startHome();
        LookupSteps.swipeTrack(home, "Copper Wire");
        AudioTagActivity editor = openEditor();
        chooseCoverSource(editor, "Fetch From Spotify\u2122");
        until("the iTunes cover", 5000, () -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(ITUNES_COVER)));
        chooseCoverSource(editor, "Fetch From LastFM\u2122");
        until("the Spotify cover", 5000, () -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(SPOTIFY_COVER)));

        editor.findViewById(R.id.back_toolbar).performClick();
        LookupSteps.swipeTrack(home, "Paper Streets");
        AudioTagActivity unknown = openEditor();
        chooseCoverSource(unknown, "Fetch From Spotify\u2122");
        until("the 'not found' dialog", 5000, () -> dialogTitle().equals("Album Cover not found"));
    }

    private static AudioTagActivity openEditor() {
        AudioTagActivity editor = LookupSteps.openStarted();
        TextView genre = editor.findViewById(R.id.genretxt);
        until("the file's tags", 5000, () -> genre.getText().length() > 0);
        return editor;
    }

    /** Taps the cover button and the list entry with this label. */
    private static void chooseCoverSource(AudioTagActivity editor, String label) {
        editor.findViewById(R.id.fetchcoverim).performClick();
        LookupSteps.until("the cover sources", 2000, () -> dialogTitle().equals("Change Album Cover"));
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < sources.getAdapter().getCount(); i++) {
            if (sources.getAdapter().getItem(i).toString().equals(label)) {
                sources.performItemClick(sources.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no cover source " + label);
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.alertTitle);
        return title == null ? "" : title.getText().toString();
    }
}
