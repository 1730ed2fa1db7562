/*
 * Builds view animations; the one here spins a view about its own centre at a constant speed.
 */
package com.pelvorix.android.util;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class AnimationFactory {

	/**
	 * The scanning dot: a full turn around the view's centre per duration, repeated until stopped.
	 */
	public static Animation createScanAnimation(long duration) {
		RotateAnimation animation = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(duration);
		// INFINITE means it ends only when the caller cancels or clears it.
		animation.setRepeatCount(Animation.INFINITE);
		// Linear, so each turn runs at an even speed with no easing where turns join.
		animation.setInterpolator(new LinearInterpolator());
		return animation;
	}
}
