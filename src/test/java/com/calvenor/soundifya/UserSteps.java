/*
 * Helpers that act as a user on a Robolectric screen, advancing the app's time through
 * Host.settle. Robolectric draws nothing by itself, so drawFrames paints the decor view every 16
 * ms to let animated views reach their end; pickInDrawer, openTab and swipeToNext all finish with
 * 600 ms of it. The list helpers lay a RecyclerView out at a fixed 1080 by 1920 so that it binds
 * rows. shownPage finds the page a pager has scrolled to.
 */
package com.calvenor.soundifya;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the phone, as the tests of jobs 2, 4, 6, 8 and 9 do it. */
final class UserSteps {

    /** Picks the item at the given place in the list of the dialog shown last. */
    static void pickInDialog(int item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) dialog).getListView();
        // The row view is built fresh from the adapter, and position and id are both passed as
        // item, as a tap on that row would pass them; a dialog that is not an AlertDialog fails
        // the cast.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        Host.settle(100);
    }

    /**
     * Opens the nav drawer and picks the item with the given id; the drawer slides shut (drawn
     * frame by frame) and the app handles the pick.
     */
    static void pickInDrawer(HomeActivity home, int itemId) {
        // Opened without animation so the menu can be used after one short settle;
        // performIdentifierAction then runs the item's handler as a tap would.
        home.drawerLayout.openDrawer(GravityCompat.START, false);
        Host.settle(100);
        home.navigationView.getMenu().performIdentifierAction(itemId, 0);
        drawFrames(home, 600);
    }

    /**
     * Lets the given time pass while the screen draws a frame every 16 ms, as a phone's screen
     * does: Robolectric draws none, and sliding views (drawer, pagers) move only when drawn.
     */
    static void drawFrames(Activity activity, long millis) {
        View screen = activity.getWindow().getDecorView();
        // For 600 ms this runs 38 times (time 0 to 592), so about 608 ms pass; each frame is
        // recorded into a Picture at the decor view's size and then dropped, because only the
        // drawing matters.
        for (long time = 0; time < millis; time += 16) {
            Picture frame = new Picture();
            screen.draw(frame.beginRecording(screen.getWidth(), screen.getHeight()));
            frame.endRecording();
            Host.settle(16);
        }
    }

    /** Taps the home tab with the given label and returns the list it shows. */
    static RecyclerView openTab(HomeActivity home, String label) {
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        int index = 0;
        // This loop has no bound: if no tab has the label, getTabAt gives null past the last tab
        // and the loop throws NullPointerException.
        while (!tabs.getTabAt(index).getText().toString().equals(label)) {
            index++;
        }
        tabs.getTabAt(index).select();
        drawFrames(home, 600);
        return findList(shownPage(home.trackChangerFragment.mediaPager));
    }

    /**
     * Searches depth-first, parent before children, and returns the first RecyclerView it meets,
     * or null when the subtree has none.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the view with the given id in the row at the given position. */
    static String rowText(RecyclerView list, int position, int textId) {
        return ((TextView) row(list, position).findViewById(textId)).getText().toString();
    }

    /** Taps the row at the given position (its clickable foreground). */
    static void tapRow(RecyclerView list, int position) {
        View row = row(list, position);
        View foreground = row.findViewById(R.id.foreground_listview);
        (foreground != null ? foreground : row).performClick();
    }

    /** The page the pager shows (the one its scroll has reached). */
    static View shownPage(ViewPager pager) {
        // Waits at most 2 s for a laid-out pager, but goes on even if that never happens. The
        // shown page is then the child whose left edge equals the scroll offset, so scrollX 2160
        // picks the child at left 2160; a pager caught between pages throws.
        waitFor(() -> pager.getWidth() > 0 && !pager.isLayoutRequested(), 2000);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    /** A finger swipes the pager from right to left (to the next page) and lifts. */
    static void swipeToNext(Activity activity, ViewPager pager) {
        // The finger goes down at 90% of the width, moves left by 10% eight times, 10 ms apart,
        // and lifts at 10%; on a 1000 px pager that is 900 to 100 in 90 ms.
        long down = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float x = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 8; step++) {
            x -= pager.getWidth() * 0.1f;
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, x, y, 0));
        drawFrames(activity, 600);
    }

    /** What the view shows, as pixels. */
    static Bitmap looks(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The row at the given adapter position, laid out as on the screen. */
    static View row(RecyclerView list, int position) {
        // Rows bind only during layout, so a position that is not bound is scrolled to and laid
        // out again; a position past the adapter's end leaves a null holder and throws.
        lay(list);
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            lay(list);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void lay(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The phone opens the activity that the app asked for last, and lets it settle. */
    static Activity openStartedActivity(long settleMillis) throws ClassNotFoundException {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call opens the
        // next one; with nothing queued the intent is null and this throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        Host.settle(settleMillis);
        return activity;
    }

    /** Lets the app run until the given state is reached, for at most the given time. */
    static boolean waitFor(BooleanSupplier state, long maxMillis) {
        // This uses the wall clock, not the app's, and each pass settles 20 ms; the final check is
        // returned so callers can tell a timeout from success.
        long end = System.currentTimeMillis() + maxMillis;
        while (!state.getAsBoolean() && System.currentTimeMillis() < end) {
            Host.settle(20);
        }
        return state.getAsBoolean();
    }

    /** The phone ends the activity for good (the user closed the app). */
    static void close(Activity activity) {
        // finish() comes first so isFinishing() is true during onPause, onStop and onDestroy,
        // which then run in the system's order.
        activity.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
    }

    private UserSteps() {
    }
}
