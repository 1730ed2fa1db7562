/*
 * Draws a circular progress indicator: a solid disc in the centre colour with a ring arc over its
 * edge, both fitted to the drawable's bounds. The Builder collects the four appearance values and
 * build() fixes them. After that only progress changes, through setProgress, which redraws. One
 * Paint serves both passes, with its style and colour switched before each.
 */
package com.pelvorix.android.animation;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A filled centre inside a ring whose arc runs clockwise from the top as far as the progress
 * (0 to 1) goes. Its intrinsic size is the ring size.
 */
public class CircularProgressDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private final int ringWidth;
    private final int ringColor;
    private final int ringSize;
    private final int centerColor;
    /**
     * Fraction of the ring to draw. The arc sweeps 360 * progress degrees, so 0.25 gives a quarter
     * ring from twelve to three o'clock. Values are used as given, without clamping.
     */
    private float progress = 0;

    private CircularProgressDrawable(int ringWidth, int ringColor, int ringSize, int centerColor) {
        this.ringWidth = ringWidth;
        this.ringColor = ringColor;
        this.ringSize = ringSize;
        this.centerColor = centerColor;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // Asks the host to redraw, which calls draw again with the new sweep.
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The stroke is centred on the path, so the ring is inset by half its width.
        float inset = ringWidth / 2f;
        // E.g. bounds 0..100 with ring width 10 give the oval 5..95, so the stroke's outer edge
        // meets the bounds.
        ringRect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);

        // The disc fills the same oval first, so the ring is painted over its edge.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(centerColor);
        canvas.drawOval(ringRect, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        paint.setColor(ringColor);
        // -90 degrees is the top, since 0 is three o'clock. useCenter false draws only the arc
        // stroke, not a wedge.
        canvas.drawArc(ringRect, -90, 360 * progress, false, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return ringSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return ringSize;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the anti-aliased edges and the area outside the circle
        // are not opaque.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Unset values stay 0, e.g. no ringSize gives an intrinsic size of 0.
     */
    public static class Builder {
        private int ringWidth;
        private int ringColor;
        private int ringSize;
        private int centerColor;

        public Builder setRingWidth(int ringWidth) {
            this.ringWidth = ringWidth;
            return this;
        }

        public Builder setRingColor(int ringColor) {
            this.ringColor = ringColor;
            return this;
        }

        public Builder setRingSize(int ringSize) {
            this.ringSize = ringSize;
            return this;
        }

        public Builder setCenterColor(int centerColor) {
            this.centerColor = centerColor;
            return this;
        }

        public CircularProgressDrawable build() {
            return new CircularProgressDrawable(ringWidth, ringColor, ringSize, centerColor);
        }
    }
}
