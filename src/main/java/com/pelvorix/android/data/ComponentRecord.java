/*
 * Immutable holder of a component's package and class name, which StartupTask joins into a
 * ComponentName, plus a display label.
 */
package com.pelvorix.android.data;

/**
 * One app component (a receiver) whose enabled state StartupTask sets.
 */
public class ComponentRecord {
	public final String packageName;
	public final String className;
	public final String label;

	public ComponentRecord(String packageName, String className, String label) {
		this.packageName = packageName;
		this.className = className;
		this.label = label;
	}
}
