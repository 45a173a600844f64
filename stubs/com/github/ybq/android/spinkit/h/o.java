/*
 * Stand-in for SpinKit's Wave style (com.github.ybq.android.spinkit.style, reached as
 * com.github.ybq.android.spinkit.h.o): five bars that stretch one after the other.
 */
package com.github.ybq.android.spinkit.h;

import android.graphics.Canvas;
import android.graphics.Rect;

public class o extends com.github.ybq.android.spinkit.g.g {

    public o() {
        super(5, 0.1f);
    }

    @Override
    protected void drawChild(Canvas canvas, Rect bounds, int index, int count, float phase) {
        float cell = bounds.width() / (float) count;
        float half = bounds.height() * (0.4f + 0.6f * pulse(phase)) / 2f;
        float left = bounds.left + cell * index + cell * 0.1f;
        canvas.drawRect(left, bounds.exactCenterY() - half, left + cell * 0.8f, bounds.exactCenterY() + half, paint);
    }
}
