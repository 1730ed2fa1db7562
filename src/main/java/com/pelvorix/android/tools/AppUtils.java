/*
 * Process and platform helpers: running a shell command as root and collecting its output, telling
 * system apps apart, and posting work to the main thread. execute blocks its caller until the
 * command ends, so it belongs off the main thread.
 */
package com.pelvorix.android.tools;

import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppUtils {

	/**
	 * Runs the command in a root shell (su -c) and waits for it. Its output goes into stdout and
	 * stderr when they are not null. Returns the exit code, or -1 when it could not run.
	 */
	public static int execute(String command, StringBuilder stdout, final StringBuilder stderr) {
		try {
			final Process process = new ProcessBuilder("su", "-c", command).start();
			// Closing stdin first tells the command that no input will come.
			process.getOutputStream().close();
			// stderr is read on its own thread so that neither stream can fill up and block the
			// command.
			Thread errorReader = new Thread() {
				@Override
				public void run() {
					readInto(process.getErrorStream(), stderr);
				}
			};
			errorReader.start();
			readInto(process.getInputStream(), stdout);
			// Both readers finish before waitFor, so all the output is in the builders when the
			// exit code is returned.
			errorReader.join();
			return process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
			// -1 also covers a missing su binary, because start then throws IOException.
			return -1;
		} catch (InterruptedException e) {
			// An interrupt while waiting also gives -1.
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Reads the stream to its end, appending its lines to out when out is not null.
	 */
	private static void readInto(InputStream stream, StringBuilder out) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			String line;
			while ((line = reader.readLine()) != null) {
				if (out != null) {
					out.append(line).append('\n');
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The startup manager needs only PackageManager's component states (queryBroadcastReceivers,
	 * get/setComponentEnabledSetting), which every supported API level has.
	 */
	public static boolean hasStartupSupport() {
		return true;
	}

	/**
	 * True for apps of the system image, including updated ones.
	 */
	public static boolean isSystemApp(ApplicationInfo info) {
		// FLAG_UPDATED_SYSTEM_APP is checked too, so a system app that has received an update
		// still counts.
		return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
	}

	public static void runOnUiThread(Runnable runnable) {
		// Always posts, even from the main thread, so the runnable runs later and never inline.
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
