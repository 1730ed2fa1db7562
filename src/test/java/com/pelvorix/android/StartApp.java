/*
 * Seeds the simulated host with memory figures, two user apps and one cached running process, then
 * launches TaskManager with a launcher intent. After letting it settle, it prints the texts of
 * four home-card views. It then lays out the window at a fixed 1080×1920, draws it with native
 * graphics into a bitmap and writes that bitmap as a PNG; nothing is asserted.
 */
package com.pelvorix.android;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher would, under Robolectric (not a test: run it by name, see
 * README). Prints what the home card shows and saves the window to target/taskmanager.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.memory(3900, 1450);
		// The third argument is computed in long arithmetic, here 12 MiB.
		Host.app("com.example.mail", "Mail", 12L * 1024 * 1024, false);
		Host.app("com.example.maps", "Maps", 30L * 1024 * 1024, false);
		Host.running("com.example.mail", 2101, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		TaskManager activity = Robolectric.buildActivity(TaskManager.class, launcher).setup().get();
		// A long settle so the home card's values are loaded before they are printed.
		Host.settle(3000);

		View root = activity.getWindow().getDecorView();
		for (int id : new int[] {R.id.text_avail_mem, R.id.text_cache_total, R.id.text_enabled_app, R.id.text_power_optim}) {
			TextView text = root.findViewById(id);
			// Any of these views may be absent from the layout; those are skipped.
			if (text != null) {
				System.out.println(text.getText());
			}
		}

		// Exact measure specs fix the layout size without any real screen.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/taskmanager.png");
		// The stream is closed by try-with-resources; the target directory must already exist or
		// the write throws.
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window saved to " + png.getAbsolutePath());
	}
}
