/*
 * Builds a tree of folders and song leaves from slash-separated paths. FileTree splits each path
 * and passes the segments to addPath on the root, which walks down one segment per level. It
 * reuses folders it finds through indexOf, and so through equals on path and name, and keeps every
 * child list in compareTo order. A node counts as a song exactly when it holds an AudioModel.
 * getSongCount sums the leaves below a node and caches that sum on every node it visits, so it
 * belongs after the tree is complete.
 */
package com.calvenor.soundifya.model;

import android.support.annotation.NonNull;

import com.calvenor.soundifya.utils.SortedArrayList;

import java.util.List;
import java.util.Locale;

public class FileNode implements Comparable {
    private int trackIndex;
    private FileNode parent;
    private SortedArrayList children;
    private String name;
    private String path;

    /**
     * -1 marks the count as not yet computed; addPath never resets it, so a count read before
     * later paths are added keeps its old value.
     */
    private int cachedSongCount = -1;

    private AudioModel audioModel = null;

    public FileNode(FileNode parent, String name, String path, int trackIndex) {
        this.parent = parent;
        this.children = new SortedArrayList();
        this.name = name;
        this.path = path;
        this.trackIndex = trackIndex;
    }

    public FileNode(String name, String path) {
        this(null, name, path, 0);
    }

    /**
     * Consumes the first non-empty segment and recurses on the rest. Empty segments are skipped,
     * so "/music/a.mp3" split on "/" still starts at "music". The last segment always becomes a
     * new song leaf; intermediate segments reuse an existing folder. The same trackIndex is passed to
     * every level.
     */
    public void addPath(String parentPath, List<String> segments, AudioModel audio, int trackIndex) {
        if (segments != null && !segments.isEmpty()) {
            do {
                if (segments.get(0) != null && !segments.get(0).equals("")) {
                    // The child's path extends the given parent path: with parentPath "root" and
                    // segment "music" it is "root/music", and the next level receives that as its
                    // parentPath.
                    FileNode child = new FileNode(this, segments.get(0), parentPath + "/" + segments.get(0), trackIndex);
                    if (segments.size() == 1) {
                        child.audioModel = audio;
                        this.children.addSorted(child);
                    } else {
                        // indexOf matches a folder with the same path and name, so for "a/x.mp3"
                        // then "a/y.mp3" the second call descends into the existing "a" instead of
                        // adding another one.
                        int index = this.children.indexOf(child);
                        if (index == -1) {
                            this.children.addSorted(child);
                            child.addPath(child.path, segments.subList(1, segments.size()), audio, trackIndex);
                        } else {
                            FileNode existing = this.children.get(index);
                            existing.addPath(child.path, segments.subList(1, segments.size()), audio, trackIndex);
                        }
                    }

                    return;
                }

                // skip empty path segments
                segments = segments.subList(1, segments.size());
            } while(!segments.isEmpty());
        }
    }

    /**
     * Equality matches only path and name, ignoring audio model and children; the cast makes an
     * argument of any other type throw ClassCastException.
     */
    public boolean equals(Object other) {
        FileNode otherNode = (FileNode)other;
        return this.path.equals(otherNode.path) && this.name.equals(otherNode.name);
    }

    public int countFolders() {
        int count = 0;

        for(int index = 0; index < this.children.size(); ++index) {
            if (!this.children.get(index).isSong()) {
                ++count;
            }
        }

        return count;
    }

    public SortedArrayList getChildren() {
        return this.children;
    }

    public String getName() {
        return this.name;
    }

    public FileNode getParent() {
        return this.parent;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * A leaf counts 1; a folder sums its children recursively, which also fills each child's cache
     * along the way.
     */
    public int getSongCount() {
        int total=0;
        int result;
        if (this.cachedSongCount != -1) {
             result = this.cachedSongCount;
        } else {
            if (this.isSong()) {
                this.cachedSongCount = 1;
                 result = 1;
            } else {
                for(FileNode f:children){
                   total=total+f.getSongCount();
                }
                this.cachedSongCount = total;
                result= this.cachedSongCount;
            }
        }
        return result;
    }

    public AudioModel getAudioModel() {
        return this.audioModel;
    }

    public int getTrackIndex() {
        return this.trackIndex;
    }

    public boolean isSong() {
        return this.audioModel != null;
    }

    public String toString() {
        return this.name;
    }

    /**
     * Folders sort before songs, and nodes of the same kind compare by lowercased label (title for
     * songs, name for folders) in the default locale. When labels match ignoring case, only the
     * first characters decide: "Abc" against "abc" gives 1 because 'A' is below 'a', while the
     * reverse pair keeps -1, so the lowercase label sorts first. An empty label on either side, or
     * any exception such as a null title, yields 0.
     */
    public int compareTo(@NonNull Object other) {
        // -1 stays the answer when a folder is compared with a song.
        int result = -1;

        try {
            FileNode otherNode = (FileNode)other;
            String label = "";
            if (this.isSong()) {
                label = this.audioModel.getTitle();
            } else {
                label = this.name;
            }

            String otherLabel = "";
            if (otherNode.isSong()) {
                otherLabel = otherNode.getAudioModel().getTitle();
            } else {
                otherLabel = otherNode.getName();
            }

            // nodes of the same kind are ordered by label; songs come after folders
            if (!this.isSong() && !otherNode.isSong() || this.isSong() && otherNode.isSong()) {
                if (label.length() != 0 && otherLabel.length() != 0) {
                    if (label.equalsIgnoreCase(otherLabel)) {
                        if (label.charAt(0) <= otherLabel.charAt(0)) {
                            result = label.charAt(0) < otherLabel.charAt(0) ? 1 : 0;
                        }
                    } else {
                        result = label.toLowerCase(Locale.getDefault()).compareTo(otherLabel.toLowerCase(Locale.getDefault()));
                    }
                } else {
                    result = 0;
                }
            } else if (this.isSong() && !otherNode.isSong()) {
                result = 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = 0;
        }

        return result;
    }
}
