/*
 * Stand-in for FPSAnimator's TextDrawer (com.daasuu.library.drawer, reached as
 * info.daasuu.library.i.d_2): draws a text with the given paint, its baseline at the object's point.
 */
package info.daasuu.library.i;

import android.graphics.Canvas;
import android.graphics.Paint;

public class d_2 extends Drawer {

    private final String text;
    private final Paint paint;

    public d_2(String text, Paint paint) {
        this.text = text;
        this.paint = paint;
    }

    @Override
    public void draw(Canvas canvas, float x, float y) {
        canvas.drawText(text, x, y, paint);
    }
}
