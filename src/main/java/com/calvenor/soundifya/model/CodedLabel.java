package com.calvenor.soundifya.model;

/**
 * Holds a label and its code - similar (but not identical) to {@link android.util.Pair}.
 */
public class CodedLabel {
    private String label;
    private short code;

    /**
     * Both fields are set only here. The code is limited to the short range -32768 to 32767.
     */
    public CodedLabel(String label, short code) {
        this.label = label;
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public short getCode() {
        return code;
    }
}
