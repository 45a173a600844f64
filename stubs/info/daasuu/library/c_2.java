/*
 * Stand-in for FPSAnimator's Container (com.daasuu.library, reached as info.daasuu.library.c_2):
 * a group of display objects that an FPSTextureView moves and draws. Children may be added and
 * removed from any thread.
 */
package info.daasuu.library;

import android.graphics.Canvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class c_2 {

    private final List<e_2> children = new CopyOnWriteArrayList<e_2>();

    /** Adds a display object. */
    public void a(e_2 child) {
        children.add(child);
    }

    /** Removes a display object. */
    public void b(e_2 child) {
        children.remove(child);
    }

    /** Removes every display object. */
    public void b() {
        children.clear();
    }

    void tick(int viewHeight) {
        for (e_2 child : children) {
            child.tick(viewHeight);
        }
    }

    void draw(Canvas canvas) {
        for (e_2 child : children) {
            child.draw(canvas);
        }
    }
}
