/*
 * Stand-in for SpinKit's Sprite (com.github.ybq.android.spinkit.sprite.Sprite, reached as
 * com.github.ybq.android.spinkit.g.e_2). The library is not served. A sprite is an animated
 * Drawable: while started it redraws itself about 60 times a second, handing its subclass the point
 * reached in a 1.2 s cycle. Only b(int) (setColor) is called on it by the app, besides the Drawable
 * and Animatable members.
 */
package com.github.ybq.android.spinkit.g;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public abstract class e_2 extends Drawable implements Animatable {

    private static final long CYCLE_MS = 1200;

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;
    private long startTime;
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    /** Sets the colour. */
    public void b(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    /** Draws one frame; phase runs from 0 to 1 over a cycle. */
    protected abstract void draw(Canvas canvas, Rect bounds, float phase);

    @Override
    public void draw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        draw(canvas, getBounds(), running ? (now - startTime) % CYCLE_MS / (float) CYCLE_MS : 0f);
        if (running) {
            scheduleSelf(nextFrame, now + 16);
        }
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis();
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(nextFrame);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
