/*
 * Stand-in for FPSAnimator's BitmapDrawer (com.daasuu.library.drawer, reached as
 * info.daasuu.library.i.b_2): draws a bitmap with its top-left corner at the object's point.
 */
package info.daasuu.library.i;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public class b_2 extends Drawer {

    private final Bitmap bitmap;
    private float scale = 1f;

    public b_2(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Draws the bitmap's pixel size as dp on this screen. */
    public b_2 a(Context context) {
        scale = context.getResources().getDisplayMetrics().density;
        return this;
    }

    @Override
    public void draw(Canvas canvas, float x, float y) {
        canvas.drawBitmap(bitmap, null,
                new RectF(x, y, x + bitmap.getWidth() * scale, y + bitmap.getHeight() * scale), null);
    }
}
