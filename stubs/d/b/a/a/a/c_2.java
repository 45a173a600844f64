/*
 * Stand-in for SuperToasts' SuperToast (com.github.johnpersano.supertoasts.library.SuperToast),
 * reached by the app as d.b.a.a.a.c_2. The library is not served. This one shows its text on a
 * coloured panel in an android.widget.Toast; b_2 (SuperActivityToast) shows the same panel on the
 * activity itself. Only the members the app calls are here.
 */
package d.b.a.a.a;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class c_2 {

    protected final Context context;
    protected String text = "";
    /** How long the toast stays, in ms. */
    protected int duration = 2000;
    protected int color = Color.DKGRAY;
    /** 2 draws a square full-width panel; any other value a rounded one. */
    protected int frame = 1;
    /** Entry animation: 2 flies in from below, 3 scales, 4 pops; any other value fades. */
    protected int animations = 1;
    protected int iconRes;
    protected int textColor = Color.WHITE;
    private Toast toast;

    public c_2(Context context) {
        this.context = context;
    }

    /** Hides the toast if it is showing. */
    public void a() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /** Sets the text. */
    public void a(String text) {
        this.text = text;
    }

    /** Sets how long the toast stays, in ms. */
    public void c(int duration) {
        this.duration = duration;
    }

    /** Sets the panel colour. */
    public void b(int color) {
        this.color = color;
    }

    /** Sets the frame (panel shape). */
    public void d(int frame) {
        this.frame = frame;
    }

    /** Sets the entry animation. */
    public void a(int animations) {
        this.animations = animations;
    }

    /** Shows the toast. */
    public void k() {
        a();
        toast = new Toast(context);
        toast.setView(buildView());
        toast.setDuration(duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.show();
    }

    /** The panel: icon, text and whatever addExtras puts around them. */
    protected LinearLayout buildView() {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(frame == 2 ? 0 : dp(6));
        panel.setBackground(background);
        if (iconRes != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            panel.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
        }
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(textColor);
        label.setPadding(dp(8), 0, dp(8), 0);
        panel.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        addExtras(panel);
        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                animateIn(v);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return panel;
    }

    /** Hook for b_2: progress indicator and button. */
    protected void addExtras(LinearLayout panel) {
    }

    private void animateIn(View v) {
        if (animations == 2) {
            v.setTranslationY(dp(80));
            v.animate().translationY(0f).setDuration(250);
        } else if (animations == 3 || animations == 4) {
            v.setScaleX(0.5f);
            v.setScaleY(0.5f);
            v.animate().scaleX(1f).scaleY(1f).setDuration(250)
                    .setInterpolator(animations == 4 ? new OvershootInterpolator() : null);
        } else {
            v.setAlpha(0f);
            v.animate().alpha(1f).setDuration(250);
        }
    }

    protected int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
