package com.pelvorix.android.animation.effect;

import android.util.Log;

import com.b.a.a_2;
import com.b.a.b_2;

/**
 * Logs the start and end of the header's collapse animation.
 */
public class CollapseListener extends b_2 {
    private static final String TAG = CollapseListener.class.getSimpleName();

    @Override
    public void b(a_2 animation) {
        Log.i(TAG, "collapse started");
    }

    @Override
    public void a(a_2 animation) {
        Log.i(TAG, "collapse ended");
    }
}
