/*
 * Lists the running apps a mode 2 kill would end, each row showing its pid. refresh builds the
 * list through TaskManager.getKillList on a background thread and swaps it into the adapter on the
 * UI thread. The one-click action runs the kill and lists again when it ends. bindRow is shared
 * with CacheListView, which fills the detail text with a cache size.
 */
package com.pelvorix.android;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvorix.android.animation.KillProcessData.ProcessInfo;

import java.util.List;

/**
 * Page 1: the running apps a kill (mode 2) would end. The one-click action ends them and lists
 * again.
 */
public class TaskListView extends AbstractHomeCard
{
	private ArrayAdapter<ProcessInfo> adapter;

	public TaskListView(Activity activity, ViewGroup layout)
	{
		super(activity, layout, true);

		adapter = new ArrayAdapter<ProcessInfo>(activity, R.layout.running_app_item)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				ProcessInfo info = getItem(position);
				// The pid, as the kill result screen shows it in the same row.
				return bindRow(convertView, parent, info.appInfo, info.pid + "");
			}
		};
		((ListView) findViewById(R.id.task_list)).setAdapter(adapter);
	}

	/**
	 * A running_app_item row: the app's icon and label, and the detail text.
	 */
	static View bindRow(View convertView, ViewGroup parent, ApplicationInfo appInfo, CharSequence detail)
	{
		// A recycled row is reused as it is. A new row is inflated against the parent for its
		// layout params but not attached, because the list attaches it.
		View view = convertView != null ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(R.layout.running_app_item, parent, false);
		PackageManager pm = parent.getContext().getPackageManager();
		((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(pm.getApplicationIcon(appInfo));
		((TextView) view.findViewById(R.id.app_label)).setText(pm.getApplicationLabel(appInfo));
		((TextView) view.findViewById(R.id.mem_occupied)).setText(detail);
		return view;
	}

	@Override
	protected int getViewResId()
	{
		return R.layout.task_page;
	}

	/**
	 * Reads the list on a background thread and shows it on the UI thread.
	 */
	@Override
	public void refresh()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<ProcessInfo> processes = TaskManager.getKillList(mActivity, 2);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.clear();
						adapter.addAll(processes);
					}
				});
			}
		}).start();
	}

	@Override
	public void oneclickAction()
	{
		// onFinished runs on the kill's thread. refresh starts another thread and posts its result
		// back to the UI thread, so it can be called from there.
		TaskManager.killTasks(mActivity, 2, new TaskManager.KillCallback() {
			@Override
			public void onFinished(int mb) {
				refresh();
			}
		});
	}
}
