/*
 * Stand-in for SuperToasts' Style (com.github.johnpersano.supertoasts.library.Style), which the app
 * reaches under the shrunk name d.b.a.a.a.a_2. The library is not served; the app only creates a
 * default style and hands it to b_2.a(Context, a_2, int), so the style carries nothing.
 */
package d.b.a.a.a;

public class a_2 {
}
