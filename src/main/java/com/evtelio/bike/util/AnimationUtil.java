/*
 * showWithAnimation and hideWithAnimation differ only in direction: each passes offsets to slide,
 * which builds one vertical TranslateAnimation of DURATION milliseconds, starts it on the view and
 * forwards its end to the optional listener. Only the drawing moves; the view's visibility and
 * layout are left unchanged.
 */
package com.evtelio.bike.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides a view (the bottom bar) in from below its place or out below it.
 */
public class AnimationUtil {

    private static final long DURATION = 300;

    public interface AnimationListener {
        void onAnimationEnd();
    }

    public static void showWithAnimation(View view, AnimationListener listener) {
        slide(view, 1.0f, 0.0f, listener);
    }

    public static void hideWithAnimation(View view, AnimationListener listener) {
        slide(view, 0.0f, 1.0f, listener);
    }

    private static void slide(View view, float fromY, float toY, final AnimationListener listener) {
        // Offsets are fractions of the view's own height: 1.0 puts it one full height below its
        // place, 0.0 at its place.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A null listener is allowed.
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }
}
