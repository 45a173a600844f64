/*
 * Stand-in for the custom-toast builder of an unidentified toast library that the app reaches as
 * d.e.a_2 (used once, for "room image updated"). The library is not served. This builds an
 * android.widget.Toast whose view is a TextView with the given text, size, colours, icon, background,
 * font and place. Only the members the app calls are here; d.e.b_2 shows its toasts through it.
 */
package d.e;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class a_2 {

    private final Context context;
    private String text = "";
    private float textSize = 16f;
    private int textColor = 0xFFFFFFFF;
    private int iconRes;
    private String iconPosition = "left";
    private int iconTint;
    private int backgroundRes;
    /** Used when no background drawable is given. */
    int backgroundColor = 0xFF424242;
    private int duration = Toast.LENGTH_SHORT;
    private int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    private int xOffset;
    private int yOffset;
    private String fontAsset;

    public a_2(Context context) {
        this.context = context;
    }

    /** Sets the text. */
    public void a(String text) {
        this.text = text;
    }

    /** Sets the text size in sp. */
    public void a(float size) {
        textSize = size;
    }

    /** Sets the text colour. */
    public void d(int color) {
        textColor = color;
    }

    /** Sets the icon and its side: "left", "right", "top" or "bottom". */
    public void a(int drawableRes, String position) {
        iconRes = drawableRes;
        iconPosition = position;
    }

    /** Sets the icon's tint. */
    public void c(int color) {
        iconTint = color;
    }

    /** Sets the background drawable. */
    public void a(int drawableRes) {
        backgroundRes = drawableRes;
    }

    /** Sets the duration: 1 long, 0 short. */
    public void b(int duration) {
        this.duration = duration == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
    }

    /** Sets where the toast shows. */
    public void a(int gravity, int xOffset, int yOffset) {
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    /** Sets the font, by the name of a font file in the app's assets. */
    public void b(String fontAsset) {
        this.fontAsset = fontAsset;
    }

    /** Shows the toast. */
    public void a() {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = Math.round(12 * density);
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(textSize);
        view.setTextColor(textColor);
        view.setPadding(pad, pad, pad, pad);
        view.setCompoundDrawablePadding(pad);
        if (backgroundRes != 0) {
            view.setBackgroundResource(backgroundRes);
        } else {
            view.setBackgroundColor(backgroundColor);
        }
        if (fontAsset != null) {
            view.setTypeface(Typeface.createFromAsset(context.getAssets(), fontAsset));
        }
        if (iconRes != 0) {
            Drawable icon = context.getDrawable(iconRes).mutate();
            if (iconTint != 0) {
                icon.setTint(iconTint);
            }
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            view.setCompoundDrawables("left".equals(iconPosition) ? icon : null,
                    "top".equals(iconPosition) ? icon : null,
                    "right".equals(iconPosition) ? icon : null,
                    "bottom".equals(iconPosition) ? icon : null);
        }
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }
}
