package com.calvenor.soundifya.model;

public class ShortRange {
    private short start;
    private short end;

    /**
     * Values are kept as given; nothing orders start before end.
     */
    public ShortRange(short start, short end) {
        this.end = end;
        this.start = start;
    }

    public short getStart() {
        return start;
    }

    public short getEnd() {
        return end;
    }
}
