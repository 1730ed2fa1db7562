/*
 * Drives the home card's four summaries: free memory, total app cache, startup apps (only when
 * startup support exists) and power items. Each summary has a one-tap action and a row that opens
 * a page of the hosting TaskManager. The constructor binds the views and calls refresh, which
 * starts a background loader for each figure. Every loader computes off the UI thread and hands
 * its text to runOnUiThread, where the matching button, disabled until then, is enabled. Action
 * buttons disable themselves and run their work with a progress view shown, then re-measure so the
 * figure and a result toast update.
 */
package com.pelvorix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvorix.android.animation.ShowKillResultActivity;
import com.pelvorix.android.util.ToastUtil;
import com.pelvorix.android.tools.AppUtils;
import com.pelvorix.android.tools.Analytics;
import com.pelvorix.android.tools.ApplicationMan;

import java.text.MessageFormat;
import java.util.List;

public class HomePageView extends AbstractHomeCard
{
	/**
	 * Lets StartupManager.loadStartupItems signal completion so the startup count can be measured
	 * again.
	 */
	static interface DoneCallback
	{
		void onDone();
	}
	
	private TextView availMemText = null;
	private TextView cacheTotalText = null;
	private TextView enabledAppText = null;
	private TextView powerOptimText = null;
	private ImageView killTaskButton;
	private ImageView clearCacheButton;
	private ImageView startupOptimButton;
	private ImageView powerOptimButton;
	/**
	 * Progress views are shown while an action runs and hidden when its result is posted.
	 */
	private View taskProgress;
	private View cacheProgress;
	private View startupProgress;
	private View powerProgress;

	/**
	 * Latest figures, written on background threads and read inside the runnables that update the
	 * labels.
	 */
	private int availMemMb;
	private long cacheTotal;
	private boolean rootAccess = false;
	private Context context = null;
	/**
	 * Startup count from the previous measurement; measureStartup subtracts the new count from it
	 * to report how many were removed.
	 */
	private int startupCountBefore;
	private int startupLeft;
	private int powerItems;
    /**
     * Set while a root request thread runs, so repeated taps do not start a second request.
     */
    private boolean startupBusy = false;
    private Handler handler;
    
    /**
     * Cached result of AppUtils.hasStartupSupport; startupChecked marks that it has been fetched.
     */
    private boolean startupSupported = false;
    private boolean startupChecked = false;
    /**
     * Number of package-stat callbacks received in the current cache measurement.
     */
    private int completedCount = 0;
    /**
     * Guards completedCount and cacheTotal while the callbacks arrive.
     */
    Object lock = new Object();
	/**
	 * Set once the views are bound; needsRefresh is cleared at the same point.
	 */
	public static boolean initialized = false;
	
	public static boolean needsRefresh = false;

    public HomePageView(Activity context, ViewGroup layout)
    {
    	this(context, layout, true);
    }

    public HomePageView(Activity context, ViewGroup layout, boolean attachToRoot) 
    {
    	super(context, layout, attachToRoot);
    	this.context = context;
    	
    	bindViews();
    }

