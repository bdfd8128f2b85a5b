/*
 * A TextView that declines every touch, so its parent handles taps and drags made over the text.
 */
package com.calvenor.soundifya.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Marquee TextView of the track changer that never takes a touch itself, so taps and swipes on
 * the text reach the row's click listener and the pager behind it.
 */
public class InvisibleTouchTextView extends TextView {

    public InvisibleTouchTextView(Context context) {
        super(context);
    }

    public InvisibleTouchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InvisibleTouchTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false even for ACTION_DOWN means this view never becomes the touch target; the
        // gesture goes back up to its parent.
        return false;
    }
}
