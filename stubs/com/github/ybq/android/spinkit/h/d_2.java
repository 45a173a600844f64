/*
 * Stand-in for SpinKit's DoubleBounce style (com.github.ybq.android.spinkit.style, reached as
 * com.github.ybq.android.spinkit.h.d_2): two see-through discs that grow and shrink in turn.
 */
package com.github.ybq.android.spinkit.h;

import android.graphics.Canvas;
import android.graphics.Rect;

public class d_2 extends com.github.ybq.android.spinkit.g.g {

    public d_2() {
        super(2, 0.5f);
    }

    @Override
    protected void drawChild(Canvas canvas, Rect bounds, int index, int count, float phase) {
        int alpha = paint.getAlpha();
        paint.setAlpha(alpha * 3 / 5);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                Math.min(bounds.width(), bounds.height()) / 2f * pulse(phase), paint);
        paint.setAlpha(alpha);
    }
}
