/*
 * Stand-in for FPSAnimator's FPSTextureView (com.daasuu.library, renamed info.daasuu.library in the
 * app). The library is not served. This is a plain View that, while ticking, moves every display
 * object of the containers it is given 30 times a second and draws them (bitmap, sprite frame or
 * text) over whatever lies under it. Only the members the app calls are here.
 */
package info.daasuu.library;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FPSTextureView extends View {

    private static final int FPS = 30;

    private final List<c_2> containers = new CopyOnWriteArrayList<c_2>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean ticking;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!ticking) {
                return;
            }
            for (c_2 container : containers) {
                container.tick(getHeight());
            }
            invalidate();
            handler.postDelayed(this, 1000 / FPS);
        }
    };

    public FPSTextureView(Context context) {
        super(context);
    }

    public FPSTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a container to draw; returns this view, so calls can be chained. */
    public FPSTextureView a(c_2 container) {
        containers.add(container);
        return this;
    }

    /** Removes a container. */
    public void b(c_2 container) {
        containers.remove(container);
        postInvalidate();
    }

    /** Starts the ticks. May be called from any thread. */
    public void b() {
        if (!ticking) {
            ticking = true;
            handler.post(tick);
        }
    }

    /** Stops the ticks and redraws once. May be called from any thread. */
    public void a() {
        ticking = false;
        handler.removeCallbacks(tick);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (c_2 container : containers) {
            container.draw(canvas);
        }
    }
}
