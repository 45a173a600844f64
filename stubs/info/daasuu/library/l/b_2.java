/*
 * Stand-in for FPSAnimator's Util (com.daasuu.library.util, reached as info.daasuu.library.l.b_2):
 * dp to pixels.
 */
package info.daasuu.library.l;

import android.content.Context;

public class b_2 {

    /** Converts dp to pixels on this screen. */
    public static float a(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
