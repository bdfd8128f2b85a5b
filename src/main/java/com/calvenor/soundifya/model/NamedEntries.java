/*
 * Pairs a name with a list of ShortRange entries. The list is stored and returned as given, so
 * callers share one list.
 */
package com.calvenor.soundifya.model;

import java.util.ArrayList;

public class NamedEntries {
    private String name;
    private ArrayList<ShortRange> entries;

    public NamedEntries(String name, ArrayList<ShortRange> entries) {
        this.name = name;
        this.entries = entries;
    }

    public ArrayList<ShortRange> getEntries() {
        return entries;
    }

    public String getName() {
        return name;
    }
}
