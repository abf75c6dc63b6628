package com.norlalor.mobilelibrary.util;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades pages as they move away from the center.
 */
public class ImagePagerTransformAnimation implements ViewPager.PageTransformer {

    private static float MIN_SCALE = 0.7f;
    private static float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        if (view == null) return;
        else {
            // Here position can be considered as the following: -1 if it is at the left of the screen, 1 if it is at the right, and 0 if it is in the center
            // Scale it down (to at least MIN_SCALE) as well as changing its alpha, if it's not already at the center

            if (position < -1 || position > 1) {  // [-Infinity,-1) or (1,+Infinity]
                // Pages more than one width away are hidden.
                view.setAlpha(0);
            } else { // [-1,1]

                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                float vertMargin = view.getHeight() * (1 - scaleFactor) / 2;
                float horzMargin = view.getWidth() * (1 - scaleFactor) / 2;
                // Shifts the page toward the center to close part of the gap left by shrinking.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }


                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Scale the page down (between MIN_SCALE and 1)

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));
            }
        }
    }
}
