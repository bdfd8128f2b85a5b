/*
 * Moves the home activity's track changer bar and progress bar in step with the AppBarLayout that
 * the attached view depends on. It ignores the child it is attached to and reaches both views
 * through GlobalApp.homeActivity.
 */
package com.calvenor.soundifya.behaviour;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import com.calvenor.soundifya.GlobalApp;

public class TrackChangerBehaviour extends CoordinatorLayout.Behavior<View> {

    public TrackChangerBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackChangerBehaviour() {
        super();
    }


    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)
                    GlobalApp.homeActivity.trackChangerLayout.getLayoutParams();
            int distanceToScroll = GlobalApp.homeActivity.trackChangerLayout.getHeight() + lp.bottomMargin;
            // The ratio is the app bar's y over the bar's layout height. Take a y of -100 and a
            // bar 200 px high with a bottom margin of 20. Then distanceToScroll is 220 and ratio
            // is -0.5, so the bar shifts 110 px down and the progress bar 0.44 px.
            float ratio = dependency.getY()/lp.height;

            if (GlobalApp.homeActivity.progressBar!=null)
                GlobalApp.homeActivity.progressBar.setTranslationY((float) (-distanceToScroll * ratio * 0.004));
            if (GlobalApp.homeActivity.trackChangerLayout!=null)
            GlobalApp.homeActivity.trackChangerLayout.setTranslationY(-distanceToScroll * ratio);
        }
        return true;
    }
}
