/*
 * Stand-in for FPSAnimator's DisplayObject (com.daasuu.library, reached as info.daasuu.library.e_2):
 * one thing drawn by a drawer (info.daasuu.library.i.*) and moved by an animator, parabolic
 * (g.a_2, a thrown object that falls) or tween (g.b_2, placed at a point).
 */
package info.daasuu.library;

import android.graphics.Canvas;

import info.daasuu.library.i.Drawer;

public class e_2 {

    private Drawer drawer;
    private info.daasuu.library.g.a_2 parabolic;
    private info.daasuu.library.g.b_2 tween;

    /** Sets what is drawn; returns this object, to choose its animator next. */
    public e_2 b(Drawer drawer) {
        this.drawer = drawer;
        return this;
    }

    /** Moves this object as a thrown body; returns the animator's settings. */
    public info.daasuu.library.g.a_2.b_2 a() {
        parabolic = new info.daasuu.library.g.a_2();
        tween = null;
        return parabolic.composer;
    }

    /** Places this object at a point; returns the animator's settings. */
    public info.daasuu.library.g.b_2.b_3 b() {
        tween = new info.daasuu.library.g.b_2();
        parabolic = null;
        return tween.composer;
    }

    void tick(int viewHeight) {
        if (parabolic != null) {
            parabolic.tick(viewHeight);
        }
        if (drawer != null) {
            drawer.tick();
        }
    }

    void draw(Canvas canvas) {
        if (drawer == null) {
            return;
        }
        if (parabolic != null) {
            drawer.draw(canvas, parabolic.x(), parabolic.y());
        } else if (tween != null && tween.shown()) {
            drawer.draw(canvas, tween.x(), tween.y());
        }
    }
}
