/*
 * Lets a row's foreground view be swiped sideways. onInterceptTouchEvent records the row at each
 * ACTION_DOWN and claims the gesture once it becomes a mostly horizontal drag. RecyclerView then
 * sends the rest of the gesture to onTouchEvent, which moves the foreground and settles it on
 * release. The foreground field marks a gesture in progress: it is reset on down, up and cancel,
 * so onTouchEvent ignores events when no row is held. The listener decides which rows may swipe
 * and what a finished swipe does.
 */
package com.calvenor.soundifya.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a row's foreground view be swiped sideways over its background view. A swipe past a third
 * of the row's width slides the foreground out, reports the row to SwipeListener.onSwipe and
 * brings the foreground back; a shorter one springs back. The background view is made visible
 * when a swipe starts and stays so; at rest the foreground covers it. Rows for which canSwipe is false, or
 * which have no foreground view, are left alone.
 */
public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    public interface SwipeListener {
        /**
         * positions always holds exactly one adapter position here.
         */
        void onSwipe(RecyclerView recyclerView, int[] positions);

        boolean canSwipe(RecyclerView recyclerView, int position);
    }

    private final RecyclerView recyclerView;
    private final int foregroundViewId;
    private final int backgroundViewId;
    private final SwipeListener listener;
    private final int touchSlop;
    /**
     * The platform's short animation duration, used for both the slide-out and the slide-back.
     */
    private final long animationTime;

    /**
     * Raw screen coordinates, so the values stay stable while the foreground itself moves.
     */
    private float downX, downY;
    private int position = RecyclerView.NO_POSITION;
    private View foreground;
    private View background;

    public RecyclerItemTouchListener(Context context, RecyclerView recyclerView, int foregroundViewId,
                                     int backgroundViewId, SwipeListener listener) {
        this.recyclerView = recyclerView;
        this.foregroundViewId = foregroundViewId;
        this.backgroundViewId = backgroundViewId;
        this.listener = listener;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        animationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Cleared first, so a down outside any swipeable row leaves nothing to drag.
                foreground = null;
                View row = rv.findChildViewUnder(e.getX(), e.getY());
                if (row != null) {
                    position = rv.getChildAdapterPosition(row);
                    // canSwipe is asked once per gesture, at the down.
                    if (position != RecyclerView.NO_POSITION && listener.canSwipe(rv, position)) {
                        foreground = row.findViewById(foregroundViewId);
                        background = row.findViewById(backgroundViewId);
                        downX = e.getRawX();
                        downY = e.getRawY();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A list already scrolling vertically keeps the gesture.
                if (foreground != null && rv.getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING) {
                    float dx = Math.abs(e.getRawX() - downX);
                    float dy = Math.abs(e.getRawY() - downY);
                    // The drag must pass the slop horizontally and be less than half as steep.
                    // With a slop of 16, dx 40 and dy 15 claims the gesture, but dy 25 does not. A
                    // move that does not claim is checked again on later moves.
                    if (dx > touchSlop && dy < dx / 2) {
                        // Keeps ancestors, such as a pager, from taking the horizontal drag away.
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        if (background != null) {
                            background.setVisibility(View.VISIBLE);
                        }
                        // From here on the rest of the gesture goes to onTouchEvent.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                foreground = null;
                break;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (foreground == null) {
            return;
        }
        // Measured from the down point, not from the last move, so the foreground follows the
        // finger's total offset.
        float dx = e.getRawX() - downX;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                foreground.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
                // The view and position are copied because foreground is cleared below, before the
                // animation's end action runs.
                final View swipedView = foreground;
                final int swipedPosition = position;
                // A third of the width decides the outcome. For a 900 px row, a release at dx -320
                // slides the foreground to -900, while -250 springs back.
                if (Math.abs(dx) > swipedView.getWidth() / 3f) {
                    swipedView.animate()
                            .translationX(dx > 0 ? swipedView.getWidth() : -swipedView.getWidth())
                            .setDuration(animationTime)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    // onSwipe fires only after the slide-out finishes; the
                                    // foreground is then animated back to 0.
                                    listener.onSwipe(recyclerView, new int[]{swipedPosition});
                                    slideBack(swipedView);
                                }
                            });
                } else {
                    slideBack(swipedView);
                }
                foreground = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                slideBack(foreground);
                foreground = null;
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void slideBack(View front) {
        // The background is left visible; at translation 0 the foreground covers it again.
        front.animate()
                .translationX(0)
                .setDuration(animationTime);
    }
}
