/*
 * Stand-in for SpinKit's ThreeBounce style (com.github.ybq.android.spinkit.style, reached as
 * com.github.ybq.android.spinkit.h.m): three dots in a row that swell one after the other.
 */
package com.github.ybq.android.spinkit.h;

import android.graphics.Canvas;
import android.graphics.Rect;

public class m extends com.github.ybq.android.spinkit.g.g {

    public m() {
        super(3, 0.16f);
    }

    @Override
    protected void drawChild(Canvas canvas, Rect bounds, int index, int count, float phase) {
        float cell = bounds.width() / (float) count;
        float r = Math.min(cell, bounds.height()) / 2f;
        canvas.drawCircle(bounds.left + cell * (index + 0.5f), bounds.exactCenterY(), r * pulse(phase), paint);
    }
}
