/*
 * Scrolls a LinearLayout of item views up one item at a time, and can end with one longer scroll
 * to the bottom. onCreate fills in the inflater, resources, the shared item layout params,
 * slotHeight and a ring progress drawable, and the other methods depend on these. popItem animates
 * one item and, when it ends, chains to the next index until none is left or skipAnimation is set.
 * In the second case animateContainer scrolls the rest, taking as long as getUnitDuration gives.
 * The container's tag holds the scroll offset reached so far, and updateContainerHeight grows the
 * container to match the scrolling.
 */
package com.pelvorix.android.animation;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.pelvorix.android.R;

public abstract class ItemAnimationActivity<V> extends Activity {
	private static final String TAG = ItemAnimationActivity.class.getSimpleName();

	public static final int CLASS_HASH = ShowKillResultActivity.class.hashCode();

	/**
	 * Maps item count to milliseconds: 0 or less gives 0, 1–10 gives 1600, 11–19 gives 2500, 20–29
	 * gives 3000 and 30 or more gives 3500; e.g. 15 items gives 2500.
	 */
	public static int getUnitDuration(int count) {
		Log.i(TAG, "getUnitDuration(" + count + ")");
		if (count <= 0) {
			return 0;
		} else if (10 >= count) {
			return 1600;
		} else if (20 > count) {
			return 2500;
		} else if (30 > count) {
			return 3000;
		}
		return 3500;
	}

	protected LayoutInflater inflater;
	protected Resources resources;
	protected int slotHeight;
	protected CircularProgressDrawable progressDrawable;
	protected LinearLayout itemContainer;
	protected LinearLayout.LayoutParams itemLayoutParams;
	protected View spacerView;
	/**
	 * Index last passed to popItem, set even when that index is out of range.
	 */
	protected volatile int currentIndex = 0;
	/**
	 * Read as each item's animation ends, so a change takes effect after the current item
	 * finishes.
	 */
	protected volatile boolean skipAnimation = false;
	/**
	 * Null until shouldShowProgress first computes it.
	 */
	protected Boolean showProgress = null;
	Animator pendingAnimation = null;

	protected abstract View createItemView(int index);

