/*
 * Lays a SeekArc out at 200 by 200 with max 1000, touches it at chosen points and reads the
 * progress the listener reports as coming from the user. The asserts fit an arc of 300 degrees
 * that starts 30 degrees clockwise from the bottom, leaving a 60-degree gap there. By that fit,
 * the left point lies 60 degrees in, a fifth of the sweep, and the top lies 150 degrees in, a
 * half.
 */
package com.calvenor.soundifya.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The equalizer's bass-boost and virtualizer arcs: where a touch lands sets the strength. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SeekArcTest {

    private static int touch(SeekArc arc, float x, float y) {
        // A one-element array lets the anonymous listener write the result; it stays -1 if no user
        // change is reported.
        final int[] reported = {-1};
        arc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                if (fromUser) {
                    reported[0] = progress;
                }
            }
            public void onStartTrackingTouch(SeekArc seekArc) { }
            public void onStopTrackingTouch(SeekArc seekArc) { }
        });
        long now = SystemClock.uptimeMillis();
        arc.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        arc.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        return reported[0];
    }

    @Test
    public void touchAngleMapsToProgressAndTheGapGoesToTheNearerEnd() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SeekArc arc = new SeekArc(activity);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(arc, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(frame);
        arc.layout(0, 0, 200, 200);
        arc.setMax(1000);

        assertEquals(500, touch(arc, 100, 0));     // top: half way round
        assertEquals(200, touch(arc, 0, 100));     // left: a fifth of the way
        // Both points lie about 6 degrees either side of the bottom, inside the gap, and snap to
        // the end on their side.
        assertEquals(0, touch(arc, 90, 199));      // in the gap, nearer the start
        assertEquals(1000, touch(arc, 110, 199));  // in the gap, nearer the end
    }
}
