/*
 * Static helpers for the lookup tests, also used by HomeTabsTest, that act on the home screen's
 * Tracks list and wait for the app. tapTrack and swipeTrack first poll through until, with
 * trackRow, until the row showing a title is laid out, and only then touch it. openStarted takes
 * the next intent the app started and builds that activity. until is the polling loop all of them
 * rely on, and it fails the test with the awaited thing's name when time runs out.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Steps that the tests of the online lookups share: what a user does, and waiting for the app. */
final class LookupSteps {

    /**
     * A private constructor leaves the class usable only through its static methods.
     */
    private LookupSteps() {
    }

    /** Taps the row of the Tracks tab that shows this title, once the library is listed. */
    static void tapTrack(HomeActivity home, String title) {
        View[] row = new View[1];
        until("the row of " + title, 10000, () -> (row[0] = trackRow(home, title)) != null);
        // The click goes to the row's foreground view, not to the row itself.
        row[0].findViewById(R.id.foreground_listview).performClick();
    }

    /** Swipes the row of the Tracks tab that shows this title sideways, which opens the tag editor. */
    static void swipeTrack(HomeActivity home, String title) {
        View[] row = new View[1];
        until("the row of " + title, 10000, () -> (row[0] = trackRow(home, title)) != null);
        RecyclerView list = home.findViewById(R.id.songslistview);
        // The touch runs at the row's vertical centre, starting 20 px inside its left edge.
        float y = row[0].getTop() + row[0].getHeight() / 2f;
        float x = row[0].getLeft() + 20;
        long time = SystemClock.uptimeMillis();
        // All events share one down time, so the list sees a single gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // There are four moves, 20 ms apart, each an eighth of the row width further right. Then
        // UP comes at 100 ms. On an 800 px row the moves reach x+100 to x+400, and UP lands at
        // x+400, half the width.
        for (int step = 1; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * step, MotionEvent.ACTION_MOVE,
                    x + step * row[0].getWidth() / 8f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP,
                x + row[0].getWidth() / 2f, y, 0));
    }

    private static View trackRow(HomeActivity home, String title) {
        RecyclerView tracks = home.findViewById(R.id.songslistview);
        // The null check covers the moment before the list exists. Only child views currently laid
        // out are searched, and null tells until to keep polling.
        for (int i = 0; tracks != null && i < tracks.getChildCount(); i++) {
            TextView text = tracks.getChildAt(i).findViewById(R.id.songtitle);
            if (text != null && text.getText().toString().equals(title)) {
                return tracks.getChildAt(i);
            }
        }
        return null;
    }

    /** Creates and shows the activity that the app asks the system to start next, as the phone would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openStarted() {
        Intent[] started = new Intent[1];
        until("a screen to open", 5000,
                () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Intent intent = started[0];
        try {
            // The class is taken from the intent's component; asSubclass throws ClassCastException
            // if it is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start and resume. The unchecked cast to T
            // only fails where the caller uses the result as the wrong type.
            return (T) Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app run until the condition holds, failing after the given time. */
    static void until(String what, long millis, BooleanSupplier condition) {
        // The deadline uses wall-clock time, not the looper's clock, and each round lets the app
        // run 50 ms.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Checked only while the condition is false, so a condition that already holds returns
            // without running the app at all.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Host.settle(50);
        }
    }
}
