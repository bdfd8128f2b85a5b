/*
 * An immutable row value: the constructor sets all three fields and the getters only read them.
 */
package com.calvenor.soundifya.model;

/**
 * One row of the settings list: its title, its subtitle and the heading of the section it sits
 * under. Fixed at construction; there are no setters.
 */
public class SettingItem {
    private String title;
    private String subtitle;
    private String section;

    /**
     * Values are stored as given, so a null title or subtitle comes back from its getter as null.
     */
    public SettingItem(String title, String subtitle, String section) {
        this.title = title;
        this.subtitle = subtitle;
        this.section = section;
    }

    public String getTitle() {
        return title;
    }
    public String getSubtitle() {
        return subtitle;
    }
}
