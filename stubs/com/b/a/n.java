// Stand-in for the shrunk animation library's ValueAnimator: hands on to android.animation.ValueAnimator.
package com.b.a;

import android.animation.ValueAnimator;

public class n extends a_2 {

    /** Update listener, called on every frame. */
    public interface b_2 {
        void a(n animation);
    }

    final ValueAnimator animator;

    n(ValueAnimator animator) {
        super(animator);
        this.animator = animator;
    }

    /** Animates between int values; k() gives an Integer. */
    public static n b(int[] values) {
        return new n(ValueAnimator.ofInt(values));
    }

    /** Animates between float values; k() gives a Float. */
    public static n b(float... values) {
        return new n(ValueAnimator.ofFloat(values));
    }

    public void a(final b_2 listener) {
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                listener.a(n.this);
            }
        });
    }

    /** Sets the duration in ms. */
    public n d(long duration) {
        animator.setDuration(duration);
        return this;
    }

    /** The animated value. */
    public Object k() {
        return animator.getAnimatedValue();
    }

    /** The animated fraction. */
    public float l() {
        return animator.getAnimatedFraction();
    }
}
