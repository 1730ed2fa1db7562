/*
 * Gives the result screen one shared way to reach the ad manager. Both calls return the ad
 * manager's single instance. showAd also starts a native ad load when the manager's show limit
 * permits one.
 */
package com.pelvorix.android.animation;

import android.app.Activity;

import com.pelvorix.android.ads.FacebookAdManager;

/**
 * Ad entry point of the result screen; hands on to FacebookAdManager.
 */
public class AdDisplayManager {
    /**
     * Created lazily by getInstance; the synchronized getter keeps two threads from each creating
     * one.
     */
    private static AdDisplayManager instance = null;

    public static synchronized AdDisplayManager getInstance() {
        if (instance == null) {
            instance = new AdDisplayManager();
        }
        return instance;
    }

    /**
     * The activity is not used; the returned manager is the same instance that showAd returns.
     */
    public FacebookAdManager init(Activity activity) {
        return FacebookAdManager.getInstance();
    }

    /**
     * Asks for a native ad while the show limit allows one. duration, mode and afterScan (the
     * kill's timing, mode and stage) do not change the request.
     */
    public FacebookAdManager showAd(Activity activity, int duration, int mode, boolean afterScan) {
        FacebookAdManager manager = FacebookAdManager.getInstance();
        if (manager.shouldShowFacebook(activity)) {
            manager.loadNativeAd(1);
        }
        return manager;
    }
}
