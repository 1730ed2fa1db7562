/*
 * Lets toasts be shown from any thread by checking the current looper and posting to the main one
 * when needed. The int overloads look up the text first.
 */
package com.pelvorix.android.util;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.pelvorix.android.tools.AppUtils;

/**
 * Shows a toast from any thread: off the main thread it is posted to the main looper.
 */
public class ToastUtil {

	public static void show(final Context context, final CharSequence text, final int duration) {
		// A thread without a looper gets null here, so it also takes the posting branch.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
		} else {
			AppUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}

	public static void show(Context context, int resId, int duration) {
		// getText keeps any styling from the string resource.
		show(context, context.getText(resId), duration);
	}

	public static void showRes(Context context, int resId, int duration) {
		show(context, resId, duration);
	}
}
