/*
 * Maps animation progress t from 0 to 1 onto a bounce curve. It is a parabola rising to 1 at t =
 * 1/2.75, followed by three shrinking arcs that each start and end at 1, dipping to 0.75, 0.9375
 * and 0.984375. For example, t = 0.5 gives 0.75 + 7.5625 × 0.0455² ≈ 0.766.
 */
package com.pelvorix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

public class EaseBounceOutInterpolator implements Interpolator {
    public EaseBounceOutInterpolator() {
    }

    @SuppressWarnings({"UnusedParameters"})
    public EaseBounceOutInterpolator(Context context, AttributeSet attrs) {
    }

    @Override
    public float getInterpolation(float t) {
        float time;
        if (t < 0.36363636363636365D) {
            time = t;
            return 7.5625F * time * time;
        } else if (t < 0.7272727272727273D) {
            time = t - 0.54545456F;
            return time * (7.5625F * time) + 0.75F;
        } else if (t < 0.9090909090909091D) {
            time = t - 0.8181818F;
            return time * (7.5625F * time) + 0.9375F;
        } else {
            time = t - 0.95454544F;
            return time * (7.5625F * time) + 0.984375F;
        }
    }
}
