/*
 * Stand-in for SuperToasts' PaletteUtils (com.github.johnpersano.supertoasts.library.utils), which
 * the app reaches as d.b.a.a.a.e.d_2. Only getSolidColor(String) is called, as a(String).
 */
package d.b.a.a.a.e;

import android.graphics.Color;

public class d_2 {

    /**
     * Turns a six-digit hex colour such as "F44336" into an opaque colour int.
     */
    public static int a(String hex) {
        return Color.parseColor("#" + hex);
    }
}
