/*
 * Finds the apps whose broadcast receivers respond to six system events (boot completed, user
 * present, connectivity change, package added, package removed and SMS received) and lets the user
 * switch those receivers on or off. reload queries the receivers in a background AsyncTask, groups
 * them by package into AppEntry objects, fills and sorts each StartupEvent's allEntries, then
 * builds a StartupAdapter over the static startupEvents array through applyFilter. The enable and
 * disable actions turn each receiver into a ComponentRecord and pass them to StartupTask. A true
 * result calls refreshList, which reapplies the filter and recounts the title. setFilter and
 * toggleSort reuse the lists already scanned and do not query again.
 */
package com.pelvorix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvorix.android.data.ComponentRecord;
import com.pelvorix.android.tools.AppUtils;
import com.pelvorix.android.tools.StartupTask;
import com.pelvorix.android.util.ToastUtil;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The scan results live in the static startupEvents array rather than in the instance, so every
 * StartupManager reads and rewrites the same lists.
 */
public class StartupManager extends AbstractHomeCard {

	/**
	 * allEntries holds the full sorted scan result for this event. shownEntries is the filtered
	 * subset the adapter shows, whatever the entries' state.
	 */
	static class StartupEvent {
		int titleResId;
		String action;
		/**
		 * Set only for the two package events, which use a package: URI. The query intent then
		 * carries that scheme, so receivers that filter on it can match.
		 */
		Uri data;

		List<AppEntry> allEntries;
		List<AppEntry> shownEntries;

		StartupEvent(int titleResId, String action, Uri data) {
			this.titleResId = titleResId;
			this.action = action;
			this.data = data;
			allEntries = new LinkedList<AppEntry>();
			shownEntries = new LinkedList<AppEntry>();
		}
	}

	/**
	 * Skipped by every scan and by bindIcon. Matching is an exact comparison of the whole package
	 * name, so a longer name that starts with one of these is not covered.
	 */
	static private List<String> protectedPackages = new LinkedList<String>();

	static {
		protectedPackages.add("android");
		protectedPackages.add("system");
		protectedPackages.add("com.android.phone");

		protectedPackages.add("android.process.acore");
		protectedPackages.add("com.android.inputmethod.latin");

		protectedPackages.add("com.pelvorix.android.pop");
		protectedPackages.add("com.pelvorix.android.safer");
		protectedPackages.add("com.pelvorix.android");
	}

