// Stand-in for the shrunk ad SDK's preload hook: keeps the listener it is given.
package com.android.apps.pros;

public class c {

    /** Listener told when the SDK wants ads loaded. */
    public interface a_2 {
        void a(int i);
    }

    static a_2 listener;

    public static void a(a_2 l) {
        listener = l;
    }
}
