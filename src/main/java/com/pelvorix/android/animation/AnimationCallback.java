/*
 * Declares one callback that receives animation events as an untyped variable-length argument
 * list.
 */
package com.pelvorix.android.animation;

public interface AnimationCallback {
    public void onAnimationEvent(Object... params);
}
