/*
 * contains ignores case both ways: mp3 is found as MP3 and FLAC as flac, while a format never
 * added gives false.
 */
package com.calvenor.soundifya.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArrayContainsListTest {

    @Test
    public void containsMatchesWithoutCase() {
        ArrayContainsList formats = new ArrayContainsList();
        formats.add("mp3");
        formats.add("FLAC");
        assertTrue(formats.contains("MP3"));
        assertTrue(formats.contains("flac"));
        assertFalse(formats.contains("wav"));
    }
}
