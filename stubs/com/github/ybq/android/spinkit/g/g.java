/*
 * Stand-in for SpinKit's SpriteContainer (com.github.ybq.android.spinkit.sprite, reached as
 * com.github.ybq.android.spinkit.g.g): a sprite made of several shapes that run the same cycle,
 * each a fixed delay behind the one before.
 */
package com.github.ybq.android.spinkit.g;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class g extends e_2 {

    private final int count;
    private final float delay;

    /** count shapes; delay is the part of a cycle each shape lags behind the one before. */
    protected g(int count, float delay) {
        this.count = count;
        this.delay = delay;
    }

    /** Draws shape index at its own point of the cycle. */
    protected abstract void drawChild(Canvas canvas, Rect bounds, int index, int count, float phase);

    @Override
    protected void draw(Canvas canvas, Rect bounds, float phase) {
        for (int i = 0; i < count; i++) {
            float own = phase - i * delay;
            drawChild(canvas, bounds, i, count, own - (float) Math.floor(own));
        }
    }

    /** 0 at the ends of a cycle, 1 in the middle. */
    protected static float pulse(float phase) {
        return (float) Math.sin(Math.PI * phase);
    }
}