	/**
	 * Returns an unstarted 300 ms animator, or null when index is not below the child count. It
	 * scrolls from the offset in the container's tag by child index's height plus the item top
	 * margin; e.g. tag 0, height 120 and margin 8 scroll from 0 to 128. The tag must already hold
	 * an Integer before the first call. The caller's listener hears the end when the chain runs
	 * out of items or, when skipping, from the animateContainer animator.
	 */
	protected Animator popItem(final int index, final Animator.AnimatorListener listener) {
		currentIndex = index;
		final int count = itemContainer.getChildCount();
		if (count <= index) {
			Log.w(TAG, "popItems(" + index + "/" + count + ") error");
			return null;
		}

		Log.e(TAG, "popItem(index:" + index + ",time:" + System.currentTimeMillis() + ")");

		ValueAnimator animator = ValueAnimator.ofInt(new int[]{0, itemContainer.getChildAt(index).getHeight() + itemLayoutParams.topMargin});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				final int intValue = (Integer) animation.getAnimatedValue();
				final int translateValue = ((Integer) itemContainer.getTag()).intValue() + intValue;
				ViewHelper.setScrollY(itemContainer, translateValue);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Saves the reached scroll as the base the next item adds to, then resizes the
				// container.
				itemContainer.setTag(Integer.valueOf(itemContainer.getScrollY()));
				updateContainerHeight();
				if (skipAnimation) {
					// count is the child count taken when this item's animator was built.
					int duration = getUnitDuration(count);
					animateContainer(duration, listener).start();
				} else {
					Animator next = popItem(index + 1, listener);
					if (next == null) {
						if (listener != null) {
							listener.onAnimationEnd(animator);
						}
					} else {
						next.start();
					}
				}
			}
		});
		animator.setDuration(300L);
		return animator;
	}

	protected void setSkipAnimation(boolean skipAnimation) {
		this.skipAnimation = skipAnimation;
	}

	protected abstract boolean defaultShowProgress();

	/**
	 * Built once as an invisible view with height slotHeight minus the slot offset. It is measured
	 * with unspecified specs (0) so that it has a size before layout.
	 */
	protected View getSpacerView() {
		if (null == spacerView) {
			final int slotOffset = resources.getDimensionPixelOffset(R.dimen.mailbox_slot_offset);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, slotHeight - slotOffset);
			spacerView = new View(this);
			ViewHelper.setAlpha(spacerView, 0.0F);
			spacerView.setLayoutParams(layoutParams);
			spacerView.measure(0, 0);
		}
		return spacerView;
	}

	/**
	 * Scrolls from the current position to the container's height; a given listener receives this
	 * animator's callbacks.
	 */
	protected Animator animateContainer(final int duration, Animator.AnimatorListener listener) {
		int currentY = (int) ViewHelper.getScrollY(itemContainer);
		int targetY = itemContainer.getHeight();

		ValueAnimator contentAnimator = ValueAnimator.ofInt(new int[]{currentY, targetY });
		contentAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				final int translateValue = (Integer) animation.getAnimatedValue();
				ViewHelper.setScrollY(itemContainer, translateValue);
			}
		});
		if (null != listener) {
			contentAnimator.addListener(listener);
		}
		return contentAnimator.setDuration(duration);
	}

	/**
	 * Sums the child heights and adds one top margin per child when there is more than one child,
	 * then adds the scroll offset and the container's own margins. E.g. three 100 px children,
	 * margin 8, scrollY 216 and no container margins give 300 + 24 + 216 = 540. The container's
	 * layout params must be FrameLayout.LayoutParams.
	 */
	protected void updateContainerHeight() {
		int height = 0;
		final int count = itemContainer.getChildCount();
		for (int idx = 0; idx < count; idx++) {
			height += itemContainer.getChildAt(idx).getHeight();
		}
		if (1 < count) {
			height += itemLayoutParams.topMargin * count;
		}
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) itemContainer.getLayoutParams();
		layoutParams.height = height + itemContainer.getScrollY() + layoutParams.topMargin + layoutParams.bottomMargin;
		itemContainer.setLayoutParams(layoutParams);
	}

	/**
	 * Uses the "showProgress" intent extra when present, otherwise {@link #defaultShowProgress()}.
	 * The result is computed once and cached.
	 */
	protected boolean shouldShowProgress() {
		if (null == showProgress) {
			final Bundle bundle = getIntent().getExtras();
			// containsKey separates an absent extra, which falls back to the subclass default,
			// from an explicit false.
			if (null != bundle && bundle.containsKey("showProgress")) {
				showProgress = Boolean.valueOf(bundle.getBoolean("showProgress"));
			} else {
				showProgress = Boolean.valueOf(defaultShowProgress());
			}
		}
		return showProgress.booleanValue();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = LayoutInflater.from(this);
		resources = this.getResources();

		// Shared by all item views; its top margin also enters the scroll distance and the
		// container height.
		itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		itemLayoutParams.topMargin = resources.getDimensionPixelOffset(
			R.dimen.list_item_vertical_margin);
		Log.e(TAG, "onCreate(topmargin" + itemLayoutParams.topMargin + ")");
		// slotHeight is the drawable's intrinsic height and sets the spacer view's height.
		slotHeight = resources.getDrawable(R.drawable.p25).getIntrinsicHeight();
		progressDrawable = new CircularProgressDrawable.Builder().setRingWidth(3)
				.setRingColor(resources.getColor(android.R.color.white)).setRingSize(resources
						.getDimensionPixelOffset(R.dimen.drawable_ring_size))
				.setCenterColor(resources.getColor(android.R.color.transparent)).build();
	}

}
