/*
 * Runs one endless ObjectAnimator that scales the frame from 1 to 1.08 and back on both axes.
 * start creates it and keeps the frame, and stop, which must come after start, cancels it and
 * resets the scale.
 */
package com.calvenor.soundifya.animation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Zooms a frame gently in and out, over and over, until stop().
 */
public class FrameZoomAnimator {

    private static final long DURATION = 1000;

    private FrameLayout frame;
    private ObjectAnimator zoom;

    public void start(FrameLayout frame) {
        this.frame = frame;
        zoom = ObjectAnimator.ofPropertyValuesHolder(frame,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.08f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.08f));
        zoom.setDuration(DURATION);
        zoom.setRepeatCount(ValueAnimator.INFINITE);
        // REVERSE plays every other repeat backwards, so one full grow-and-shrink takes 2000 ms.
        zoom.setRepeatMode(ValueAnimator.REVERSE);
        zoom.start();
    }

    public void stop() {
        zoom.cancel();
        // cancel leaves the frame at whatever scale it had reached, so it is put back to 1 by
        // hand.
        frame.setScaleX(1f);
        frame.setScaleY(1f);
    }
}
