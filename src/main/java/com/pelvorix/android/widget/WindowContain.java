/*
 * RelativeLayout that hands the back key to a listener set through setOnKeyListener instead of
 * dispatching it normally.
 */
package com.pelvorix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class WindowContain extends RelativeLayout {

    private OnKeyListener onKeyListener = null;

    public WindowContain(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowContain(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        boolean result = false;
        // Both the down and the up event reach the listener, and back counts as handled whatever
        // onKey returns.
        if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK
                && onKeyListener != null) {
            result = true;
            onKeyListener.onKey(this, KeyEvent.KEYCODE_BACK, ev);
        } else {
            result = super.dispatchKeyEvent(ev);

        }
        return result;
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener l) {
        // Stored only in this class and not passed to View, so the listener hears back keys
        // through dispatchKeyEvent alone.
        onKeyListener = l;
    }

}
