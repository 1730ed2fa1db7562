// Stand-in for the shrunk animation library's ObjectAnimator: hands on to android.animation.ObjectAnimator.
package com.b.a;

import android.animation.ObjectAnimator;
import android.view.animation.Interpolator;

public class j extends n {

    j(ObjectAnimator animator) {
        super(animator);
    }

    /** Animates the named float property of target. */
    public static j a(Object target, String propertyName, float[] values) {
        return new j(ObjectAnimator.ofFloat(target, propertyName, values));
    }

    /** Sets the duration in ms. */
    public j c(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public void a(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    /** Sets the repeat count; -1 repeats forever. */
    public void a(int repeatCount) {
        animator.setRepeatCount(repeatCount);
    }
}
