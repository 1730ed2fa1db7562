/*
 * Schedules delayed work on one shared background thread. Tasks run one at a time, so a long one
 * holds up those that fall due after it.
 */
package com.pelvorix.android.util;

import java.util.concurrent.Delayed;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks after a delay on one background thread. The returned Delayed tells how long is left.
 */
public class TaskScheduler {

	private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	/**
	 * A null task schedules nothing to run, so the result only marks a deadline.
	 */
	public static Delayed schedule(Runnable task, long delay, TimeUnit unit) {
		if (task == null) {
			// A no-op runnable is scheduled instead, so the executor still returns a future whose
			// getDelay counts down.
			task = new Runnable() {
				@Override
				public void run() {
				}
			};
		}
		return executor.schedule(task, delay, unit);
	}
}
