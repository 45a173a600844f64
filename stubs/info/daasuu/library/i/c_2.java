/*
 * Stand-in for FPSAnimator's SpriteSheetDrawer (com.daasuu.library.drawer, reached as
 * info.daasuu.library.i.c_2): draws one frame of a sprite sheet (frames left to right, then the
 * next row) and moves to the next frame every few ticks, looping or stopping at the last.
 */
package info.daasuu.library.i;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class c_2 extends Drawer {

    private final Bitmap sheet;
    private final float frameWidth;
    private final float frameHeight;
    private final int frameCount;
    private final int framesPerLine;
    private boolean loop;
    private int ticksPerFrame = 1;
    private int frame;
    private int ticks;

    public c_2(Bitmap sheet, float frameWidth, float frameHeight, int frameCount, int framesPerLine) {
        this.sheet = sheet;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.frameCount = frameCount;
        this.framesPerLine = framesPerLine;
    }

    /** Starts again at the first frame after the last (true) or stays on the last (false). */
    public c_2 a(boolean loop) {
        this.loop = loop;
        return this;
    }

    /** Sets how many ticks each frame is shown. */
    public c_2 a(int ticksPerFrame) {
        this.ticksPerFrame = Math.max(1, ticksPerFrame);
        return this;
    }

    @Override
    public void tick() {
        if (++ticks < ticksPerFrame) {
            return;
        }
        ticks = 0;
        if (frame < frameCount - 1) {
            frame++;
        } else if (loop) {
            frame = 0;
        }
    }

    @Override
    public void draw(Canvas canvas, float x, float y) {
        int left = (int) (frame % framesPerLine * frameWidth);
        int top = (int) (frame / framesPerLine * frameHeight);
        canvas.drawBitmap(sheet, new Rect(left, top, (int) (left + frameWidth), (int) (top + frameHeight)),
                new RectF(x, y, x + frameWidth, y + frameHeight), null);
    }
}
