/*
 * One ObjectAnimator turns the disc 360 degrees while its scale rises to 1.1 and back. At each end
 * the listener either hands over to the splash or restarts the same animator, so the spin lasts as
 * long as the splash is still waiting.
 */
package com.calvenor.soundifya.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.calvenor.soundifya.home.SplashFragment;

/**
 * Spins the splash disc one turn per cycle while it pulses in size. At the end of each turn it
 * checks the splash: once the splash is marked finished (library loaded) it starts the splash's
 * intro and stops; while the splash is shown and not finished it spins on.
 */
public class SpinPulseAnimator {

    private static final long TURN_TIME = 1200;

    public void start(ImageView disc, final SplashFragment splash) {
        ObjectAnimator spin = ObjectAnimator.ofPropertyValuesHolder(disc,
                PropertyValuesHolder.ofFloat(View.ROTATION, 0f, 360f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.1f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.1f, 1f));
        spin.setDuration(TURN_TIME);
        // Linear timing keeps the rotation even, about 0.3 degrees per ms, and puts the scale peak
        // at 600 ms.
        spin.setInterpolator(new LinearInterpolator());
        spin.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The check is made only at the end of a turn, so the intro can start up to 1200
                // ms after finished is set. If the splash is neither finished nor added, the spin
                // simply stops.
                if (splash.finished) {
                    splash.startIntro();
                } else if (splash.isAdded()) {
                    animation.start();
                }
            }
        });
        spin.start();
    }
}
