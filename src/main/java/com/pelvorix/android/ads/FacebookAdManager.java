/*
 * Singleton that sets up the ad SDK and hands out native ad cards. init configures the SDK from a
 * JSON config and gives c.a a callback whose a(int) triggers loadDelayedAd. loadNativeAd and
 * loadDelayedAd each construct a g_2 and call its a(). getFacebookCard wraps g_2 data in a card
 * only while a show count kept in preferences is below a configured limit. incrementShowIndex
 * raises that count and resetShowIndex clears it, so the cap persists across restarts.
 */
package com.pelvorix.android.ads;

import android.content.Context;
import android.os.Build;

import com.duapps.ad.base.k;
import com.duapps.ad.g_2;
import com.pelvorix.android.TMApplication;
import com.pelvorix.android.adsdk.AdSdkHelper;
import com.pelvorix.android.tools.AdSettings;
import com.pelvorix.android.util.PreferenceHelper;

import java.util.ArrayList;

public class FacebookAdManager {

    private static volatile FacebookAdManager instance = null;

    private Runnable callback;
    private int placementIndex = 2;
    private ArrayList<FacebookCard> pendingCards = new ArrayList<FacebookCard>();
    private boolean initialized = false;
    g_2 nativeAd = null;

    /**
     * Double-checked locking. The volatile field makes the instance fully constructed before
     * another thread can see it non-null.
     */
    public static FacebookAdManager getInstance() {
        if (instance == null) {
            synchronized (FacebookAdManager.class) {
                if (instance == null) {
                    instance = new FacebookAdManager();
                }
            }
        }
        return instance;
    }

    private boolean isSdkSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * placementIndex starts at 2 and nothing shown changes it, so the third id is returned. Any
     * value other than 0 or 1 also falls to that branch.
     */
    private String getPlacementId() {
        if (placementIndex == 0) {
            return "YOUR_FB_PLACEMENT_ID_1";
        } else if (placementIndex == 1) {
            return "YOUR_FB_PLACEMENT_ID_2";
        } else {
            return "YOUR_FB_PLACEMENT_ID_3";
        }
    }

    /**
     * Does nothing below API 14. The id 10294 matches the first pid in the init config.
     * Construction or load errors are printed and swallowed.
     */
    public void loadNativeAd(int index) {
        if (isSdkSupported()) {
            try {
                int adpid = 10294;
                g_2 nativeAd = new g_2(TMApplication.getInstance(), adpid, 1);
                nativeAd.a();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The config embeds getPlacementId() as the fbids of the entry whose pid is 10294, so the
     * placement is fixed at the moment init runs. The config reaches the SDK through e.b only
     * after the setup calls and the callback registration.
     */
    public void init(final Context context) {
        AdSdkHelper.init(context);
        com.duapps.ad.base.e.a("prod");

        k.a(false);
        String config = "{\"native\":[{\"pid\":\"10294\",\"fbids\":[\"" + getPlacementId() + "\"] ,\"alid\":\"YOUR_ALID_1\"},{\"pid\":\"135536\",\"fbids\":[\"xxxxxxxxxxxxxxxx\"]}],\"alid\":\"YOUR_ALID_2\",\"offerwall\":[]}";


        com.android.apps.pros.c.a(new com.android.apps.pros.c.a_2() {
            @Override
            public void a(int i) {
                FacebookAdManager.this.loadDelayedAd();
            }
        });

        com.duapps.ad.base.e.b(context, config);

    }

    public void addCard(FacebookCard child, boolean delay) {

    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }


    /**
     * Loads on a new thread that waits one second and then builds the 135536 entry. An interrupted
     * sleep is ignored and the load still happens.
     */
    public void loadDelayedAd() {
        if (isSdkSupported()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(1000);
                    } catch (Exception e) {
                    }
                    new g_2(TMApplication.getInstance(), 135536, 1).a();
                }
            }.start();
        }
    }

    /**
     * With the default limit of 30 and no stored count, counts 0 through 29 allow a card and 30 or
     * more stop it. Both values are read fresh on each call.
     */
    public boolean shouldShowFacebook(Context context) {
        int fbLimit = AdSettings.getInt(AdSettings.KEY_FACEBOOK_LIMIT, 30);

        int showCount = PreferenceHelper.getInt(context, "facebook_show_index", 0);


        return showCount < fbLimit;
    }

    /**
     * Each call replaces the nativeAd field with a new g_2 for 10294. A card is built from c()
     * only when b() is above zero. Returns null when the cap is reached or b() is zero.
     */
    public FacebookCard getFacebookCard() {
        k.c("DUAD", "getNeedShowFB numberEnough = " + shouldShowFacebook(TMApplication.getInstance()));

        if (shouldShowFacebook(TMApplication.getInstance())) {
            nativeAd = new g_2(TMApplication.getInstance(), 10294);

            FacebookCard card = null;
            synchronized (this) {

                if (nativeAd.b() > 0) {
                    card = new FacebookCard(nativeAd.c(), TMApplication.getInstance());
                }
            }

            k.c("DUAD", "getNeedSHowFB size = " + nativeAd.b() + ", faceb = " + card);
            if (card != null) {
                return card;
            }

        }
        return null;
    }


    /**
     * Reads, increments and writes the count back; returns whether the preference write succeeded.
     */
    public boolean incrementShowIndex(Context context) {
        int showCount = PreferenceHelper.getInt(context, "facebook_show_index", 0);
        showCount++;
        return PreferenceHelper.putInt(context, "facebook_show_index", showCount);
    }

    public boolean resetShowIndex(Context context) {
        return PreferenceHelper.putInt(context, "facebook_show_index", 0);
    }

}
