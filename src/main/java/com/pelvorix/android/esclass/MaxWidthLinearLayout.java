/*
 * Caps a LinearLayout's measured width by rewriting the width spec before the normal measure pass.
 */
package com.pelvorix.android.esclass;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout never measured wider than the width set with setMaxWidth (no cap while it is 0).
 */
public class MaxWidthLinearLayout extends LinearLayout {

	private int maxWidth;

	public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only shrinks: a spec of 800 with a max of 600 becomes 600 in the same mode, while 400
		// stays as it is. The mode is kept so that EXACTLY still forces the width.
		if (maxWidth > 0 && MeasureSpec.getSize(widthMeasureSpec) > maxWidth) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
