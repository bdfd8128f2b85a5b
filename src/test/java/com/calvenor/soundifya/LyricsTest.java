/*
 * Plays tracks from the home screen and checks the player screen, with the lyrics and cover
 * lookups answered by the test host's WebApiServer. The first test waits on the lyrics TextViews
 * line by line. It then checks the cover in Fresco's memory cache and the lyrics cached in
 * GlobalApp.preferences under the track's file path. Moving next and back, it counts subtitle
 * requests to show that the cache is used. The second test writes that cache entry itself before
 * playing.
 */
package com.calvenor.soundifya;

import static com.calvenor.soundifya.LookupSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.host.Host;
import com.calvenor.soundifya.host.WebApiServer;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 16 on the player screen: a track the web APIs know shows its synced lyrics line by line and
 * its looked-up cover; one they don't know shows the 'no lyrics' state; the lyrics are cached and
 * reused on the next play without a request.
 */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {

    /**
     * The cover address the player must end up with; it is checked both in Fresco's memory cache
     * and in player.coverPath.
     */
    private static final String COVER = "https://is1-ssl.mzstatic.com/image/thumb/first-light/600x600bb.png";

    @Test
    public void playingShowsSyncedLyricsAndCoverThenCachesThem() {
        HomeActivity home = StartTest.startHome();
        LookupSteps.tapTrack(home, "Morning Light");
        PlayerActivity player = LookupSteps.openStarted();
        TextView line = player.lyricsView;
        TextView next = player.findViewById(R.id.next_lyric_player);

        // The current line and the following one are shown as a pair, and both advance together.
        until("the first line", 4000, () -> line.getText().toString().equals("Morning light"));
        assertEquals(View.VISIBLE, line.getVisibility());
        assertEquals("over the water", next.getText().toString());
        until("the second line", 2000, () -> line.getText().toString().equals("over the water"));
        assertEquals("the day comes in", next.getText().toString());

        until("the looked-up cover", 2000, () -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(COVER)));
        assertEquals(COVER, player.coverPath);
        String path = GlobalApp.currentTrack.getDataPath();
        // The cache key is the track's file path, and the stored text holds the fetched lines.
        assertTrue(GlobalApp.preferences.getString(path, "").contains("over the water"));

        // next: Paper Streets, which the web APIs don't know
        player.findViewById(R.id.next_player).performClick();
        View spinner = player.findViewById(R.id.lyrics_progress_player);
        TextView title = player.findViewById(R.id.title_player);
        // Both conditions must hold together, so Morning Light's state cannot satisfy the wait
        // before the next track loads.
        until("the 'no lyrics' state", 4000, () -> title.getText().toString().equals("Paper Streets")
                && spinner.getVisibility() == View.GONE);
        // The lyrics line is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, line.getVisibility());

        // back to Morning Light: its lyrics come from the preferences
        int subtitleRequests = subtitleRequests();
        player.findViewById(R.id.previous_player).performClick();
        until("the cached first line", 4000, () -> line.getText().toString().equals("Morning light"));
        assertEquals(path, GlobalApp.currentTrack.getDataPath());
        until("the track info and cover again", 4000, () -> player.coverPath.equals(COVER));
        assertEquals(subtitleRequests, subtitleRequests());
    }

    @Test
    public void oneLineLyricsShowTheirLineOnceItStartsAndAfterASeekPastIt() {
        HomeActivity home = StartTest.startHome();
        // an LRC file of one line, cached by an earlier play (its last line becomes the end mark)
        String path = GlobalApp.audioList.stream().filter(t -> t.getTitle().equals("Morning Light"))
                .findFirst().get().getDataPath();
        // The cached value is a JSON array of time and text entries, with the time in ms as a
        // string, so the single line starts at 500 ms.
        GlobalApp.preferences.edit().putString(path, "[{\"time\":\"500\",\"text\":\"The End\"}]").commit();
        LookupSteps.tapTrack(home, "Morning Light");
        PlayerActivity player = LookupSteps.openStarted();
        TextView line = player.lyricsView;
        until("the line once it starts", 4000, () -> line.getText().toString().equals("The End"));

        SeekBar bar = player.findViewById(R.id.seekbar_player);
        // Tapping at 80% of the bar seeks well past the line's start, and the line must still be
        // shown after the jump.
        EqualizerTest.tap(bar, 0.8f);
        Host.settle(300);
        assertEquals("The End", line.getText().toString());
    }

    private static int subtitleRequests() {
        // Counts the recorded requests whose text contains the subtitles method name.
        return (int) WebApiServer.requests().stream().filter(r -> r.contains("macro.subtitles.get")).count();
    }
}
