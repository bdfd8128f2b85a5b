/*
 * A Visibility transition that settles appearing views from 110% scale and half opacity to full
 * size and opacity over 500 ms. Disappearing views shrink to 80% and fade out over 200 ms. Both
 * animations ease with a DecelerateInterpolator.
 */
package com.calvenor.soundifya.transition;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.os.Build;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * Visibility transition that animates the View alpha and scale.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class BounceVisibility extends Visibility {

    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        // The pivot is placed at the view's centre so that scaling happens around the middle.
        // getWidth()/2 is integer division, so an odd width of 101 gives a pivot of 50.
        view.setPivotX(view.getWidth()/2);
        view.setPivotY(view.getHeight()/2);
        // One animator drives three properties together, each named by string through
        // PropertyValuesHolder, so all three start and end at the same time.
        ObjectAnimator bounceAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 1.1f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1.1f, 1f),
                PropertyValuesHolder.ofFloat("alpha", 0.5f, 1f));

        bounceAnimator.setDuration(500);
        bounceAnimator.setInterpolator(new DecelerateInterpolator());

        // The transition framework runs the returned animator; this method only builds it.
        return bounceAnimator;
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        view.setPivotX(view.getWidth()/2);
        view.setPivotY(view.getHeight()/2);
        ObjectAnimator bounceAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0.8f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0.8f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f));

        // Runs 200 ms, against 500 ms for appearing.
        bounceAnimator.setDuration(200);
        bounceAnimator.setInterpolator(new DecelerateInterpolator());

        return bounceAnimator;
    }

}
