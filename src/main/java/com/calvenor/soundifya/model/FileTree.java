/*
 * Wraps a root FileNode, turning full paths into segment lists for it and exposing a view that
 * skips leading folders that have only one sub-folder.
 */
package com.calvenor.soundifya.model;

import android.content.Context;

import com.calvenor.soundifya.utils.SortedArrayList;

import java.util.ArrayList;
import java.util.Collections;

public class FileTree {
    private FileNode root;
    private FileNode collapsedRoot;

    public FileTree(Context context, FileNode root) {
        // With a null context neither field is set and root stays null.
        if (context != null) {
            this.root = root;
            this.collapsedRoot = null;
        }
    }

    public void addPath(String path, AudioModel audio, int trackIndex) {
        if (path != null) {
            ArrayList segments = new ArrayList();
            Collections.addAll(segments, path.split("/"));
            this.root.addPath(this.root.getPath(), segments, audio, trackIndex);
        }
    }

    /**
     * Computed once and cached: a root whose only child is folder "storage", whose only child is
     * folder "music", collapses to "music"; paths added afterwards do not move it.
     */
    public FileNode getCollapsedRoot() {
        FileNode result;
        if (this.collapsedRoot != null) {
            result = this.collapsedRoot;
        } else {

            // descend through chains of single sub-folders
            FileNode node = this.root;
            while (node.getChildren().size() == 1 && !node.getChildren().get(0).isSong()) {
                node = node.getChildren().get(0);
            }
             result = node;

            this.collapsedRoot = result;
        }

        return result;
    }

    public SortedArrayList getRootChildren() {
        this.getCollapsedRoot();
        return this.collapsedRoot.getChildren();
    }
}
