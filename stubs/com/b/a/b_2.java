// Stand-in for the shrunk animation library's AnimatorListenerAdapter: empty bodies for a_2.a_3.
package com.b.a;

public class b_2 implements a_2.a_3 {

    @Override
    public void a(a_2 animation) {
    }

    @Override
    public void b(a_2 animation) {
    }
}
