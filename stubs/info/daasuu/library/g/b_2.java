/*
 * Stand-in for FPSAnimator's TweenAnimator (com.daasuu.library.animator, reached as
 * info.daasuu.library.g.b_2) with its Composer as b_2.b_3. The app only places objects with it:
 * once its settings end, the object shows and stays at the point it is given.
 */
package info.daasuu.library.g;

public class b_2 {

    private float x;
    private float y;
    private boolean shown;

    /** The settings of this animator, as the app writes them. */
    public final b_3 composer = new b_3();

    public class b_3 {

        /** Sets the point. */
        public b_3 a(float toX, float toY) {
            x = toX;
            y = toY;
            return this;
        }

        /** Ends the settings: the object shows from now on. */
        public void a() {
            shown = true;
        }
    }

    public boolean shown() {
        return shown;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }
}
