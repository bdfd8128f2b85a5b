/*
 * Drives a ShimmerTextView's highlight with a repeating animator: each frame maps the animated
 * fraction, 0 to 1, onto 0 to the view's width.
 */
package com.calvenor.soundifya.shimmer;

import android.animation.ValueAnimator;

/**
 * Sweeps a ShimmerTextView's highlight across its text, over and over.
 */
public class ShimmerAnimator {

    private static final long DURATION = 1500;

    public void start(final ShimmerTextView view) {
        view.setShimmering(true);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        // With the default restart mode each pass jumps back to 0. No reference to the animator is
        // kept, so this class cannot stop it.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The width is read on every frame, as the view may not be laid out yet at start.
                view.setGradientX(animation.getAnimatedFraction() * view.getWidth());
            }
        });
        animator.start();
    }
}
