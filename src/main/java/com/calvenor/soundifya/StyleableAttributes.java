package com.calvenor.soundifya;

/**
 * Attribute arrays for obtainStyledAttributes. Each array must be sorted by ascending attr id,
 * and its order is the index order its readers use; the attr names are chosen so that their
 * alphabetical order (the order aapt gives their ids) is that same order.
 */
public final class StyleableAttributes {

    public static final class PlayPauseStyleable {
        /**
         * 0 bar width, 1 bar distance, 2 bar height, 3-5 the same three for devices without a
         * navigation bar, 6 colour. Read by PlayPauseDrawable.
         */
        public static final int[] PlayPauseViewAttrs = {
                R.attr.pp1BarWidth,
                R.attr.pp2BarDistance,
                R.attr.pp3BarHeight,
                R.attr.pp4BarWidthNoNav,
                R.attr.pp5BarDistanceNoNav,
                R.attr.pp6BarHeightNoNav,
                R.attr.pp7Color
        };
    }
}
