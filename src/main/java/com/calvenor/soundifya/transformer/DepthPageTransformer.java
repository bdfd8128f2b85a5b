package com.calvenor.soundifya.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

public class DepthPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        // At a full page width or more from centre, the page is shifted by width times position
        // and hidden.
        if (position <= -1 || position >= 1) {
            // If page is outside the screen set horizontal translationX to the full width
            view.setTranslationX(view.getWidth() * position);
            view.setAlpha(0);
        } else if (position == 0) {
            view.setTranslationX(view.getWidth() * position);
            view.setAlpha(1);
        } else {
            // Fade out the page as it moves away from the centre
            float alpha = 1 - Math.abs(position);
            // Negating the offset cancels the pager's scroll, so the page stays put while fading.
            // For example, at 0.25 alpha is 0.75.
            view.setTranslationX(view.getWidth() * -position);
            view.setAlpha(alpha);
        }
    }

}
