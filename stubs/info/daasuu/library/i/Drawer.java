/*
 * Part of the FPSAnimator stand-in (com.daasuu.library.drawer): the common base of the three drawers
 * the app uses (i.b_2 bitmap, i.c_2 sprite sheet, i.d_2 text). The app names only those three.
 */
package info.daasuu.library.i;

import android.graphics.Canvas;

public abstract class Drawer {

    /** Draws at the given point. */
    public abstract void draw(Canvas canvas, float x, float y);

    /** Called once per tick, before drawing. */
    public void tick() {
    }
}
