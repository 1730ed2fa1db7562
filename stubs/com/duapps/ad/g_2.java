// Stand-in for the shrunk ad SDK's native ad loader: no network and no fill; ads come only from offer.
package com.duapps.ad;

import android.content.Context;

import com.duapps.ad.entity.a.d;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class g_2 {

    /** Ads ready, by placement id. */
    private static final Map<Integer, LinkedList<d>> READY = new HashMap<Integer, LinkedList<d>>();

    private final int pid;

    public g_2(Context context, int pid) {
        this(context, pid, 1);
    }

    public g_2(Context context, int pid, int count) {
        this.pid = pid;
    }

    /** For tests only: makes ad ready for pid. */
    public static synchronized void offer(int pid, d ad) {
        LinkedList<d> ads = READY.get(pid);
        if (ads == null) {
            ads = new LinkedList<d>();
            READY.put(pid, ads);
        }
        ads.add(ad);
    }

    /** Loads ads. There is no fill, so nothing is loaded. */
    public void a() {
    }

    /** The number of ads ready for this pid. */
    public int b() {
        synchronized (g_2.class) {
            LinkedList<d> ads = READY.get(pid);
            return ads == null ? 0 : ads.size();
        }
    }

    /** Takes the next ad ready for this pid, or null. */
    public d c() {
        synchronized (g_2.class) {
            LinkedList<d> ads = READY.get(pid);
            return ads == null ? null : ads.poll();
        }
    }
}
