/*
 * Shows a two-screen dialog listing installed applications, split into system and user apps, from
 * which the user adds packages to one of two stored lists chosen by mode. The constructor sets the
 * title, inflates the tabbed layout and wires both lists with empty adapters. It then starts
 * loadApps, which filters and splits the installed apps on a worker thread and posts the results
 * through the shared Handler to both adapters. Tapping a row's button stores the package, removes
 * it from the adapter's list and rebinds. show() reruns the load once whenever reloadPending is
 * set.
 */
package com.pelvorix.android.ui.ignore;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvorix.android.R;
import com.pelvorix.android.RealViewSwitcher;
import com.pelvorix.android.IgnoreListStore;
import com.pelvorix.android.IgnoreListEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IgnoreListDialog extends CommonDialog {
	Handler handler;
	/**
	 * 1 selects the ignore list; any other value selects the kill-only list, both for the title
	 * and for isInList.
	 */
	int mode;

	/**
	 * Keyed by package name and kept for the dialog's lifetime, so icons survive later reloads.
	 */
	private HashMap<String, Drawable> iconCache;

	PackageManager packageManager;

	View systemTab;
	TranslateAnimation systemOutAnim;
	TranslateAnimation systemInAnim;

	View userTab;
	TranslateAnimation userOutAnim;
	TranslateAnimation userInAnim;

	protected View systemPanel;
	protected View userPanel;
	private RealViewSwitcher viewSwitcher;
	/**
	 * Consumed by show(): when set, the next show clears it and reloads the app lists once.
	 */
	protected boolean reloadPending = false;

	/**
	 * Called from initViews during construction, so an override runs before the subclass's own
	 * fields are initialised.
	 */
	protected int getLayoutId() {
		return R.layout.add_ignore;
	}

	/**
	 * The adapters must exist before loadApps posts results, so initViews runs first. The handler
	 * must be created before the worker starts. iconCache and packageManager are set before any
	 * row can bind, since the adapters hold no apps until the load finishes.
	 */
	public IgnoreListDialog(Context context, int mode) {
		super(context);
		this.mode = mode;

		setTitle(mode == 1 ? R.string.text_add_ignore_list : R.string.text_add_killonly_list);

		initViews(context);

		setSingleButton(getString(R.string.menu_done), null);

		iconCache = new HashMap<String, Drawable>();
		packageManager = context.getPackageManager();

		// A Handler built with no looper argument binds to the constructing thread, so work posted
		// from the loader runs on that thread.
		handler = new Handler();
		loadApps();
	}

	protected void initViews(Context context) {
		View view = LayoutInflater.from(context).inflate(getLayoutId(), null);
		// Sets a 1000 pixel minimum width on the inflated content.
		view.setMinimumWidth(1000);
		setContentView(view);

		systemPanel = findViewById(R.id.system_app_panel);
		userPanel = findViewById(R.id.user_app_panel);

		viewSwitcher = findViewById(R.id.content_main);
		viewSwitcher.setScrollEnabled(false);
		viewSwitcher.setChildrenHidden(new boolean[] { false, false });
		viewSwitcher.setOnScreenSwitchListener(new RealViewSwitcher.OnScreenSwitchListener() {

			@Override
			public void onSwitchFinished(int screen) {
			}

			@Override
			public void onSwitchStarted(int screen) {
			}

			// Screen 0 is the system list and screen 1 the user list; the tab for the screen now
			// shown is left bare and the other tab gets the default background.
			@Override
			public void onScreenSwitched(int screen) {
				if (screen == 0) {
					userTab.setBackgroundDrawable(context.getResources().getDrawable(
							R.color.popupbox_tab_bg_default));
					systemTab.setBackgroundDrawable(null);
				} else {
					systemTab.setBackgroundDrawable(context.getResources().getDrawable(
							R.color.popupbox_tab_bg_default));
					userTab.setBackgroundDrawable(null);
				}

			}

			@Override
			public void onScrolled(int screen, float offset) {

			}

			@Override
			public void onSwitchCancelled(int screen) {
			}
		});

		setupSystemTab();
		setupUserTab();

		setupSystemList();
		setupUserList();
	}

	public void setReloadPending(boolean reloadPending) {
		this.reloadPending = reloadPending;
	}

	protected void setupSystemList() {
		ListView listview = findViewById(R.id.sys_list);
		systemAdapter = new AppListAdapter(true);
		listview.setAdapter(systemAdapter);
	}

	/**
	 * Starts with the user tab drawn with the default background and no background set on the
	 * system tab, the look that onScreenSwitched gives screen 0.
	 */
	private void setupUserTab() {
		userTab = findViewById(R.id.tool_user);
		userTab.setBackgroundDrawable(context.getResources().getDrawable(
				R.color.popupbox_tab_bg_default));
		userTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Acts only when the system screen (0) is showing, so repeated taps on the user
				// tab do nothing.
				if (viewSwitcher.getCurrentScreen() == 0) {

					// The animations are built on first use and then reused. Over 500 ms the
					// incoming screen moves from one own-width to the right (1.0) into place, and
					// the outgoing one moves one own-width to the left (-1.0).
					if (userOutAnim == null) {
						userOutAnim = new TranslateAnimation(
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
						userOutAnim.setDuration(500);
						userInAnim = new TranslateAnimation(
								TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
						userInAnim.setDuration(500);
					}
					viewSwitcher.setOutAnimation(userOutAnim);
					viewSwitcher.setInAnimation(userInAnim);
					systemTab.setBackgroundDrawable(context.getResources().getDrawable(
							R.color.popupbox_tab_bg_default));
					userTab.setBackgroundDrawable(null);
					viewSwitcher.setCurrentScreen(1);
				}
			}
		});
	}

	private void setupSystemTab() {
		systemTab = findViewById(R.id.tool_system);
		systemTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only from the user screen (1), switching back to the system screen (0).
				if (viewSwitcher.getCurrentScreen() == 1) {
					// Mirror of the user tab. Starting at -1.0 slides the screen in from the left,
					// and the outgoing one slides away to the right.
					if (systemOutAnim == null) {
						systemOutAnim = new TranslateAnimation(
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
						systemOutAnim.setDuration(500);
						systemInAnim = new TranslateAnimation(
								TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
						systemInAnim.setDuration(500);
					}
					viewSwitcher.setOutAnimation(systemOutAnim);
					viewSwitcher.setInAnimation(systemInAnim);
					userTab.setBackgroundDrawable(context.getResources().getDrawable(
							R.color.popupbox_tab_bg_default));

					systemTab.setBackgroundDrawable(null);
					viewSwitcher.setCurrentScreen(0);
				}

			}
		});
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	List<ApplicationInfo> systemApps;
	List<ApplicationInfo> userApps;
	AppListAdapter systemAdapter;
	AppListAdapter userAdapter;

	class AppListAdapter extends BaseAdapter {

		boolean systemList = false;

		public AppListAdapter(boolean systemList) {
			this.systemList = systemList;
		}

		List<ApplicationInfo> apps;

		/**
		 * Keeps the caller's list itself, so removals made in a row's click handler also change
		 * systemApps or userApps.
		 */
		public void setApps(List<ApplicationInfo> apps) {
			this.apps = apps;
		}

		public int getCount() {
			return apps != null ? apps.size() : 0;
		}

		public Object getItem(int position) {
			return apps.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// The ViewHolder is stored in the row's tag, so recycled rows skip the findViewById
			// calls and the one-time text color and button image setup.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.ignore_list_item_view,
						null);
				holder = new ViewHolder();
				holder.icon = convertView.findViewById(R.id.icon);
				holder.label = convertView.findViewById(R.id.pkgname);
				holder.label.setTextColor(Color.BLACK);
				holder.button = (ImageView) convertView
						.findViewById(R.id.taskman_list_item_button);
				holder.button.setImageDrawable(context.getResources().getDrawable(
						R.drawable.icon_new));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ApplicationInfo appInfo = apps.get(position);
			try {
				// The icon is loaded once per package; later binds of that package reuse the
				// cached drawable.
				Drawable icon = iconCache.get(appInfo.packageName);
				if (icon == null) {
					icon = packageManager.getApplicationIcon(appInfo);
					iconCache.put(appInfo.packageName, icon);
				}
				holder.icon.setImageDrawable(icon);

				final String pkgStr = appInfo.packageName;
				// The label is looked up again on every bind and is not cached. The lookup takes
				// uninstalled packages that kept their data, as the list does.
				String label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(
						appInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES)).toString();
				holder.label.setText(label);

				holder.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Adds to the stored list first, then drops the app from this adapter's
						// list and posts a rebind, so the row disappears only after the add call
						// has returned.
						IgnoreListEditor.addToList(context, pkgStr, label, mode);
						apps.remove(appInfo);
						handler.post(new Runnable() {

							public void run() {
								notifyDataSetChanged();
							}

						});
					}
				});

			} catch (PackageManager.NameNotFoundException e) {
			}
			return convertView;
		}

	}

	private static class ViewHolder {
		ImageView icon;
		TextView label; // application label
		ImageView button; // button
	}

	/**
	 * Mode 1 checks the ignore list; any other mode checks the kill-only list.
	 */
	private boolean isInList(String packageName) {
		if (mode == 1) {
			return IgnoreListStore.isInIgnoreList(context, packageName);
		}
		return IgnoreListStore.isInKillOnlyList(context, packageName);
	}

	private void loadApps() {
		findViewById(R.id.load_progress).setVisibility(View.VISIBLE); // waiting
		// The package query and per-app list checks run on a new thread. The loop skips apps
		// already in the chosen list and sends apps with FLAG_SYSTEM set to the system list, all
		// others to the user list.
		new Thread(new Runnable() {
			public void run() {
				List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(
						PackageManager.GET_UNINSTALLED_PACKAGES);
				systemApps = new ArrayList<ApplicationInfo>();
				userApps = new ArrayList<ApplicationInfo>();
				for (ApplicationInfo ai : apps) {
					if (!isInList(ai.packageName)) {
						if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
							systemApps.add(ai);
						} else {
							userApps.add(ai);
						}
					}
				}

				// The progress indicator and both adapters are touched only inside this posted
				// Runnable, on the handler's thread.
				handler.post(new Runnable() {
					public void run() {
						findViewById(R.id.load_progress).setVisibility(View.GONE); // waiting
						systemAdapter.setApps(systemApps);
						systemAdapter.notifyDataSetChanged();
						userAdapter.setApps(userApps);
						userAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	@Override
	public void show() {
		super.show();
		// The flag is cleared before loading, so one setReloadPending(true) leads to exactly one
		// reload on the next show.
		if (reloadPending) {
			reloadPending = false;
			loadApps();
		}
	}

	private void setupUserList() {
		ListView listview = findViewById(R.id.user_list);
		userAdapter = new AppListAdapter(false);
		listview.setAdapter(userAdapter);
	}
}
