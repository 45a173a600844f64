/*
 * Stand-in for the static toast helper of an unidentified toast library that the app reaches as
 * d.e.b_2. The library is not served. Each call shows its text at once in a coloured toast built by
 * d.e.a_2: a = error, b = success, c = information.
 */
package d.e;

public class b_2 {

    /** Shows an error toast. */
    public static void a(android.content.Context context, String text) {
        show(context, text, 0xFFD32F2F);
    }

    /** Shows a success toast. */
    public static void b(android.content.Context context, String text) {
        show(context, text, 0xFF388E3C);
    }

    /** Shows an information toast. */
    public static void c(android.content.Context context, String text) {
        show(context, text, 0xFF1976D2);
    }

    private static void show(android.content.Context context, String text, int color) {
        a_2 toast = new a_2(context);
        toast.a(text);
        toast.backgroundColor = color;
        toast.a();
    }
}
