/*
 * Tests the tag editor from opening to saving. Edits have to reach the audio file through
 * jaudiotagger, the media store and the home screen's lists, a new local cover has to replace the
 * old one everywhere, and a file on an SD card has to be written through a folder the user grants.
 * openEditor starts AudioTagActivity with the same extras the home lists send and waits until the
 * file's tags show. Saved covers are counted in Pictures/.AlbumArts, and a red square lets
 * assertRed tell the new cover from the old. Each test copies the sample library to external
 * storage or the card first, because the editor works on files the media store indexes.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.calvenor.soundifya.activity.AudioTagActivity;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.host.Host;
import com.calvenor.soundifya.host.SdCard;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Job 15: the tag editor. */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTest {

    /** Opens the tag editor on the track as the home lists do: its index and the list as the queue. */
    static AudioTagActivity openEditor(String title) {
        // The queue extra lists every library index in order, so the editor sees the whole library
        // as the queue, as a tap in the tracks list would produce.
        ArrayList<Integer> list = new ArrayList<>();
        // position keeps the last track whose title matches; if none matches it stays -1.
        int position = -1;
        for (int i = 0; i < GlobalApp.audioList.size(); i++) {
            list.add(i);
            if (GlobalApp.audioList.get(i).getTitle().equals(title)) {
                position = i;
            }
        }
        Intent intent = new Intent(GlobalApp.homeActivity, AudioTagActivity.class)
                .putExtra("ProvPlaylist", list).putExtra("position", position);
        AudioTagActivity editor = Robolectric.buildActivity(AudioTagActivity.class, intent).setup().get();
        // An empty genre field means the tags have not been read yet, so this wait assumes the
        // track has a genre.
        KeepAndRestoreTest.waitFor(() -> !text(editor, R.id.genretxt).isEmpty());   // the file's tags are read
        return editor;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static File[] savedCovers() {
        File[] covers = new File(Environment.getExternalStorageDirectory(), "Pictures/.AlbumArts").listFiles();
        // listFiles returns null when the folder does not exist yet, which here means no cover has
        // been saved, so an empty array stands in.
        return covers == null ? new File[0] : covers;
    }

    @Test
    public void editsAndANewCoverReachTheFileAndTheMediaStore() throws Exception {
        // The second argument puts the copy under the external Music folder, where the media store
        // queries below find it.
        Host.installLibrary(Host.sampleLibrary(), Environment.getExternalStorageDirectory().toPath().resolve("Music"));
        KeepAndRestoreTest.start();
        AudioTagActivity editor = openEditor("Morning Light");
        assertEquals("Morning Light", text(editor, R.id.tracknametxt));
        assertEquals("First Light", text(editor, R.id.albumnametxt));
        assertEquals("Alder Quinn", text(editor, R.id.artistnametxt));
        assertEquals("Ambient", text(editor, R.id.genretxt));
        // The file's own artwork has to be saved once when the editor opens, before any new cover
        // is chosen.
        KeepAndRestoreTest.waitFor(() -> savedCovers().length == 1);               // the file's own cover

        // a new cover from a local image: a red square
        File image = new File(Environment.getExternalStorageDirectory(), "Pictures/red.png");
        // A 300x300 square of pure red gives assertRed a colour that the file's own cover cannot
        // be confused with.
        Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        editor.findViewById(R.id.fetchcoverim).performClick();
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 3 of the cover sources dialog is the local image choice, which has to ask for
        // content through ACTION_GET_CONTENT.
        sources.getListView().performItemClick(null, 3, 3);                        // Choose a Local image
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The result hands back a file URI for the saved PNG, as a file picker would.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // A second saved cover shows that the chosen image was stored next to the first.
        KeepAndRestoreTest.waitFor(() -> savedCovers().length == 2);

        ((TextView) editor.findViewById(R.id.tracknametxt)).setText("Morning Glow");
        ((TextView) editor.findViewById(R.id.yeartxt)).setText("2018");
        editor.findViewById(R.id.saveim).performClick();
        // The editor finishes only once the save is done, so finishing marks the end of the write.
        KeepAndRestoreTest.waitFor(editor::isFinishing);
        // The in-memory library has to carry the new title before the media store and file are
        // checked.
        assertTrue(GlobalApp.audioList.stream().anyMatch(track -> track.getTitle().equals("Morning Glow")));

        try (Cursor row = editor.getContentResolver().query(Uri.parse("content://media/external/audio/media"),
                new String[]{"_data", "year", "album_id"}, "title = ?", new String[]{"Morning Glow"}, null)) {
            assertTrue(row.moveToFirst());
            // The year reaches the media store's year column as the number 2018.
            assertEquals(2018, row.getInt(1));
            Tag tag = AudioFileIO.read(new File(row.getString(0))).getTag();
            assertEquals("Morning Glow", tag.getFirst(FieldKey.TITLE));
            assertEquals("2018", tag.getFirst(FieldKey.YEAR));
            // The genre was not edited, so it has to survive the save unchanged.
            assertEquals("Ambient", tag.getFirst(FieldKey.GENRE));
            byte[] cover = tag.getFirstArtwork().getBinaryData();
            assertRed(BitmapFactory.decodeByteArray(cover, 0, cover.length));
            // the album's art in the media store is the new cover too
            try (Cursor art = editor.getContentResolver().query(Uri.parse("content://media/external/audio/albumart"),
                    new String[]{"_data"}, "album_id = ?", new String[]{row.getString(2)}, null)) {
                assertTrue(art.moveToFirst());
                assertRed(BitmapFactory.decodeFile(art.getString(0)));
            }
        }
    }

    @Test
    public void aTextOnlySaveShowsInTheTracksListAndTheDrawerHeader() throws Exception {
        Host.installLibrary(Host.sampleLibrary(), Environment.getExternalStorageDirectory().toPath().resolve("Music"));
        ActivityController<HomeActivity> home = KeepAndRestoreTest.start();
        assertEquals("Copper Wire", MiniPlayerTest.headerTitle(home.get()));        // the track the start loaded
        // Home is paused and stopped while the editor runs, so its lists have to refresh when it
        // returns.
        home.pause().stop();
        AudioTagActivity editor = openEditor("Copper Wire");
        ((TextView) editor.findViewById(R.id.tracknametxt)).setText("Copper Wire II");
        ((TextView) editor.findViewById(R.id.artistnametxt)).setText("Wren Harlow");
        editor.findViewById(R.id.saveim).performClick();
        KeepAndRestoreTest.waitFor(editor::isFinishing);
        // Restarting and resuming the home screen is when the edited title and artist must appear.
        home.restart().resume();
        Host.settle(300);

        assertEquals("Copper Wire II", UserSteps.rowText(UserSteps.openTab(home.get(), "Tracks"), 0, R.id.songtitle));
        assertEquals("Copper Wire II", MiniPlayerTest.headerTitle(home.get()));
        // The drawer header shows the current track's artist, which has to follow the edit.
        assertEquals("Wren Harlow", ((TextView) home.get().navigationView.getHeaderView(0)
                .findViewById(R.id.artist_nav_header)).getText().toString());
    }

    /** A save keeps the fields the form does not show (lyrics, a comment) and adds no year that the file lacks. */
    @Test
    public void aSaveKeepsLyricsAndCommentsAndAddsNoYear() throws Exception {
        File library = Host.installLibrary(Host.sampleLibrary());
        AudioFile tide = AudioFileIO.read(new File(library, "Alder Quinn/First Light/02 Evening Tide.mp3"));
        // The year is removed and lyrics and a comment are added in the source library before it
        // is installed, so the file starts with fields the form does not show.
        tide.getTag().deleteField(FieldKey.YEAR);
        tide.getTag().setField(FieldKey.LYRICS, "Low water");
        tide.getTag().setField(FieldKey.COMMENT, "Live take");
        tide.commit();
        // This second install copies the already edited library to external Music.
        Host.installLibrary(library, Environment.getExternalStorageDirectory().toPath().resolve("Music"));
        KeepAndRestoreTest.start();
        AudioTagActivity editor = openEditor("Evening Tide");
        assertEquals("", text(editor, R.id.yeartxt));
        ((TextView) editor.findViewById(R.id.tracknametxt)).setText("Evening Tides");
        editor.findViewById(R.id.saveim).performClick();
        KeepAndRestoreTest.waitFor(editor::isFinishing);

        try (Cursor row = editor.getContentResolver().query(Uri.parse("content://media/external/audio/media"),
                new String[]{"_data", "year"}, "title = ?", new String[]{"Evening Tides"}, null)) {
            assertTrue(row.moveToFirst());
            // The media store reports 0 for the year, and the file gets an empty year, so no year
            // is added.
            assertEquals(0, row.getInt(1));
            Tag tag = AudioFileIO.read(new File(row.getString(0))).getTag();
            assertEquals("Evening Tides", tag.getFirst(FieldKey.TITLE));
            assertEquals("", tag.getFirst(FieldKey.YEAR));
            assertEquals("Low water", tag.getFirst(FieldKey.LYRICS));
            assertEquals("Live take", tag.getFirst(FieldKey.COMMENT));
        }
    }

    static void assertRed(Bitmap bitmap) {
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // The middle pixel has to be nearly pure red; on failure its hex value is the message, and
        // the tolerances allow for compression.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
    }

    /** Waits for the next dialog with this title (its own title view) and returns it. */
    static AlertDialog dialogTitled(String title) {
        KeepAndRestoreTest.waitFor(() -> {
            android.app.Dialog latest = ShadowDialog.getLatestDialog();
            // The title is read from the dialog's own sleep_title view; a dialog without it, or no
            // dialog at all, does not match and the wait continues.
            TextView view = latest == null ? null : latest.findViewById(R.id.sleep_title);
            return latest != null && latest.isShowing() && view != null && view.getText().toString().equals(title);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aFileOnTheSdCardIsWrittenThroughTheFolderTheUserGrants() throws Exception {
        // The card is inserted before the library is placed on it, so the track lies outside
        // primary storage and needs a granted folder.
        File card = SdCard.insert();
        Host.installLibrary(Host.sampleLibrary(), card.toPath().resolve("Music"));
        KeepAndRestoreTest.start();
        AudioTagActivity editor = openEditor("Paper Streets");
        ((TextView) editor.findViewById(R.id.tracknametxt)).setText("Paper Roads");
        editor.findViewById(R.id.saveim).performClick();

        // The save stops at a permission dialog, and accepting it has to request a document tree.
        EqualizerTest.press(dialogTitled("Permission Required").getButton(AlertDialog.BUTTON_POSITIVE));
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Granting the card's root tree lets the editor write through it; the same URI is later
        // found stored under TreeUri.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(SdCard.rootTree()));
        dialogTitled("Permission Granted").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Back is pressed while the copy runs; afterwards the progress layout must not be visible,
        // and the editor must still finish.
        editor.onBackPressed();                                                      // back while the copy runs
        assertNotEquals(View.VISIBLE, editor.findViewById(R.id.progressbarlayout_tag).getVisibility());
        KeepAndRestoreTest.waitFor(editor::isFinishing);

        File file = new File(card, "Music/Alder Quinn/City Sketches/01 Paper Streets.mp3");
        // The new title has to be read back from the file on the card itself.
        assertEquals("Paper Roads", AudioFileIO.read(file).getTag().getFirst(FieldKey.TITLE));
        assertEquals(SdCard.rootTree().toString(), GlobalApp.preferences.getString("TreeUri", ""));
    }
}
