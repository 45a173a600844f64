/*
 * Stand-in for FPSAnimator's AnimCallBack (com.daasuu.library.callback, reached as
 * info.daasuu.library.h.a_2): called when a parabolic object reaches the bottom of the view.
 */
package info.daasuu.library.h;

public interface a_2 {
    void call();
}
