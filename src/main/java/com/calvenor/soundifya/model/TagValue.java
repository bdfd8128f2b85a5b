/*
 * Holds a named tag value together with a selected flag, with plain getters and setters and no
 * other logic; every field starts at its Java default.
 */
package com.calvenor.soundifya.model;

public class TagValue {
    private String name;
    private String value;
    private boolean selected;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
