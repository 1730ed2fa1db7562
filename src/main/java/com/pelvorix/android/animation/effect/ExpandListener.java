package com.pelvorix.android.animation.effect;

import android.util.Log;

import com.b.a.a_2;
import com.b.a.b_2;

/**
 * Logs the start and end of the result view's expand (flip-in) animation.
 */
public class ExpandListener extends b_2 {
    private static final String TAG = ExpandListener.class.getSimpleName();

    @Override
    public void b(a_2 animation) {
        Log.i(TAG, "expand started");
    }

    @Override
    public void a(a_2 animation) {
        Log.i(TAG, "expand ended");
    }
}
