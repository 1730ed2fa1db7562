package com.pelvorix.android.animation;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.b.a.a_2;
import com.b.a.b_2;
import com.b.a.n;

public class AnimationUtils2 {
    /**
     * Scales the view to the progress: 0 is nothing, 1 its full size.
     */
    public static void applyProgress(float progress, View view) {
        view.setScaleX(progress);
        view.setScaleY(progress);
    }

    /**
     * Starts the animators one after another on the main thread, each delay ms after the one
     * before it started (the first at once). Once every one of them has ended, listener (may be
     * null) gets its end call with the last animator.
     */
    public static void runAnimations(long delay, final a_2.a_3 listener, final n... animators) {
        final int[] ended = new int[1];
        Handler handler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < animators.length; i++) {
            final n animator = animators[i];
            if (listener != null) {
                animator.a(new b_2() {
                    @Override
                    public void a(a_2 animation) {
                        ended[0]++;
                        if (ended[0] == animators.length) {
                            listener.a(animators[animators.length - 1]);
                        }
                    }
                });
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animator.a();
                }
            }, delay * i);
        }
    }
}
