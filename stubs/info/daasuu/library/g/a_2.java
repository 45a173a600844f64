/*
 * Stand-in for FPSAnimator's ParabolicAnimator (com.daasuu.library.animator, reached as
 * info.daasuu.library.g.a_2) with its Composer as a_2.b_2. Each tick the object moves sideways by a
 * fixed step, its vertical speed grows by gravity, and at the bottom of the view it bounces back or,
 * with rebounding off, calls the bottom-hit callback once and stops.
 */
package info.daasuu.library.g;

public class a_2 {

    private static final float GRAVITY = 2f;
    private static final float BOUNCE = 0.8f;

    private float x;
    private float y;
    private float stepX;
    private float velocityY;
    private boolean rebound = true;
    private info.daasuu.library.h.a_2 bottomHit;
    private boolean started;
    private boolean stopped;

    /** The settings of this animator, as the app writes them. */
    public final b_2 composer = new b_2();

    public class b_2 {

        /** Sets the starting point. */
        public b_2 a(float startX, float startY) {
            x = startX;
            y = startY;
            return this;
        }

        /** Bounces at the bottom of the view (true) or stops there (false). */
        public b_2 a(boolean reboundBottom) {
            rebound = reboundBottom;
            return this;
        }

        /** Sets the sideways step per tick. */
        public b_2 a(float step) {
            stepX = step;
            return this;
        }

        /** Sets the starting vertical speed per tick (negative is up). */
        public b_2 b(float initialVelocityY) {
            velocityY = initialVelocityY;
            return this;
        }

        /** Sets what is called when the object reaches the bottom. */
        public b_2 a(info.daasuu.library.h.a_2 callback) {
            bottomHit = callback;
            return this;
        }

        /** Ends the settings: the object moves from the next tick on. */
        public void a() {
            started = true;
        }
    }

    /** Moves the object one tick within a view of the given height. */
    public void tick(int viewHeight) {
        if (!started || stopped) {
            return;
        }
        x += stepX;
        velocityY += GRAVITY;
        y += velocityY;
        if (velocityY > 0 && y >= viewHeight) {
            y = viewHeight;
            if (rebound) {
                velocityY = -velocityY * BOUNCE;
            } else {
                stopped = true;
                if (bottomHit != null) {
                    bottomHit.call();
                }
            }
        }
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }
}
