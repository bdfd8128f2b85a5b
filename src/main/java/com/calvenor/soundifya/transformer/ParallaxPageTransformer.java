/*
 * Gives ViewPager pages a parallax effect by shifting chosen child views sideways as the page
 * scrolls. Callers register ParallaxItem entries through addItem, which returns the transformer
 * for chaining. For each page within one width of centre, transformPage moves every registered
 * item's view by -position * (pageWidth / factor).
 */
package com.calvenor.soundifya.transformer;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ParallaxPageTransformer implements ViewPager.PageTransformer {

    private List<ParallaxItem> items = new ArrayList<>();

    /**
     * add a view to parallax effect to it
     *
     * @param item the view to effect
     * @return this
     */
    public ParallaxPageTransformer addItem(@NonNull ParallaxItem item) {
        if (items != null) {
            items.add(item);
        }
        return this;
    }

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();
        // Outside [-1,1] only the alpha is reset to 1; child translations keep whatever was last
        // set.
        if (position < -1) { // [-Infinity,-1)
            page.setAlpha(1);
        } else if (position <= 1 && items != null) { // [-1,1]
            for (ParallaxItem item : items) {
                // A page right of centre (position > 0) uses rightFactor, else leftFactor. Both
                // factors move translationX.
                applyParallax(page, position, pageWidth, item, position > 0);
            }
        } else {
            //just set default
            page.setAlpha(1);
        }
    }

    private void applyParallax(View page, float position, int pageWidth, ParallaxItem item, boolean rightOfCentre) {
        // isValid rejects zero factors and a viewId of -1, so the division below never runs with a
        // zero factor. Items whose view is absent from this page are skipped.
        if (item.isValid() && page.findViewById(item.viewId) != null) {
            if (rightOfCentre && !item.isRightDisabled()) {
                // For example, with pageWidth 1080, rightFactor 2 and position 0.5: 1080 / 2 =
                // 540, and -0.5 * 540 = -270, so the view shifts 270 px left. The int width is
                // divided by a float, so the division is in floating point.
                page.findViewById(item.viewId).setTranslationX(-position * (pageWidth / item.rightFactor));
            } else if (!rightOfCentre && !item.isLeftDisabled()) {
                page.findViewById(item.viewId).setTranslationX(-position * (pageWidth / item.leftFactor));
            }
        }
    }

    public static class ParallaxItem {
        int viewId = -1;
        float rightFactor = 1;
        float leftFactor = 1;

        public ParallaxItem(int viewId, float rightFactor, float leftFactor) {
            this.viewId = viewId;
            this.rightFactor = rightFactor;
            this.leftFactor = leftFactor;
        }

        public boolean isValid() {
            return rightFactor != 0 && leftFactor != 0 && viewId != -1;
        }

        public boolean isRightDisabled() {
            // A factor equal to exactly this value turns off movement for that side. isValid still
            // passes, since the value is non-zero.
            return rightFactor == -101.1986f;
        }

        public boolean isLeftDisabled() {
            return leftFactor == -101.1986f;
        }
    }
}
