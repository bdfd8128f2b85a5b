package com.calvenor.soundifya.model;

public class ShortRange {
    private short band;
    private short level;

    /**
     * Values are kept as given: the equalizer band index and its level.
     */
    public ShortRange(short band, short level) {
        this.level = level;
        this.band = band;
    }

    public short getBand() {
        return band;
    }

    public short getLevel() {
        return level;
    }
}
