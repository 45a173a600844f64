/*
 * Stand-in for the screen measures that the FPSAnimator effects use, reached as info.daasuu.library.l.a_2:
 * window width, window height and status bar height, in pixels.
 */
package info.daasuu.library.l;

import android.content.Context;

public class a_2 {

    /** Status bar height. */
    public static int a(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    /** Window height. */
    public static int b(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Window width. */
    public static int c(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
