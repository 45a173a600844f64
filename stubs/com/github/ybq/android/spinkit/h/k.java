/*
 * Stand-in for a SpinKit style (com.github.ybq.android.spinkit.style, reached as
 * com.github.ybq.android.spinkit.h.k; the inventory reads it as RotatingCircle): a disc that turns
 * about its vertical axis.
 */
package com.github.ybq.android.spinkit.h;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class k extends com.github.ybq.android.spinkit.g.e_2 {

    @Override
    protected void draw(Canvas canvas, Rect bounds, float phase) {
        float r = Math.min(bounds.width(), bounds.height()) / 2f;
        float rx = r * Math.abs((float) Math.cos(Math.PI * phase));
        canvas.drawOval(new RectF(bounds.exactCenterX() - rx, bounds.exactCenterY() - r,
                bounds.exactCenterX() + rx, bounds.exactCenterY() + r), paint);
    }
}
