/*
 * Draws a progress value on an open ring and lets touch change it. onDraw fits a square inside the
 * padding, insets it by half the thicker stroke, then draws the full track followed by the
 * progress sweep. Each touch down or move becomes an angle, which is mapped onto 0..max and passed
 * to updateProgress. updateProgress clamps the value, notifies the listener and redraws.
 * setProgress goes through the same path with fromUser false, so listeners are called for both.
 */
package com.calvenor.soundifya.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Circular seek bar. The arc runs clockwise from the lower left to the lower right (300 degrees,
 * open at the bottom); the progress part is drawn over it from the start. Touching or dragging
 * sets the progress at the touched angle.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    // Canvas angles: 0 is three o'clock, growing clockwise.
    private static final float START_ANGLE = 120;
    /**
     * 120 plus 300 ends at 420, the same as 60, at the lower right. The 60 degrees from 60 to 120,
     * through six o'clock, form the gap.
     */
    private static final float SWEEP_ANGLE = 300;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    /**
     * progress is kept within 0..max by updateProgress.
     */
    private int max = 100;
    private int progress;
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.GRAY);
        arcPaint.setStrokeWidth(2);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(Color.WHITE);
        progressPaint.setStrokeWidth(4);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public void setArcWidth(int width) {
        arcPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setProgressWidth(int width) {
        progressPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setArcColor(int color) {
        arcPaint.setColor(color);
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setRoundedEdges(boolean rounded) {
        Paint.Cap cap = rounded ? Paint.Cap.ROUND : Paint.Cap.BUTT;
        arcPaint.setStrokeCap(cap);
        progressPaint.setStrokeCap(cap);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The thicker stroke must fit inside the view, so the circle is inset by half of it.
        float inset = Math.max(arcPaint.getStrokeWidth(), progressPaint.getStrokeWidth()) / 2;
        // Example: a 200 by 300 view with no padding and strokes of 2 and 4 gives size 200, left
        // 0, top 50 and inset 2, so the rect is 2,52 to 198,248.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        arcRect.set(left + inset, top + inset, left + size - inset, top + size - inset);

        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        // max > 0 keeps the division safe. Progress 25 of 100 draws a 75 degree sweep, from 120 to
        // 195.
        if (max > 0 && progress > 0) {
            canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * progress / max, false, progressPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // The down itself already moves the progress to the touched angle, not just later
                // moves.
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        // Returning true for the down keeps the rest of the gesture coming to this view.
        return true;
    }

    private void updateOnTouch(MotionEvent event) {
        // atan2 takes y before x and gives -180..180 around the view's centre, not the padded
        // centre; straight up is -90.
        double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f,
                event.getX() - getWidth() / 2f));
        // Angle from the arc's start, 0 to 360; a touch in the open part goes to the nearer end.
        double fromStart = (angle - START_ANGLE + 720) % 360;
        // Example: straight up, -90, gives (−90 − 120 + 720) % 360 = 150 and progress 50 of 100.
        // Straight down, 90, gives 330, the gap's midpoint, which goes to the end. An angle of 100
        // gives 340 and goes to the start.
        if (fromStart > SWEEP_ANGLE) {
            fromStart = fromStart > SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? 0 : SWEEP_ANGLE;
        }
        // Rounding to the nearest step: 60 degrees from the start, with max 100, gives 20.
        updateProgress((int) Math.round(fromStart / SWEEP_ANGLE * max), true);
    }

    private void updateProgress(int newProgress, boolean fromUser) {
        // The listener is called even when the clamped value has not changed.
        progress = Math.max(0, Math.min(max, newProgress));
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }
}
