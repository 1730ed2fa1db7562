// Stand-in for the shrunk ad SDK's setup class: keeps the environment name and the config it is given.
package com.duapps.ad.base;

import android.content.Context;

public class e {

    static String environment;
    static String config;

    public static void a(String name) {
        environment = name;
    }

    public static void b(Context context, String configJson) {
        config = configJson;
    }
}
