/*
 * Stand-in for FadeInTextView (believe.cht.fadeintextview, JitPack; not served by Maven Central): a TextView
 * whose new text fades in. Only what the chat screen uses (layout inflation, setText, setVisibility).
 */
package believe.cht.fadeintextview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;

public class TextView extends android.widget.TextView {
    private boolean ready = false;

    public TextView(Context context) {
        super(context);
        ready = true;
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ready = true;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        boolean changed = ready && !String.valueOf(text).equals(String.valueOf(getText()));
        super.setText(text, type);
        if (changed) {
            AlphaAnimation fade = new AlphaAnimation(0.0F, 1.0F);
            fade.setDuration(400L);
            startAnimation(fade);
        }
    }
}
