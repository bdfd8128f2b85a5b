/*
 * Steps through drawableIds on the main thread's message queue. start shows the first image and
 * posts step, and step cross-fades from the current image to the next, advances current and posts
 * itself again, so the chain runs until stop removes it. current is shared state that only start
 * and step change.
 */
package com.calvenor.soundifya.animation;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.RelativeLayout;

/**
 * Cross-fades a layout's background through the given drawables, in their order and round again,
 * until stop().
 */
public class BackgroundCycler {

    private static final long SHOW_TIME = 3000;
    private static final int FADE_TIME = 1500;

    private final RelativeLayout layout;
    private final int[] drawableIds;
    private int current;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Wraps with modulo, e.g. with three ids a current of 2 gives next 0.
            int next = (current + 1) % drawableIds.length;
            Resources resources = layout.getResources();
            TransitionDrawable fade = new TransitionDrawable(new Drawable[]{
                    resources.getDrawable(drawableIds[current]),
                    resources.getDrawable(drawableIds[next])});
            // Without cross-fade the outgoing layer stays fully drawn under the incoming one
            // instead of fading out.
            fade.setCrossFadeEnabled(true);
            layout.setBackground(fade);
            fade.startTransition(FADE_TIME);
            current = next;
            // A step comes every 3000 ms and the first 1500 ms of it are the fade, so each image
            // then rests fully shown for 1500 ms.
            layout.postDelayed(this, SHOW_TIME);
        }
    };

    public BackgroundCycler(RelativeLayout layout, int[] drawableIds) {
        this.layout = layout;
        this.drawableIds = drawableIds;
    }

    /**
     * drawableIds must not be empty, since index 0 is read. Each call posts a new step, so calling
     * start again without stop leaves two chains running.
     */
    public void start() {
        current = 0;
        layout.setBackgroundResource(drawableIds[0]);
        layout.postDelayed(step, SHOW_TIME);
    }

    public void stop() {
        layout.removeCallbacks(step);
    }
}
