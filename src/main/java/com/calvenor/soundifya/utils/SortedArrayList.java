/*
 * Keeps FileNode entries ordered by inserting each one at its binary-search position, so no sort
 * pass is needed.
 */
package com.calvenor.soundifya.utils;

import com.calvenor.soundifya.model.FileNode;

import java.util.ArrayList;

/**
 * List of folder-tree nodes kept in FileNode.compareTo order by addSorted.
 */
public class SortedArrayList extends ArrayList<FileNode> {

    /**
     * Inserts after every node that does not sort after the new one, so equal nodes keep their
     * insertion order.
     */
    public void addSorted(FileNode node) {
        int low = 0;
        int high = size();
        while (low < high) {
            // The unsigned shift halves the sum without overflow. Adding a node that compares as 2
            // to [1,2,2,3]: mid 2 is equal, so low becomes 3; mid 3 sorts after it, so high
            // becomes 3; the node is inserted at 3.
            int mid = (low + high) >>> 1;
            if (node.compareTo(get(mid)) < 0) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        // Plain add or addAll from ArrayList bypass this ordering.
        add(low, node);
    }
}
