/*
 * Converts density-independent pixels to device pixels using the context's display density.
 */
package com.pelvorix.android.util;

import android.content.Context;

public class DensityUtil {

	/**
	 * Rounds to the nearest pixel, e.g. 1 dip at density 2.75 gives 3 px.
	 */
	public static int dipToPx(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
