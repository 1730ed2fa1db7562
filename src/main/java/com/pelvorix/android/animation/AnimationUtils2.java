/*
 * Small helpers for the nineoldandroids animators. One maps a progress value onto a view's scale.
 * The other staggers a set of value animators on the main looper and reports once, after all of
 * them have ended.
 */
package com.pelvorix.android.animation;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

public class AnimationUtils2 {
    /**
     * Scales the view to the progress: 0 is nothing, 1 its full size.
     */
    public static void applyProgress(float progress, View view) {
        // Scaling happens about the view's pivot, which is its centre unless set otherwise.
        view.setScaleX(progress);
        view.setScaleY(progress);
    }

    /**
     * Starts the animators one after another on the main thread, each delay ms after the one
     * before it started (the first at once). Once every one of them has ended, listener (may be
     * null) gets its end call with the last animator.
     */
    public static void runAnimations(long delay, final Animator.AnimatorListener listener, final ValueAnimator... animators) {
        // A one-slot array gives the anonymous listeners a single shared, mutable end count.
        final int[] ended = new int[1];
        Handler handler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < animators.length; i++) {
            final ValueAnimator animator = animators[i];
            if (listener != null) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ended[0]++;
                        // Fires once the count reaches the number of animators. With no listener,
                        // no counting listener is attached and nothing is reported.
                        if (ended[0] == animators.length) {
                            listener.onAnimationEnd(animators[animators.length - 1]);
                        }
                    }
                });
            }
            // Start times are delay * i from now, e.g. delay 200 with three animators starts them
            // at 0, 200 and 400 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animator.start();
                }
            }, delay * i);
        }
    }
}
