/*
 * Builds one AnimatorSet per start that plays shake, flip-out and flip-in in order after a
 * one-second delay, and restarts it from its own end listener while running is true. The counter
 * number lives in the object, so a later start goes on from the last shown value. stop must follow
 * start, since it uses the frame, text and set that start stores.
 */
package com.calvenor.soundifya.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The tutorial's "shake to change track" demo: the frame shakes, then the track number in the
 * text flips to the next one; this repeats after a pause until stop().
 */
public class NumberFlipAnimator {

    private static final long PAUSE = 1000;
    private static final long SHAKE_TIME = 600;
    private static final long FLIP_TIME = 150;

    private FrameLayout frame;
    private TextView text;
    private AnimatorSet cycle;
    private boolean running;
    private int number = 1;

    public void start(FrameLayout frame, final TextView text) {
        this.frame = frame;
        this.text = text;
        running = true;
        text.setText(String.valueOf(number));

        // 8 dp in pixels, e.g. 16 px at density 2; the shake swings that far each way twice before
        // it returns to 0.
        float shift = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                frame.getResources().getDisplayMetrics());
        ObjectAnimator shake = ObjectAnimator.ofFloat(frame, View.TRANSLATION_X,
                0, -shift, shift, -shift, shift, 0);
        shake.setDuration(SHAKE_TIME);

        ObjectAnimator flipOut = ObjectAnimator.ofFloat(text, View.ROTATION_X, 0, 90);
        flipOut.setDuration(FLIP_TIME);
        // The number changes only once the text is turned edge-on at 90 degrees, so the switch is
        // not seen; flipIn then turns the new number in from the other side.
        flipOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                number++;
                text.setText(String.valueOf(number));
            }
        });
        ObjectAnimator flipIn = ObjectAnimator.ofFloat(text, View.ROTATION_X, -90, 0);
        flipIn.setDuration(FLIP_TIME);

        cycle = new AnimatorSet();
        cycle.playSequentially(shake, flipOut, flipIn);
        // The start delay applies on every restart, so one cycle takes 1000 + 600 + 150 + 150 =
        // 1900 ms.
        cycle.setStartDelay(PAUSE);
        cycle.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (running) {
                    cycle.start();
                }
            }
        });
        cycle.start();
    }

    public void stop() {
        // Cleared before cancel because cancel also calls the end listener, which would otherwise
        // start the set again.
        running = false;
        cycle.cancel();
        frame.setTranslationX(0);
        text.setRotationX(0);
    }
}
