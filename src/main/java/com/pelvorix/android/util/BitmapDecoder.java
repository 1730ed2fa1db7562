/*
 * Decodes an image file at full size into a Bitmap, using the platform's default options.
 */
package com.pelvorix.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {

	/**
	 * Returns null when the file is missing or not an image.
	 */
	public static Bitmap decode(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
