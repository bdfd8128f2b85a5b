/*
 * Draws a PlayPauseDrawable and keeps it in step with requested states. showingPaused records the
 * latest request, and the toggle runnable starts one flip animation of the drawable. show starts a
 * toggle at once or after a delay, or cancels a pending one when the request reverses. Because the
 * drawable is only ever flipped, each toggle run must match exactly one change of showingPaused.
 */
package com.calvenor.soundifya.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.calvenor.soundifya.utils.PlayPauseDrawable;

/**
 * Clickable view drawing a PlayPauseDrawable: pause bars while playing, a play triangle while
 * paused. showPlaying and showPaused morph it to that state after the given delay.
 */
public class PlayPauseView extends View {

    private final PlayPauseDrawable drawable;
    private Animator animator;
    /**
     * The state the last request asked for; the drawable reaches it once no toggle is pending.
     */
    private boolean showingPaused;
    private boolean togglePending;

    private final Runnable toggle = new Runnable() {
        @Override
        public void run() {
            togglePending = false;
            // A running flip is ended first so it reaches its end state before the next flip
            // starts from there.
            if (animator != null && animator.isRunning()) {
                animator.end();
            }
            animator = drawable.createToggleAnimator();
            animator.start();
        }
    };

    public PlayPauseView(Context context) {
        this(context, null);
    }

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain View skips onDraw by default; this turns drawing back on.
        setWillNotDraw(false);
        setClickable(true);
        drawable = new PlayPauseDrawable(context, attrs);
        // The callback, together with verifyDrawable, lets the drawable's own invalidations redraw
        // this view during its animation.
        drawable.setCallback(this);
    }

    public void showPlaying(long delayMs) {
        show(false, delayMs);
    }

    public void showPaused(long delayMs) {
        show(true, delayMs);
    }

    private void show(boolean paused, long delayMs) {
        // A repeated request for the current state does nothing, so no extra flip is queued.
        if (showingPaused == paused) {
            return;
        }
        showingPaused = paused;
        // Example: showing play, showPaused(300) queues a toggle; a showPlaying call within 300 ms
        // cancels it, and the icon never moves.
        if (togglePending) {
            // The delayed toggle was heading for the state being left again: drop it.
            removeCallbacks(toggle);
            togglePending = false;
        } else if (delayMs > 0) {
            togglePending = true;
            postDelayed(toggle, delayMs);
        } else {
            toggle.run();
        }
    }

    /**
     * A tap flips the icon at once; the click listeners of the home screen and the tag editor only
     * pause or start the player.
     */
    @Override
    public boolean performClick() {
        // The flip runs before the click listeners are called.
        show(!showingPaused, 0);
        return super.performClick();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The drawable fills the whole view, padding included.
        drawable.setBounds(0, 0, w, h);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawable.draw(canvas);
    }
}