	private static StartupEvent[] startupEvents = null;
	static {
		// The order of this array sets the order of the groups in the list, and each scan walks
		// the events in this order.
		StartupEvent[] events = { new StartupEvent(R.string.startup_boot_completed,
				Intent.ACTION_BOOT_COMPLETED, null), new StartupEvent(
				R.string.startup_user_present, Intent.ACTION_USER_PRESENT, null),
				new StartupEvent(R.string.startup_connectivity_changed,
						"android.net.conn.CONNECTIVITY_CHANGE", null), new StartupEvent(
						R.string.startup_package_added, Intent.ACTION_PACKAGE_ADDED,
						Uri.parse("package://")), new StartupEvent(R.string.startup_package_removed,
						Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package://")),
				new StartupEvent(R.string.startup_sms_received, "android.provider.Telephony.SMS_RECEIVED", null) };
		startupEvents = events;
	}

	/**
	 * Events without a data URI get an action-only intent.
	 */
	private static Intent BuildIntent(StartupEvent event) {
		Intent intent = null;
		if (event.data != null) {
			intent = new Intent(event.action, event.data);
		} else {
			intent = new Intent(event.action);
		}
		return intent;
	}

	/**
	 * Returns three counts. The first is the number of distinct packages with a receiver not set
	 * to COMPONENT_ENABLED_STATE_DISABLED. The second is the number with a disabled receiver. The
	 * third is the number of non-system packages among the first. A package with a disabled boot
	 * receiver and a default one counts once in each of the first two, so those two can add up to
	 * more than the number of packages.
	 */
	public static int[] countStartupApps(Context context) {
		HashMap<String, AppEntry> enabledEntries = new HashMap<String, AppEntry>();
		HashMap<String, AppEntry> disabledEntries = new HashMap<String, AppEntry>();
		int thirdParty = 0;
		for (StartupEvent event : startupEvents) {
			Intent intent = BuildIntent(event);
			PackageManager packageManager = context.getPackageManager();
			// GET_DISABLED_COMPONENTS keeps receivers that are already switched off in the result,
			// so they can still be counted and turned back on.
			List<ResolveInfo> appList = packageManager.queryBroadcastReceivers(intent,
					PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_RECEIVERS);
			for (ResolveInfo app : appList) {
				if (protectedPackages.contains(app.activityInfo.packageName)) {
					continue;
				}
				ComponentName cn = new ComponentName(app.activityInfo.packageName,
						app.activityInfo.name);
				// The state is read per component, not per package, which is how one package can
				// land in both maps.
				int ecs = packageManager.getComponentEnabledSetting(cn);
				AppEntry entry = null;
				if (ecs == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
					// Keyed by package, so several receivers, or one receiver listed under several
					// events, add only one entry.
					if (!disabledEntries.containsKey(app.activityInfo.packageName)) {
						entry = new AppEntry(app.loadIcon(packageManager),
								app.activityInfo.applicationInfo.loadLabel(packageManager)
										.toString(), app.activityInfo.packageName,
								AppUtils.isSystemApp(app.activityInfo.applicationInfo));
						disabledEntries.put(app.activityInfo.packageName, entry);
					}
				} else {
					if (!enabledEntries.containsKey(app.activityInfo.packageName)) {
						entry = new AppEntry(app.loadIcon(packageManager),
								app.activityInfo.applicationInfo.loadLabel(packageManager)
										.toString(), app.activityInfo.packageName,
								AppUtils.isSystemApp(app.activityInfo.applicationInfo));
						enabledEntries.put(app.activityInfo.packageName, entry);
						// thirdParty grows only when a package first enters the enabled map, so it
						// never exceeds the first count.
						if (!AppUtils.isSystemApp(app.activityInfo.applicationInfo)) {
							thirdParty ++;
						}
					}
				}
			}
		}

		return new int[] { enabledEntries.size(), disabledEntries.size(), thirdParty };
	}

	/**
	 * Uses the default locale's collation, so labels sort in a locale-aware order rather than by
	 * raw char values.
	 */
	static private final Collator collator = Collator.getInstance();
	private PackageManager packageManager = null;
	/**
	 * Filled during the background scan, with each package capped at 2, and cleared at the end of
	 * every event.
	 */
	private HashMap<String, Integer> enabledCounts = new HashMap<String, Integer>();

	/**
	 * Working map for the scan. Because reload clears it for each event, after a scan it holds
	 * only the last event's entries. setAppsEnabled also puts re-enabled entries back into it.
	 */
	HashMap<String, AppEntry> appEntries = new HashMap<String, AppEntry>();
	StartupAdapter adapter;
	private View progressView;
	private ExpandableListView listView;
	View enabledPanel;
	private TextView titleView;
	/**
	 * 1 gives ascending labels and -1 descending. compareEntries multiplies only the label
	 * comparison by it, so the system and disabled grouping stays fixed.
	 */
	int sortOrder = 1;
	/**
	 * Binds compareEntries to this instance so Collections.sort sees the current sortOrder.
	 */
	private final Comparator<AppEntry> entryComparator = new Comparator<AppEntry>() {
		@Override
		public final int compare(AppEntry a, AppEntry b) {
			return compareEntries(a, b);
		}
	};
	TextFilter startupFilter;

	/**
	 * Stored with setTag so a recycled group row skips findViewById.
	 */
	static class GroupHolder {
		TextView labelView;
	}

	/**
	 * Cached per recycled child row in the same way as GroupHolder.
	 */
	static class ChildHolder {
		ImageView iconView;
		TextView nameView;
		TextView tipsView;
		View detailView;
		ImageView buttonView;
	}

	/**
	 * Holds one package's receivers for a single event. reload sets disabled from the first
	 * receiver of the package it meets, and the enable and disable calls overwrite it.
	 */
	static class AppEntry {
		Drawable icon;
		String label;
		boolean system;
		boolean disabled;
		String packageName;

		List<ResolveInfo> receivers = new LinkedList<ResolveInfo>();

		AppEntry(Drawable icon, String label, String packageName, boolean system) {
			this.icon = icon;
			this.label = label;
			this.packageName = packageName;
			this.system = system;
		}

		/**
		 * Skips a ResolveInfo already in the list. The row label shows receivers.size(), so a
		 * repeat would inflate that number.
		 */
		void addReceiver(ResolveInfo info) {
			if (!receivers.contains(info)) {
				receivers.add(info);
			}
		}
	}
	
	public StartupManager(Activity activity, ViewGroup mainView) {
		this(activity, mainView, true);
	}

	public StartupManager(Activity activity, ViewGroup mainView, boolean enabled) {
		super(activity, mainView, enabled);
		// Without root the notice replaces the list, but the views are still wired and the scan
		// below still runs.
		if (IgnoreListEditor.isRootAvailable(activity)) {
			findViewById(R.id.no_root_access).setVisibility(View.GONE);
			findViewById(R.id.list).setVisibility(View.VISIBLE);

		} else {
			findViewById(R.id.no_root_access).setVisibility(View.VISIBLE);
			findViewById(R.id.list).setVisibility(View.GONE);
		}
		packageManager = mActivity.getPackageManager();

		enabledPanel = findViewById(R.id.startup_enabled_list);

		listView = enabledPanel.findViewById(android.R.id.list);
		// A transparent selector and cache hint stop rows from showing a highlight or a solid
		// background while scrolling.
		listView.setSelector(android.R.color.transparent);
		listView.setCacheColorHint(Color.TRANSPARENT);
		titleView = (TextView) findViewById(R.id.startup_enabled_title);
		progressView = findViewById(R.id.enable_list_panel).findViewById(R.id.progress);
		// Runs the first scan at construction. The list stays hidden behind the progress view
		// until onPostExecute.
		reload();
	}

	/**
	 * Shows a dialog with the event's action and one line per receiver class of the entry. The
	 * content is wrapped in a ScrollView so a long list can scroll.
	 */
	private void showComponents(AppEntry entry, String action) {
		View v = mInflater.inflate(R.layout.startup_detail, null);
		LinearLayout receiversView = v.findViewById(R.id.component_list_panel);
		TextView name = v.findViewById(R.id.intent_action_name);
		name.setText(action);

		for (ResolveInfo info : entry.receivers) {
			TextView tv = new TextView(mActivity);
			tv.setText("- " + info.activityInfo.name);
			receiversView.addView(tv);
		}
		ScrollView scrollPanel = new ScrollView(mActivity);
		scrollPanel.addView(v);
		new AlertDialog.Builder(mActivity).setIcon(android.R.drawable.ic_dialog_info).setTitle(
				getString(R.string.startup_event)).setView(scrollPanel).setNegativeButton(
				R.string.ok, null).show();
	}

	/**
	 * Collects the non-system receivers that are not disabled (the default state counts as enabled,
	 * as in countStartupApps) and hands them to StartupTask with false. The callback runs only when
	 * the task reports true.
	 */
	public static void loadStartupItems(final Activity activity, final HomePageView.DoneCallback callback) {
		
		// Unlike reload, one map spans all events, so a package gets a single entry for every
		// receiver it has. A receiver that handles two events is still added to components twice,
		// once per query.
		HashMap<String, AppEntry> appEntries = new HashMap<String, AppEntry>();
		List<ComponentRecord> components = new LinkedList<ComponentRecord>();

		for (StartupEvent event : startupEvents) {
			Intent intent = BuildIntent(event);
			PackageManager packageManager = activity.getPackageManager();
			List<ResolveInfo> appList = packageManager.queryBroadcastReceivers(intent,
					PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_RECEIVERS);
			for (ResolveInfo app : appList) {
				if (protectedPackages.contains(app.activityInfo.packageName)) {
					continue;
				}
				ComponentName cn = new ComponentName(app.activityInfo.packageName,
						app.activityInfo.name);

				if (AppUtils.isSystemApp(app.activityInfo.applicationInfo)) {
					continue;
				}
				// disabled components are left out; the default state counts as enabled
				int ecs = packageManager.getComponentEnabledSetting(cn);
				if (ecs == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
					continue;
				}
				if (!appEntries.containsKey(app.activityInfo.packageName)) {
					AppEntry entry = new AppEntry(app.loadIcon(packageManager),
							app.activityInfo.applicationInfo.loadLabel(packageManager)
									.toString(), app.activityInfo.packageName,
							AppUtils.isSystemApp(app.activityInfo.applicationInfo));
					appEntries.put(app.activityInfo.packageName, entry);
				}
				appEntries.get(app.activityInfo.packageName).addReceiver(app);
				components.add(new ComponentRecord(app.activityInfo.packageName, app.activityInfo.name,
						app.loadLabel(packageManager).toString()));

			}
		}

		// Sizing the array to the list lets toArray fill it instead of allocating a new one.
		ComponentRecord[] componentArray = new ComponentRecord[components.size()];
		// The trailing false passed to execute is the same enabled value that setAppsEnabled
		// passes when it disables apps.
		new StartupTask(activity, false) {
			@Override
			protected void onResult(Boolean result) {
				if (result) {
					callback.onDone();
				}
				// super.onResult runs whether or not the callback fired.
				super.onResult(result);
			}
			
		}.execute(components.toArray(componentArray), false);
	}
	
	/**
	 * Builds one ComponentRecord per receiver of the entry, records the new state on the entry and
	 * runs StartupTask on the array. The list refreshes only on a true result.
	 */
	private void setAppEnabled(final AppEntry appEntry, final boolean enabled) {
		ComponentRecord[] components = new ComponentRecord[appEntry.receivers.size()];
		for (int j = 0; j < appEntry.receivers.size(); j++) {
			ResolveInfo app = appEntry.receivers.get(j);
			components[j] = new ComponentRecord(app.activityInfo.packageName, app.activityInfo.name,
					app.loadLabel(packageManager).toString());
		}

		// The flag changes before the task runs, so a refresh draws the row with the requested
		// state.
		if (enabled) {
			appEntry.disabled = false;
		} else {
			appEntry.disabled = true;
		}
		new StartupTask(mActivity) {
			@Override
			protected void onResult(Boolean result) {
				if (result) {
					refreshList();
				}
				super.onResult(result);
			}
		}.execute(components, enabled);
	}

	/**
	 * Null or empty input shows the done message with a count of 0 and starts no task.
	 */
	private void setAppsEnabled(final List<AppEntry> appEntries, final boolean enabled) {
		if (appEntries == null || appEntries.size() <= 0) {
			ToastUtil.show(mActivity, MessageFormat.format(getString(R.string.msg_done_startup), 0), Toast.LENGTH_LONG);
			return;
		}
		List<ComponentRecord> components = new LinkedList<ComponentRecord>();
		for (AppEntry appEntry : appEntries) {
			for (int j = 0; j < appEntry.receivers.size(); j++) {
				ResolveInfo app = appEntry.receivers.get(j);
				components.add(new ComponentRecord(app.activityInfo.packageName,
						app.activityInfo.name, app.loadLabel(packageManager).toString()));
			}
			// Only the enabling branch puts the entry back into the appEntries field. Disabling
			// only marks it.
			if (enabled) {
				appEntry.disabled = false;
				this.appEntries.put(appEntry.packageName, appEntry);
			} else {
				appEntry.disabled = true;
			}
		}

		ComponentRecord[] componentArray = new ComponentRecord[components.size()];
		new StartupTask(mActivity) {
			@Override
			protected void onResult(Boolean result) {
				if (result) {
					refreshList();
					// The toast appears only after disabling and counts entries, not receivers.
					// For example, three apps with five receivers in total report 3.
					if (!enabled) {
						ToastUtil.show(
								mActivity,
								MessageFormat.format(getString(R.string.msg_done_startup),
										appEntries.size()), Toast.LENGTH_LONG);
					}
				} 
				super.onResult(result);
			}
		}.execute(components.toArray(componentArray), enabled);
	}

	/**
	 * Events are the groups and each event's shownEntries are the children. It reads the array it
	 * is given directly, so callers must call setData and notify after changing the lists.
	 */
	class StartupAdapter extends BaseExpandableListAdapter {

		private LayoutInflater inflater;
		private StartupEvent[] groups;
		private Drawable downArrow;
		private Drawable upArrow;
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		/**
		 * When false, getChildView leaves the tips text and colours as the layout set them.
		 */
		private boolean showTips = false;

		public StartupAdapter(Context context, StartupEvent[] g, boolean tips) {
			super();
			inflater = LayoutInflater.from(context);
			setData(g);
			showTips = tips;
			downArrow = context.getResources().getDrawable(R.drawable.access_tab_down);
			upArrow = context.getResources().getDrawable(R.drawable.access_tab_up);
		}

		/**
		 * Binds the per-row action button. It does nothing here and is overridden in reload.
		 */
		protected void bindIcon(AppEntry appEntry, ImageView iconView) {

		}

		public void setData(StartupEvent[] g) {
			groups = g;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groups[groupPosition].shownEntries.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are just positions, which agrees with hasStableIds returning false.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			ChildHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item, null);

				holder = new ChildHolder();
				holder.iconView = convertView.findViewById(R.id.app_icon);
				holder.nameView = convertView.findViewById(R.id.app_name);
				holder.detailView = convertView.findViewById(R.id.item_detial);
				holder.tipsView = convertView.findViewById(R.id.app_startup_tips);
				holder.buttonView = convertView.findViewById(R.id.item_button);
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}

			final AppEntry entry = groups[groupPosition].shownEntries.get(childPosition);
			// The listener is replaced on every bind, so a recycled row opens the dialog for its
			// current entry and event.
			holder.detailView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showComponents(entry, groups[groupPosition].action);
				}
			});
			bindIcon(entry, holder.buttonView);
			holder.iconView.setImageDrawable(entry.icon);
			// Shows the label with the receiver count for this event, for example "Foo (3)" for
			// three receivers.
			holder.nameView.setText(entry.label + " (" + entry.receivers.size() + ")");
			// setFlags replaces the whole flag set in both branches, so a recycled row never keeps
			// the previous entry's strike-through.
			if (entry.disabled) {
				holder.nameView.getPaint().setFlags(TextPaint.STRIKE_THRU_TEXT_FLAG);
			} else {
				holder.nameView.getPaint().setFlags(0);
			}

			// System entries always get the warning colour and tip. Non-system entries get black
			// text and a tip that depends on whether they are disabled. Every branch sets both
			// colours, so recycled rows keep none of the previous row's colours.
			if (showTips) {
				if (entry.system) {
					holder.nameView.setTextColor(0xffd23b00);
					holder.tipsView.setText(R.string.text_startup_tips_sys_able);
					holder.tipsView.setTextColor(0xffd23b00);
				} else {
					holder.nameView.setTextColor(Color.BLACK);
					if (entry.disabled) {
						holder.tipsView.setText(R.string.text_disabled);
						holder.tipsView.setTextColor(Color.BLACK);
					} else {
						holder.tipsView.setText(R.string.text_startup_tips_disable);
						holder.tipsView.setTextColor(0xffd23b00);
					}
				}
			}

			return convertView;

		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groups[groupPosition].shownEntries.size();
		}

		@Override
		public Object getGroup(int groupPosition) {

			return null;
		}

		@Override
		public int getGroupCount() {
			return groups.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			GroupHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_group_item, null);
				holder = new GroupHolder();
				holder.labelView = convertView.findViewById(R.id.label);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			// Counts shownEntries, so with a filter active the number shrinks to the matching
			// entries only.
			holder.labelView.setText(getString(groups[groupPosition].titleResId) + "("
					+ groups[groupPosition].shownEntries.size() + ")");
			// Looked up on every bind instead of being cached in GroupHolder.
			ImageView arrowView = convertView.findViewById(R.id.indicator);
			if (isExpanded) {
				arrowView.setImageDrawable(upArrow);
			} else {
				arrowView.setImageDrawable(downArrow);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows take no selection. Clicks go to the detail view and the button.
			return false;
		}
	}

	/**
	 * Clears the previous results on the UI thread before the task starts, so nothing shows stale
	 * entries during the scan.
	 */
	private void reload() {

		enabledCounts.clear();
		for (StartupEvent event : startupEvents) {
			event.allEntries.clear();
		}
		appEntries.clear();

		titleView.setText(R.string.msg_scaning);
		progressView.setVisibility(View.VISIBLE);
		enabledPanel.setVisibility(View.GONE);

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				for (StartupEvent event : startupEvents) {
					// Cleared per event, so each event builds its own AppEntry objects. A package
					// under two events gets two separate entries, each with its own disabled flag.
					appEntries.clear();
					Intent intent = BuildIntent(event);
					List<ResolveInfo> appList = packageManager.queryBroadcastReceivers(intent,
							PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_RECEIVERS);
					for (ResolveInfo app : appList) {
						if (protectedPackages.contains(app.activityInfo.packageName)) {
							continue;
						}
						// Counts receivers per package and stops at 2. For example, three
						// receivers in one event give 1, then 2, then 2.
						Integer count = enabledCounts.get(app.activityInfo.packageName);
						if (count == null) {
							enabledCounts.put(app.activityInfo.packageName, new Integer(1));
						} else {
							if (count.intValue() < 2) {
								enabledCounts.put(app.activityInfo.packageName, new Integer(count
										.intValue() + 1));
							}
						}

						ComponentName cn = new ComponentName(app.activityInfo.packageName,
								app.activityInfo.name);
						if (!appEntries.containsKey(app.activityInfo.packageName)) {
							AppEntry entry = new AppEntry(app.loadIcon(packageManager),
									app.activityInfo.applicationInfo.loadLabel(packageManager)
											.toString(), app.activityInfo.packageName,
									AppUtils.isSystemApp(app.activityInfo.applicationInfo));
							// Read only for the first receiver of a package in this event, so
							// disabled follows that receiver even if later receivers differ.
							int ecs = packageManager.getComponentEnabledSetting(cn);
							entry.disabled = (ecs == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

							appEntries.put(app.activityInfo.packageName, entry);
						}

						appEntries.get(app.activityInfo.packageName).addReceiver(app);
					}
					enabledCounts.clear();
					event.allEntries.addAll(appEntries.values());
					// Sorted with the sortOrder current at scan time. toggleSort re-sorts later.
					Collections.sort(event.allEntries, entryComparator);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void res) {
				// applyFilter fills shownEntries before the adapter first reads them. The
				// anonymous subclass wires the row button.
				adapter = new StartupAdapter(mActivity, applyFilter(startupEvents), true) {
					@Override
					protected void bindIcon(final AppEntry appEntry, ImageView iconView) {
						if (iconView == null) {
							return;
						}
						// Protected packages get a disabled button and no new listener.
						if (protectedPackages.contains(appEntry.packageName)) {
							iconView.setEnabled(false);
							return;
						}

						iconView.setEnabled(true);
						// A disabled entry shows the start icon, and a click enables it. Otherwise
						// the forbid icon disables it, and system entries first ask for
						// confirmation.
						if (appEntry.disabled) {
							iconView.setImageResource(R.drawable.icon_start);
							iconView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									setAppEnabled(appEntry, true);
								}
							});
						} else {
							iconView.setImageResource(R.drawable.icon_forb);
							iconView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (appEntry.system) {
										new AlertDialog.Builder(mActivity).setTitle(
												R.string.warning).setMessage(
												R.string.confirm_sys_disable).setIcon(
												android.R.drawable.ic_dialog_alert).setPositiveButton(
												android.R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int which) {
														setAppEnabled(appEntry, false);
													}
												}).setNegativeButton(android.R.string.cancel,
												null).create().show();
									} else {
										setAppEnabled(appEntry, false);
									}
								}
							});
						}
					}
				};
				adapter.counts = enabledCounts;
				listView.setAdapter(adapter);
				// The blank indicator hides the built-in one, since getGroupView draws its own
				// arrow.
				listView.setGroupIndicator(mActivity.getResources().getDrawable(R.drawable.blank));
				// The title uses a fresh countStartupApps query on the UI thread. It counts
				// distinct packages with an enabled receiver across all events, including system
				// ones.
				String countText = MessageFormat.format(
						getString(R.string.startup_enabled_label), countStartupApps(mActivity)[0]);
				titleView.setText(countText);
				progressView.setVisibility(View.GONE);
				enabledPanel.setVisibility(View.VISIBLE);
			}
		}.execute();
	}

	/**
	 * Posts to the UI thread so it can be called from a task callback. adapter is set only in
	 * onPostExecute, so reload must have finished first. Entries are not queried again: their
	 * disabled flags come from the enable and disable calls.
	 */
	public void refreshList() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.setData(applyFilter(startupEvents));
				((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
				String countText = MessageFormat.format(
						getString(R.string.startup_enabled_label), countStartupApps(mActivity)[0]);
				titleView.setText(countText);
			}
		});
	}

	/**
	 * The filter is kept even before the adapter exists, so the first onPostExecute applies it.
	 */
	public void setFilter(String filter) {
		if (startupFilter == null) {
			startupFilter = new TextFilter();
		}
		startupFilter.setFilter(filter);
		if (adapter != null) {
			adapter.setData(applyFilter(startupEvents));
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds each event's shown list from allEntries, so an event whose allEntries is now empty
	 * shows an empty list. A filtered result replaces the list object, while an unfiltered
	 * one refills the existing list in place. The shared static array is modified and returned as
	 * is.
	 */
	protected StartupEvent[] applyFilter(StartupEvent[] originalEvents) {
		for (StartupEvent event : originalEvents) {
			List<AppEntry> originEntries = event.allEntries;

			if (originEntries != null) {
				// Matches on the label only. The package name is not tested.
				if (startupFilter != null && !startupFilter.isEmpty()) {
					ArrayList<AppEntry> filterEntries = new ArrayList<AppEntry>();
					for (int i = 0; i < originEntries.size(); i++) {
						if (startupFilter.matches(event.allEntries.get(i).label)) {
							filterEntries.add(event.allEntries.get(i));
						}
					}
					event.shownEntries = filterEntries;
				} else {
					event.shownEntries.clear();
					event.shownEntries.addAll(originEntries);
				}
			}
		}
		return originalEvents;
	}

	/**
	 * Non-system entries sort before system ones. Within the same kind, disabled entries come
	 * first, then labels by collator times sortOrder. With sortOrder -1, enabled apps A and B sort
	 * as B then A, but a disabled C still comes before both.
	 */
	private int compareEntries(AppEntry a, AppEntry b) {
		if (a.system == b.system) {
			if (a.disabled != b.disabled) {
				return a.disabled ? -1 : 1;
			}
			return sortOrder * collator.compare(a.label, b.label);
		} else {
			return a.system ? 1 : -1;
		}
	}

	public void toggleSort() {
		sortOrder = sortOrder * -1;
		for (StartupEvent event : startupEvents) {
			// Lists with fewer than two entries cannot change order, so they are skipped.
			if (event.allEntries == null || event.allEntries.size() < 2) {
				continue;
			}
			Collections.sort(event.allEntries, entryComparator);
		}
		if (adapter != null) {
			// Re-filters so shownEntries follows the new order of allEntries.
			adapter.setData(applyFilter(startupEvents));
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected int getViewResId() {
		return R.layout.startup_man;
	}

	/**
	 * Collects every non-system entry that is not disabled, across all events. Each event has its
	 * own entries, so a package listed under two events is added twice, and the done toast counts
	 * it twice.
	 */
	@Override
	public void oneclickAction() {
		List<AppEntry> appEntries = new LinkedList<AppEntry>();
		for (StartupEvent event : startupEvents) {
			if (event.allEntries == null || event.allEntries.size() < 1) {
				continue;
			}
			for (int i = 0; i < event.allEntries.size(); i++) {
				AppEntry app = event.allEntries.get(i);
				if (!app.system && !app.disabled) {
					appEntries.add(app);
				}
			}
		}
		setAppsEnabled(appEntries, false);
	}

	@Override
	public void refresh() {
		// Performs a full rescan, dropping all state gathered so far.
		reload();
	}

	@Override
	public boolean searchAble() {
		return true;
	}
}
