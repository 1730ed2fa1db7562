/*
 * Switches between the children of a ViewAnimator in response to horizontal flings. A
 * GestureDetector sees touches both while they pass to the children and when they reach this view,
 * and its fling handler picks the next visible child. setCurrentScreen performs every switch and
 * reports it to the listener, so a fling and a switch made in code notify alike.
 */
package com.pelvorix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ViewAnimator;

/**
 * Shows one child (screen) at a time. With scrolling enabled a horizontal fling moves to the next
 * or previous screen, skipping hidden ones. The listener hears every switch.
 */
public class RealViewSwitcher extends ViewAnimator
{
	public static interface OnScreenSwitchListener
	{
		void onSwitchStarted(int screen);

		void onSwitchFinished(int screen);

		void onScreenSwitched(int screen);

		void onScrolled(int screen, float offset);

		void onSwitchCancelled(int screen);
	}

	private OnScreenSwitchListener listener;
	private boolean scrollEnabled = true;
	private boolean[] childrenHidden;
	private GestureDetector gestureDetector;

	public RealViewSwitcher(Context context)
	{
		this(context, null);
	}

	public RealViewSwitcher(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Claiming the down event lets the detector go on receiving the moves and the up
				// that end in a fling.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// Flings that are mostly vertical are left to the children.
				if (Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				// A fling to the left shows the next screen, to the right the previous one.
				int step = velocityX < 0 ? 1 : -1;
				int screen = getCurrentScreen() + step;
				// For example, with five children, screen 1 shown and screen 2 hidden, a left
				// fling tries 2, skips it and shows 3. From the last screen the loop runs past the
				// end, and the fling is cancelled.
				while (screen >= 0 && screen < getChildCount() && isHidden(screen)) {
					screen += step;
				}
				if (screen < 0 || screen >= getChildCount()) {
					if (listener != null) {
						listener.onSwitchCancelled(getCurrentScreen());
					}
					return false;
				}
				setCurrentScreen(screen);
				return true;
			}
		});
	}

	public void setScrollEnabled(boolean enabled)
	{
		scrollEnabled = enabled;
	}

	/**
	 * One flag per child; a hidden child is skipped by flings but can still be shown with
	 * setCurrentScreen.
	 */
	public void setChildrenHidden(boolean[] hidden)
	{
		childrenHidden = hidden;
	}

	private boolean isHidden(int screen)
	{
		// A shorter or missing array leaves the remaining screens visible.
		return childrenHidden != null && screen < childrenHidden.length && childrenHidden[screen];
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener)
	{
		this.listener = listener;
	}

	public int getCurrentScreen()
	{
		return getDisplayedChild();
	}

	public void setCurrentScreen(int screen)
	{
		if (listener != null) {
			// The listener hears started before the child changes, then switched and finished
			// after it, all on the caller's thread.
			listener.onSwitchStarted(screen);
		}
		setDisplayedChild(screen);
		if (listener != null) {
			listener.onScreenSwitched(screen);
			listener.onSwitchFinished(screen);
		}
	}

	/**
	 * Watches the touches on their way to the children and takes them over only once a fling has
	 * switched the screen.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// The down event is never taken, so the children still get it. The detector returns true
		// on the up whose fling switched the screen, and that is when this view takes over.
		return scrollEnabled && gestureDetector.onTouchEvent(ev) && ev.getAction() != MotionEvent.ACTION_DOWN;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return scrollEnabled && gestureDetector.onTouchEvent(ev);
	}
}
