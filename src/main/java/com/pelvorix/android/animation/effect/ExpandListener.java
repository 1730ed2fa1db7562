/*
 * Logging only: the start and end callbacks of the animation it is attached to each write one info
 * line under the class's simple name. All other callbacks do nothing.
 */
package com.pelvorix.android.animation.effect;

import android.util.Log;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * Logs the start and end of the result view's expand (flip-in) animation.
 */
public class ExpandListener extends AnimatorListenerAdapter {
    private static final String TAG = ExpandListener.class.getSimpleName();

    @Override
    public void onAnimationStart(Animator animation) {
        Log.i(TAG, "expand started");
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Log.i(TAG, "expand ended");
    }
}
