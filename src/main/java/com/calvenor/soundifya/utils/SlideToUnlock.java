/*
 * A slide-to-unlock control: a SeekBar with a shimmering label behind it, where the label fades as
 * the thumb advances and the unlock listener fires once the thumb reaches the end. A release short
 * of 65 animates the thumb back to 0, while 65 or more finishes the slide with a short animation
 * before calling the listener.
 */
package com.calvenor.soundifya.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.shimmer.ShimmerAnimator;
import com.calvenor.soundifya.shimmer.ShimmerTextView;

public class SlideToUnlock extends RelativeLayout
{
    private OnUnlockListener unlockListener;
    private ShimmerTextView padlockText;
    private SeekBar seekBar;
    private int thumbWidth;

    public SlideToUnlock(Context context) {
        super(context);
        init(context);
    }

    public SlideToUnlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SlideToUnlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setOnUnlockListener(OnUnlockListener _listener) {
        unlockListener = _listener;
    }

    private void init(Context context) {
        // In the layout editor nothing is inflated, so every view field stays null.
        if(isInEditMode()) { return; }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.slide_to_unlock, this, true);

        padlockText = (ShimmerTextView) findViewById(R.id.shimmer_padlock);
        padlockText.setTypeface(GlobalApp.playerActivity.typeface);
        new ShimmerAnimator().start(padlockText);   // Start shimmer animation

        seekBar = (SeekBar) findViewById(R.id.slider_seekbar);
        // The slider takes 57% of GlobalApp.shortSide.
        seekBar.getLayoutParams().width = (int)(GlobalApp.shortSide * 0.57);
        thumbWidth = this.getResources().getDrawable(R.drawable.seekbar_thumb_lockscreen).getIntrinsicWidth();
        // Left padding equal to the thumb's intrinsic width keeps the label text clear of the
        // thumb at rest.
        padlockText.setPadding(thumbWidth,0,0,0);

        // Limit dragging only to SeekBar's thumb (not all over the SeekBar's surface)
        seekBar.setOnTouchListener(new OnTouchListener() {
            private boolean touchOnThumb;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // ACTION_DOWN records the choice and falls through to return it; returning
                        // true consumes the event so the SeekBar never sees it, which happens when
                        // the press lands beyond the first thumbWidth pixels, and the UP and MOVE
                        // events of that gesture get the same result.
                        touchOnThumb = event.getX() > thumbWidth;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                        return touchOnThumb;
                }
                // Any other action, such as a cancel, goes on to the SeekBar.
                return false;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar sBar) { }

            @Override
            public void onProgressChanged(final SeekBar sBar, int progress, boolean fromTouch) {
                // Fades 2% per progress step, e.g. progress 25 gives alpha 0.5 and progress 50
                // gives 0.
                padlockText.setAlpha(1f - progress*0.02f);
            }

            @Override
            public void onStopTrackingTouch(final SeekBar sBar) {
                // The three branches split on the release point: 0 to 64 slides back over 250 ms,
                // exactly 100 unlocks at once, and 65 to 99 runs on to 100 in 100 ms and unlocks
                // when that animation ends.
                if(sBar.getProgress() < 65) {   // Moved less, than 65%
                    ObjectAnimator returning = ObjectAnimator.ofInt(sBar, "progress", 0);
                    returning.setInterpolator(new AccelerateInterpolator(1f));
                    returning.setDuration(250);
                    returning.start();
                }
                else if(sBar.getProgress() == 100) {    // Moved to end
                    if (unlockListener != null) { unlockListener.onUnlock(); }
                }
                else if(seekBar.getProgress() >= 65) {     // Moved more than 65%
                    ObjectAnimator unlocking = ObjectAnimator.ofInt(sBar, "progress", 100);
                    unlocking.setInterpolator(new AccelerateInterpolator(1f));
                    unlocking.setDuration(100);
                    unlocking.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) { }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The listener is read at animation end, so whichever one is set at
                            // that moment receives the call.
                            if (unlockListener != null) { unlockListener.onUnlock(); }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) { }

                        @Override
                        public void onAnimationRepeat(Animator animation) { }
                    });
                    unlocking.start();
                }
            }
        });
    }

    public interface OnUnlockListener {
        void onUnlock();
    }
}
