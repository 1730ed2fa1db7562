// Stand-in for the shrunk animation library's ViewHelper: hands on to android.view.View.
package com.b.c;

import android.view.View;

public final class a_2 {

    private a_2() {
    }

    public static void a(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static void a(View view, int scrollY) {
        view.setScrollY(scrollY);
    }

    public static float a(View view) {
        return view.getAlpha();
    }

    public static float b(View view) {
        return view.getScrollY();
    }

    public static void b(View view, float pivotY) {
        view.setPivotY(pivotY);
    }

    public static void c(View view, float rotationX) {
        view.setRotationX(rotationX);
    }

    public static void g(View view, float translationX) {
        view.setTranslationX(translationX);
    }

    public static void h(View view, float translationY) {
        view.setTranslationY(translationY);
    }
}