    /**
     * Sums cache across all installed packages, including those flagged by
     * GET_UNINSTALLED_PACKAGES. The counters are reset first, then stats are requested for each
     * package. Callbacks may arrive on other threads, so each one adds its positive cache size and
     * bumps the count under lock. The count rises whether or not a lookup succeeded, so the result
     * step runs once every package has answered. If the package list is empty, no callback runs
     * and the label is left as it was.
     */
    private void measureCache(boolean showResult) {
    	// The previous total is captured before the reset so the freed amount can be computed.
    	// Example: 50 MB before cleaning and 12 MB after reports 38 MB; a larger new total reports
    	// 0.
    	final long cacheBefore = cacheTotal;
    	completedCount = 0;
    	cacheTotal = 0;
		List<ApplicationInfo> apps = getContext().getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		ApplicationMan am = new ApplicationMan(getContext());
		
    	for (final ApplicationInfo applicationInfo : apps)
    	{
    		am.fetchPackageStats(applicationInfo.packageName, new ApplicationMan.StatsCallback()
    		{
				@Override
				public void onGetStatsCompleted(PackageStats stats, boolean succeeded)
				{
					boolean last;
					synchronized (lock) {
						completedCount++;
						if (stats.cacheSize > 0) {
							cacheTotal += stats.cacheSize;
						}
						// Deciding inside the lock means only the callback that brings the count
						// to the list size runs the result step.
						last = completedCount == apps.size();
					}
					
					if (last) {
						if (showResult) {
							final long freed = cacheBefore - cacheTotal;
							((Activity)context).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									cacheProgress.setVisibility(View.GONE);
									ToastUtil.show(getContext(), Formatter.formatFileSize(getContext(), freed > 0 ? freed : 0) + " "
											+ getContext().getString(R.string.msg_done_clean_cache),
											Toast.LENGTH_LONG);
								}
							});
						}
						showCacheTotal();
					}
				}
    		});
    	}
	}
    
    private void measureStartup(final boolean showResult) {
 		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {		
					// Only index 0 and index 2 of the result are used: index 0 is compared with
					// the previous count, and index 2 becomes the figure shown.
					int[] result = StartupManager.countStartupApps(getContext());
					if (showResult) {
						// Example: 10 before and 7 now reports 3 removed; a rise is shown as 0.
						final int removed = startupCountBefore - result[0];
						((Activity)context).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								startupProgress.setVisibility(View.GONE);
								ToastUtil.show(context,
										MessageFormat.format(getString(R.string.msg_done_startup),
												removed > 0 ? removed : 0),
										Toast.LENGTH_LONG);
							}
						});
					}	
					startupCountBefore = result[0];
					startupLeft = result[2];
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Runs even when counting failed, so the label update and button re-enable still
				// happen.
				showStartupCount();
				
				return null;
			}
		}.execute();
	}
    
	/**
	 * Support is looked up once and cached, since this is called many times during binding and
	 * refresh.
	 */
	private boolean hasStartupOption() {
		if (!startupChecked) {
			startupSupported = AppUtils.hasStartupSupport();
			startupChecked = true;
		}

		if (startupSupported) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each button starts disabled and is enabled only by the show method for its figure, so no
	 * action runs before its first measurement. The startup views are looked up only when startup
	 * support exists and stay null otherwise, so any new use must check hasStartupOption first.
	 */
	private void bindViews() 
	{
		// Created on the constructing thread; root-request threads post their follow-up work
		// through it so that work runs on this thread.
		handler = new Handler();
        availMemText = (TextView) findViewById(R.id.text_avail_mem);
        cacheTotalText = (TextView) findViewById(R.id.text_cache_total);
        if (hasStartupOption()) {
        	enabledAppText = (TextView) findViewById(R.id.text_enabled_app);
        }
        powerOptimText = (TextView) findViewById(R.id.text_power_optim);
        
        availMemText.setText(MessageFormat.format(getString(R.string.text_avail_mem), getString(R.string.text_loading)));
        cacheTotalText.setText(MessageFormat.format(getString(R.string.text_cache_total), getString(R.string.text_loading)));
        if (hasStartupOption()) {
        	enabledAppText.setText(MessageFormat.format(getString(R.string.text_can_disable_app), getString(R.string.text_loading)));
        }
        powerOptimText.setText(MessageFormat.format(getString(R.string.text_power_optim), getString(R.string.text_loading)));
        
        killTaskButton = (ImageView) findViewById(R.id.btn_kill_task_all);
        clearCacheButton = (ImageView) findViewById(R.id.btn_clear_cache_all);
        if (hasStartupOption()) {
        	startupOptimButton = (ImageView) findViewById(R.id.btn_startup_optim);
        }
        powerOptimButton = (ImageView) findViewById(R.id.btn_power_optim_once);
        
        // The onclick may be too early to get the avail mem size when the home page is first to load
        killTaskButton.setEnabled(false);
        killTaskButton.setOnClickListener(new View.OnClickListener() 
        {
        	@Override
        	public void onClick(View v) 
        	{	
        		// From API 14 the kill is shown in ShowKillResultActivity, reused through
        		// SINGLE_TOP and CLEAR_TOP. Older versions kill inline, and the button is
        		// re-enabled when memory is read again.
        		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= SdkVersion.getSdkLevel()) {
        			Intent newIntent = new Intent(context, ShowKillResultActivity.class);
	                newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP 
	                		| Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			context.startActivity(newIntent);
        			((Activity)context).overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
        		} else {
	        		killTaskButton.setEnabled(false);
	        		killAllTasks();
        		}
        		
        		Analytics analytics = Analytics.getInstance();
				if (analytics != null) {
					analytics.trackEvent("Home_Kill", "Home_Kill");
				}
        	}
        });
        clearCacheButton.setEnabled(false);
        clearCacheButton.setOnClickListener(new View.OnClickListener() 
        {
        	@Override
        	public void onClick(View v)
        	{
        		clearCacheButton.setEnabled(false);
        		cleanCache();
        		
        		Analytics analytics = Analytics.getInstance();
        		if (analytics != null) {
        			analytics.trackEvent("Home_Clean", "Home_Clean");
        		}
        	}
        });
        // Startup views exist only with startup support.
        if (hasStartupOption()) {
	        startupOptimButton.setEnabled(false);
	        startupOptimButton.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View view) 
	            {
	            	optimizeStartup();
	            	Analytics analytics = Analytics.getInstance();
	        		if (analytics != null) {
	        			analytics.trackEvent("Home_Optimize", "Home_Optimize");
	        		}
	            }
	        });
        }
        powerOptimButton.setEnabled(false);
        powerOptimButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	powerOptimButton.setEnabled(false);
            	optimizePower();
            	
            	Analytics analytics = Analytics.getInstance();
        		if (analytics != null) {
        			analytics.trackEvent("Home_Power", "Home_Power");
        		}
            }
        });

        if (SdkVersion.getSdkLevel() >= Build.VERSION_CODES.ECLAIR) {
            PowerToggleView.initBluetooth();
        }
        
        taskProgress = findViewById(R.id.progress_task);
        cacheProgress = findViewById(R.id.progress_cache);
        if (hasStartupOption()) {
        	startupProgress = findViewById(R.id.progress_startup);
        }
        powerProgress = findViewById(R.id.progress_power);
        
		needsRefresh = false;
		initialized = true;
		
		// Rows switch the hosting activity's page, so the context must be a TaskManager; pages 1
		// to 4 are opened by the memory, cache, startup and power rows in turn.
		findViewById(R.id.content_task).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	((TaskManager)context).showPage(1);
            }
        });
		findViewById(R.id.content_cache).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	((TaskManager)context).showPage(2);
            }
        });
		if (hasStartupOption()) {
			findViewById(R.id.content_startup).setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View v) 
	            {
	            	// Without root, tapping the startup row asks for root on a worker thread
	            	// because the request blocks. On a grant, the flag is stored and all pages are
	            	// refreshed on the handler's thread; a refusal changes nothing.
	            	if (!rootAccess) {
	            		if (!startupBusy) {
	            			startupBusy = true;
			                new Thread(new Runnable() {
				                @Override
				                public void run() {
				                    final boolean ok = HomePreferencesActivity.requestRootAccess(context);
				                    // Cleared before posting, so the next tap can ask again even
				                    // if the grant was refused.
				                    startupBusy = false;
				                    
				                    if (ok) {
					                    handler.post(new Runnable() {
					                        @Override
					                        public void run() {
					                            try {
					                            	IgnoreListEditor.setRootEnabled(context, ok);
					                            	((TaskManager)context).refreshPages();
					                            } catch (Exception e) {
					                            	// ignore it
					                            }
					                        }
					                    });
				                    }
				                }
			                }).start();
	            		}
	            	} else {
	            		((TaskManager)context).showPage(3);
	            	}
	            }
	        });
		}
        findViewById(R.id.content_power_optim).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	((TaskManager)context).showPage(4);
            }
        });
        // Starts the first load of every figure.
        refresh();
    }
    
    private void updateAvailMemAsync() {
    	new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				loadAvailMem();
				return null;
			}
    	}.execute();
    }
    
    /**
     * Called from background tasks; only the label update is posted to the UI thread.
     */
    private void loadAvailMem() {
    	availMemMb = TaskManager.getAvailMemMb(context);
		showAvailMem();
    }
    
    private void killAllTasks() 
    {
    	new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				((Activity)context).runOnUiThread(new Runnable() {
		    		
		    		@Override
		    		public void run() {
		    			taskProgress.setVisibility(View.VISIBLE);
		    		}
		    	});
				
				// Killing and re-reading memory both happen in this background task, between the
				// two posted UI updates.
				final boolean killed = TaskManager.killTasks(context, 2, null);
				loadAvailMem();
				
				((Activity)context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						taskProgress.setVisibility(View.GONE);
						// The toast is limited to versions before API 14, the only ones that reach
						// this path from the button.
						if (Build.VERSION_CODES.ICE_CREAM_SANDWICH > SdkVersion.getSdkLevel() && killed) {
							ToastUtil.show(context, R.string.task_kill_all_app, Toast.LENGTH_SHORT);
						}
					}
				});
				
				return null;
			}
    	}.execute();
    }
    
    private Context getContext() {
    	return context;
    }

    /**
     * Setting the text also enables the kill button, which stays disabled after binding or a click
     * until memory has been read.
     */
    private void showAvailMem() 
    {
    	((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				availMemText.setText(MessageFormat.format(getString(R.string.text_avail_mem), 
	    	    	availMemMb + "M"));
	    		killTaskButton.setEnabled(true);
			}
		});
    	
    }
    
	/**
	 * Starts measureCache off the UI thread; its stats callbacks finish the work afterwards.
	 */
	private void updateCacheAsync() {
    	new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				updateCacheSize();
				return null;
			}
    	}.execute();
    }
    
    private void updateCacheSize()
    {
    	measureCache(false);
    }
    
    /**
     * Cleans every app's cache, then re-measures with showResult true, so the last stats callback
     * hides the progress view and toasts the freed amount.
     */
    private void cleanCache()
    {
    	new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				((Activity)context).runOnUiThread(new Runnable() {
		    		
		    		@Override
		    		public void run() {
		    			cacheProgress.setVisibility(View.VISIBLE);
		    		}
		    	});
				new ApplicationMan(getContext()).cleanAllCache();
				measureCache(true);
				return null;
			}
    	}.execute();
    }
    
    private void showCacheTotal() 
    {
    	((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				cacheTotalText.setText(MessageFormat.format(getString(R.string.text_cache_total), 
		    	    	Formatter.formatFileSize(getContext(), cacheTotal)));
		    	// Re-enabled here after being disabled at binding or by a clean tap.
		    	clearCacheButton.setEnabled(true);
			}
		});
    }
    
    private void loadStartupAsync() 
    {
   		measureStartup(false);
    }
    
    private void showStartupCount() 
    {
    	((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Without root, the label keeps the need-root text set in refresh, and the button
				// stays as refresh left it.
				if (rootAccess) {
			    	enabledAppText.setText(
			    			MessageFormat.format(getString(R.string.text_can_disable_app), 
			    					MessageFormat.format(getString(R.string.text_unit_a), 
			    							startupLeft)));
			    	startupOptimButton.setEnabled(true);
		    	}
			}
		});
    }
    
    private void loadPowerAsync() 
    {
    	new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				computePower();
				return null;
			}
    	}.execute();
    }
    
    /**
     * Counts the items optimizeAll reports when called with false as its second argument, the same
     * call optimizePower makes with true. PowerToggleView is used from API 5 and PanelView before
     * it. Example: counts 2, 1 and 0 give 3 items.
     */
    private void computePower()
    {
    	int[] optim;
        if (SdkVersion.getSdkLevel() >= Build.VERSION_CODES.ECLAIR)
        	optim = PowerToggleView.optimizeAll((Activity)context, false, false);
        else
        	optim = PanelView.optimizeAll((Activity)context, false, false);
        
        powerItems = (optim[0] + optim[1]) + optim[2];
        showPowerCount();
    }
    
    private void optimizePower()
    {
    	new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				((Activity)context).runOnUiThread(new Runnable() {
		    		
		    		@Override
		    		public void run() {
		    			powerProgress.setVisibility(View.VISIBLE);
		    		}
		    	});
				int[] optim;
        		if (SdkVersion.getSdkLevel() >= Build.VERSION_CODES.ECLAIR)
        			optim = PowerToggleView.optimizeAll((Activity)context, true, false);
        		else
        			optim = PanelView.optimizeAll((Activity)context, true, false);
        		
        		// items sums the counts from the applying call, while computePower then recounts
        		// what is left for the label.
        		final int items = optim[0] + optim[1] + optim[2];
        		computePower();
        		
				// The extra GPS message is appended only when the fourth value is 1.
				final String gpsMsg = (1 == optim[3]) ? getString(R.string.msg_gps_not_availalbe) : "";
				((Activity)context).runOnUiThread(new Runnable() {
		    		
		    		@Override
		    		public void run() {
		    			powerProgress.setVisibility(View.GONE);
		    			ToastUtil.show(getContext(), MessageFormat.format(
		    					getString(R.string.msg_done_power_optim),
		    					items,
		    					optim[0], optim[1], optim[2], gpsMsg), Toast.LENGTH_LONG);
		    		}
		    	});
				return null;
			}
    	}.execute();
    }
    
    private void showPowerCount() 
    {
    	((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		    	powerOptimText.setText(MessageFormat.format(getString(R.string.text_power_optim), 
			    	    	MessageFormat.format(getString(R.string.text_unit_item), powerItems)));
		    	powerOptimButton.setEnabled(true);
			}
		});
    }
    
    /**
     * With root, this shows progress, disables the button and loads startup items; the done
     * callback re-counts with showResult true, which hides the progress and toasts the number
     * removed. Without root, it asks for root like the startup row, but a grant calls refresh
     * instead of refreshing all pages. The button is touched directly, so this must be called on
     * the UI thread.
     */
    public void optimizeStartup() {
    	if (rootAccess) {
    		((Activity)context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					startupProgress.setVisibility(View.VISIBLE);
				}
			});
    		startupOptimButton.setEnabled(false);
            StartupManager.loadStartupItems((Activity)context, new DoneCallback() {
				
				@Override
				public void onDone() {
					measureStartup(true);
				}
			});
    	} else {
    		if (!startupBusy) {
    			startupBusy = true;
                new Thread(new Runnable() {
	                @Override
	                public void run() {
	                    final boolean ok = HomePreferencesActivity.requestRootAccess(context);
	                    startupBusy = false;
	                    
	                    if (ok) {
		                    handler.post(new Runnable() {
		                        @Override
		                        public void run() {
		                            try {
		                            	IgnoreListEditor.setRootEnabled(context, ok);
		                            	refresh();
		                            } catch (Exception e) {
		                            	// ignore it
		                            }
		                        }
		                    });
	                    }
	                }
                }).start();
    		}
    	}
    }

	/**
	 * Picks the layout with or without the startup section, so the view ids bound later match
	 * hasStartupOption.
	 */
	@Override
	protected int getViewResId() {
		if (hasStartupOption()) {
			return R.layout.home_page;
		} else {
			return R.layout.home_page_nostartup;
		}
	}

    /**
     * The loaders run independently, and their results may land in any order. Root is re-read on
     * each call; without it, the startup button is enabled so a tap can request root, and the
     * label shows the need-root message.
     */
    @Override
    public void refresh()
    {
        updateAvailMemAsync();
        updateCacheAsync();
        if (hasStartupOption()) {
            rootAccess =  IgnoreListEditor.isRootEnabled(context);
            if (rootAccess) {
            	loadStartupAsync();
            } else {
            	startupOptimButton.setEnabled(true);
            	enabledAppText.setText(R.string.msg_need_root_access);
            }
        }
        loadPowerAsync();
    }
}
