/*
 * Pairs a text label with an int count, both fixed at construction and read through getters only.
 */
package com.calvenor.soundifya.model;

public class LabelCount {
    private String label;
    private int count;

    public LabelCount(String label, int count) {
        this.label = label;
        this.count = count;
    }

    public String getLabel() {
        return label;
    }
    public int getCount() {
        return count;
    }
}
