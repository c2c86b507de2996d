package com.obvelor.mangaz.control.adapter;

import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewParent;

/**
 * Clamps position to [-1, 1] and scales linearly from 1.0 at the center to 0.85 one page away. For
 * example, position 0.5 gives 0.925.
 */
public class ScalePageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        float MIN_SCALE = 0.85f;
        float MAX_SCALE = 1.0f;

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            position = -1;
        } else if (position > 1) { // (1,+Infinity]
            // This page is way off-screen to the right.
            position = 1;
        }

        float normalizedposition = (0f < position)? (1f - position) : (1 + position);
        // Scale the page down (between MIN_SCALE and MAX_SCALE)
        float scaleFactor = MIN_SCALE + (MAX_SCALE - MIN_SCALE) * normalizedposition;

            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

        // Ask the parent for a new layout on API levels below 19
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            ViewParent parent = view.getParent();
            parent.requestLayout();
        }
    }
}
