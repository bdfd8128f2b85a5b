/*
 * Sets the image to 60% size and fully transparent, then runs one property animation to full size
 * and opacity.
 */
package com.calvenor.soundifya.animation;

import android.view.animation.OvershootInterpolator;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Zooms and fades an image in once, overshooting a little before it settles at full size.
 */
public class ImageZoomAnimator {

    private static final long DURATION = 1000;

    public void start(SimpleDraweeView image) {
        image.setScaleX(0.6f);
        image.setScaleY(0.6f);
        image.setAlpha(0f);
        // animate() starts on its own without a start call; the overshoot interpolator carries the
        // scale past 1 before it settles.
        image.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(DURATION)
                .setInterpolator(new OvershootInterpolator());
    }
}
