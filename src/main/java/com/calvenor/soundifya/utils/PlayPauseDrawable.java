package com.calvenor.soundifya.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Property;
import android.view.Display;
import android.view.WindowManager;

import com.calvenor.soundifya.R;

/**
 * Drawable that morphs between two bars (progress 0) and a triangle (progress 1) while rotating,
 * driven by createToggleAnimator.
 */
public class PlayPauseDrawable extends Drawable
{
    //region Private final values
    private final Path leftBarPath = new Path();
    private final Path rightBarPath = new Path();
    private final Paint paint = new Paint();
    private final RectF bounds = new RectF();
    private final float barWidth;
    private final float barHeight;
    private final float barDistance;
    //endregion

    //region Animated Property: progress
    private static final Property<PlayPauseDrawable, Float> PROGRESS = new Property<PlayPauseDrawable, Float>(Float.class, "progress") {
        public Float get(PlayPauseDrawable drawable) { return drawable.getProgress(); }
        public void set(PlayPauseDrawable drawable, Float value) { drawable.setProgress(value); }
    };
    private float progress;
    //endregion

    private boolean paused;
    private float width, height;

    //region PlayPauseDrawable constructor
    public PlayPauseDrawable(Context context, AttributeSet _attrs) {
        Resources resources = context.getResources();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        TypedArray arr = context.obtainStyledAttributes(_attrs, R.styleable.PlayPauseView);
        paint.setColor(arr.getColor(R.styleable.PlayPauseView_barColor, context.getResources().getColor(android.R.color.white)));

        // A bar on the right also counts, since y then holds the usable height. Without a bar,
        // the NoNav sizes are used when set, otherwise the same fallbacks as with a bar.
        if(getNavigationBarSize(context).y > 0) {   // Device has a navigation bar
            barWidth = arr.getDimension(R.styleable.PlayPauseView_barWidth,resources.getDimension(R.dimen.pause_bar_width));
            barHeight = arr.getDimension(R.styleable.PlayPauseView_barHeight,resources.getDimension(R.dimen.pause_bar_height));
            barDistance = arr.getDimension(R.styleable.PlayPauseView_barDistance,resources.getDimension(R.dimen.pause_bar_distance));
        }
        else {
            float barWidthPort = arr.getDimension(R.styleable.PlayPauseView_barWidth, resources.getDimension(R.dimen.pause_bar_width));
            float barHeightPort = arr.getDimension(R.styleable.PlayPauseView_barHeight, resources.getDimension(R.dimen.pause_bar_height));
            float barDistancePort = arr.getDimension(R.styleable.PlayPauseView_barDistance, resources.getDimension(R.dimen.pause_bar_distance));
            barWidth = arr.getDimension(R.styleable.PlayPauseView_barWidthNoNav, barWidthPort);
            barHeight = arr.getDimension(R.styleable.PlayPauseView_barHeightNoNav, barHeightPort);
            barDistance = arr.getDimension(R.styleable.PlayPauseView_barDistanceNoNav, barDistancePort);
        }
        arr.recycle();
    }
    //endregion

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Width and height are cached for centering and the rotation pivot in draw.
        this.bounds.set(bounds);
        width = this.bounds.width();
        height = this.bounds.height();
    }

    @Override
    public void draw(final Canvas canvas) {
        leftBarPath.rewind();
        rightBarPath.rewind();

        // At progress 0 there are two bars barWidth wide with barDistance between them. At 1 there
        // is no gap, each half is barHeight/2 wide, and both tops meet in one point, forming a
        // triangle barHeight wide and tall. For example, barWidth 10, barHeight 40 and barDistance
        // 8 at progress 0.5 give a gap of 4, a half width of 15 and a slant of 7.5.
        float distance = lerp(barDistance, 0, progress);
        float barWidth_progress = lerp(barWidth, barHeight / 2, progress);
        float slantedAmount = lerp(0, barWidth_progress, progress);
        float rightBarLeftLocation = lerp(barWidth_progress * 2 + distance, barWidth_progress + distance, progress);

        // The paths grow upward from y 0 with negative y, so the later translate puts their bottom
        // edge barHeight/2 below the center.
        leftBarPath.moveTo(0, 0);
        leftBarPath.lineTo(slantedAmount, -barHeight);
        leftBarPath.lineTo(barWidth_progress, -barHeight);
        leftBarPath.lineTo(barWidth_progress, 0);
        leftBarPath.close();

        rightBarPath.moveTo(barWidth_progress + distance, 0);
        rightBarPath.lineTo(barWidth_progress + distance, -barHeight);
        rightBarPath.lineTo(rightBarLeftLocation, -barHeight);
        rightBarPath.lineTo(barWidth_progress * 2 + distance, 0);
        rightBarPath.close();

        canvas.save();
        // Translate the play button a tiny bit to the right so it looks more centered.
        canvas.translate(lerp(0, barHeight / 8, progress), 0);

        // In the paused state the animation direction (progress) is reversed
        float cProgress = paused ? 1 - progress : progress;

        // Compute the rotation.
        float rotation = paused ? 90 : 0;  // Start angle depending on actual paused state
        // The shape turns 0 to 90 degrees when not paused and 90 to 180 when paused, always in the
        // same direction. At 180 the bars look the same as at 0.
        float finalRotation = lerp(rotation, rotation + 90, cProgress);
        canvas.rotate(finalRotation, width / 2, height / 2);     // Apply rotation to canvas

        // Centers the shape's full width and its height on the rotation pivot.
        canvas.translate(width / 2 - (barWidth_progress * 2 + distance) / 2, height / 2 + barHeight / 2);
        canvas.drawPath(leftBarPath, paint);
        canvas.drawPath(rightBarPath, paint);
        canvas.restore();
    }

    /**
     * Each call starts from the current value of paused. paused flips only when the animation
     * ends, which includes a cancel, so a toggle built during a running one starts from the old
     * state.
     */
    public Animator createToggleAnimator() {
        float endProgress = paused ? 0 : 1;     // Animate from the current state to the opposite one
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, PROGRESS, paused ? 1 : 0, endProgress);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // From here on, paused true means progress rests at 1, the triangle.
                paused = !paused;
            }
        });
        return animator;
    }

    //region getters/setters, override methods
    public boolean isPaused() {
        return paused;
    }

    private void setProgress(float _progress) {
        this.progress = _progress;
        invalidateSelf();
    }

    private float getProgress() {
        return this.progress;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because only the bars are painted and the rest stays clear.
        return PixelFormat.TRANSLUCENT;
    }
    //endregion

    //region Utility methods
    private static float lerp(float a, float b, float t) {
        // t 0 gives a and t 1 gives b; lerp(10, 20, 0.25) is 12.5.
        return a + t * (b-a);
    }

    /**
     * Get the current navigation bar size.
     * @return Point containing the dimensions of the navigation bar.
     */
    public static Point getNavigationBarSize(Context context) {
        Point appUsableSize = getDisplaySize(context);
        Point realScreenSize = getRealDisplaySize(context);

        // navigation bar on the right
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return new Point();
    }

    /**
     * Get the current app size.
     * @return Point containing the display size in pixels.
     */
    public static Point getDisplaySize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Get the complete display size of the device.
     * @return Point containing the device's full display size in pixels.
     */
    public static Point getRealDisplaySize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception e) { Log.i("Soundifya", e.getMessage()); }
        }
        return size;
    }
    //endregion
}
