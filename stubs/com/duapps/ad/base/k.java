// Stand-in for the shrunk ad SDK's log helper: hands on to android.util.Log when switched on.
package com.duapps.ad.base;

import android.util.Log;

public class k {

    private static boolean enabled;

    public static void a(boolean on) {
        enabled = on;
    }

    public static void c(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
