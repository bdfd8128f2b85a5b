/*
 * A Visibility transition that grows appearing views from 90% scale and half opacity to full size.
 * Disappearing views shrink to 50% while fading out. Both animations use the duration field's 500
 * ms and ease with a DecelerateInterpolator.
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
public class ZoomVisibility extends Visibility {

    /**
     * Shared by both animators. The class has no setter, so appearing and disappearing both run
     * 500 ms.
     */
    private int duration = 500;

    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        // Centres the pivot so scaling stays around the middle; integer division turns a width of
        // 101 into a pivot of 50.
        view.setPivotX(view.getWidth()/2);
        view.setPivotY(view.getHeight()/2);
        ObjectAnimator zoomAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 0.9f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0.9f, 1f),
                PropertyValuesHolder.ofFloat("alpha", 0.5f, 1f));

        zoomAnimator.setDuration(duration);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());

        return zoomAnimator;
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        view.setPivotX(view.getWidth()/2);
        view.setPivotY(view.getHeight()/2);
        // Ends at alpha 0 and half scale, so the view is fully transparent when the disappear
        // animation finishes.
        ObjectAnimator zoomAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0.5f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0.5f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f));

        zoomAnimator.setDuration(duration);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());

        return zoomAnimator;
    }

}
