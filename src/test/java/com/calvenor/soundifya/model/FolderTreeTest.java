/*
 * Builds a FileTree from five track paths under /sdcard/Music and checks the collapsed root.
 * Single-child folder chains are skipped, and folders come before songs. Each song node keeps the
 * track index given to addPath, not its sorted place.
 */
package com.calvenor.soundifya.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Folders tab's tree: built from the tracks' paths, folders first, songs keep their index. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FolderTreeTest {

    private static AudioModel song(String title) {
        AudioModel audio = new AudioModel();
        audio.setTitle(title);
        return audio;
    }

    @Test
    public void treeCollapsesSingleFoldersAndSortsFoldersBeforeSongs() {
        FileTree tree = new FileTree(RuntimeEnvironment.getApplication(), new FileNode("", ""));
        tree.addPath("/sdcard/Music/Loose b.mp3", song("zebra"), 0);
        tree.addPath("/sdcard/Music/Rock/x.mp3", song("Xylo"), 1);
        tree.addPath("/sdcard/Music/ambient/y.mp3", song("Yarrow"), 2);
        tree.addPath("/sdcard/Music/Loose a.mp3", song("Apple"), 3);
        tree.addPath("/sdcard/Music/Rock/w.mp3", song("wave"), 4);

        // The chain from root to sdcard to Music has one child at each step, so collapsing starts
        // the view at Music.
        FileNode root = tree.getCollapsedRoot();
        assertEquals("Music", root.getName());
        assertEquals(2, root.countFolders());
        // ambient comes before Rock, which shows folder names are ordered without regard to case,
        // since by character code R comes before a.
        assertEquals("ambient", root.getChildren().get(0).getName());
        assertEquals("Rock", root.getChildren().get(1).getName());
        assertEquals("Apple", root.getChildren().get(2).getAudioModel().getTitle());
        assertEquals(3, root.getChildren().get(2).getTrackIndex());
        assertEquals("zebra", root.getChildren().get(3).getAudioModel().getTitle());

        FileNode rock = root.getChildren().get(1);
        assertFalse(rock.isSong());
        assertEquals("wave", rock.getChildren().get(0).getAudioModel().getTitle());
        assertEquals(4, rock.getChildren().get(0).getTrackIndex());
        assertEquals(1, rock.getChildren().get(1).getTrackIndex());
        // Songs in subfolders count too: two loose, one in ambient and two in Rock.
        assertEquals(5, root.getSongCount());
        assertTrue(rock.getChildren().get(1).isSong());
    }
}
