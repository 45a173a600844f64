/*
 * Stand-in for SuperToasts' SuperActivityToast (com.github.johnpersano.supertoasts.library),
 * reached by the app as d.b.a.a.a.b_2, with its OnButtonClickListener as b_2.c_2. The library is not
 * served. The toast is a panel added at the bottom of the activity's content view: its text, a
 * progress indicator (types 3 and 4) or a button (type 2) that calls the listener back with the
 * token it was given. Only the members the app calls are here.
 */
package d.b.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public class b_2 extends d.b.a.a.a.c_2 {

    /** Told when the toast's button is clicked, with the token given in a(String, int, c_2). */
    public interface c_2 {
        void a(View view, int token);
    }

    private static final int TYPE_BUTTON = 2;
    private static final int TYPE_PROGRESS_CIRCLE = 3;
    private static final int TYPE_PROGRESS_BAR = 4;
    private static final List<b_2> showing = new ArrayList<b_2>();

    private final int type;
    private String buttonText = "";
    private int buttonIconRes;
    private int buttonTextColor = Color.WHITE;
    private c_2 listener;
    private int token;
    private View shown;

    private b_2(Context context, int type) {
        super(context);
        this.type = type;
    }

    /** Makes a toast of the given type: 1 plain, 2 with a button, 3 with a spinner, 4 with a bar. */
    public static b_2 a(Context context, a_2 style, int type) {
        return new b_2(context, type);
    }

    /** Puts the texts of the toasts now showing into the saved state. */
    public static void a(Bundle outState) {
        ArrayList<String> texts = new ArrayList<String>();
        for (b_2 toast : showing) {
            texts.add(toast.text);
        }
        outState.putStringArrayList("b_2.showing", texts);
    }

    /** Sets an icon: the message's until a button listener is set, the button's after. */
    public void e(int drawableRes) {
        if (listener == null) {
            iconRes = drawableRes;
        } else {
            buttonIconRes = drawableRes;
        }
    }

    /** Sets a text colour: the message's until a button listener is set, the button's after. */
    public void f(int color) {
        if (listener == null) {
            textColor = color;
        } else {
            buttonTextColor = color;
        }
    }

    /** Sets the listener that the button calls back with the token. */
    public void a(String tag, int token, c_2 listener) {
        this.token = token;
        this.listener = listener;
    }

    /** Sets the button text. */
    public void b(String buttonText) {
        this.buttonText = buttonText;
    }

    /** Shows the toast on the activity (a plain toast when the context is not an activity). */
    @Override
    public void k() {
        if (!(context instanceof Activity)) {
            super.k();
            return;
        }
        a();
        ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        shown = buildView();
        content.addView(shown, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        showing.add(this);
        final View current = shown;
        current.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shown == current) {
                    a();
                }
            }
        }, duration);
    }

    /** Removes the toast. */
    @Override
    public void a() {
        super.a();
        if (shown != null) {
            ViewGroup parent = (ViewGroup) shown.getParent();
            if (parent != null) {
                parent.removeView(shown);
            }
            shown = null;
        }
        showing.remove(this);
    }

    @Override
    protected void addExtras(LinearLayout panel) {
        if (type == TYPE_PROGRESS_CIRCLE) {
            panel.addView(new ProgressBar(context), 0, new LinearLayout.LayoutParams(dp(24), dp(24)));
        } else if (type == TYPE_PROGRESS_BAR) {
            ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            bar.setIndeterminate(true);
            panel.addView(bar, 0, new LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (type == TYPE_BUTTON) {
            Button button = new Button(context);
            button.setText(buttonText);
            button.setTextColor(buttonTextColor);
            button.setBackgroundColor(Color.TRANSPARENT);
            if (buttonIconRes != 0) {
                button.setCompoundDrawablesWithIntrinsicBounds(buttonIconRes, 0, 0, 0);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    a();
                    if (listener != null) {
                        listener.a(view, token);
                    }
                }
            });
            panel.addView(button);
        }
    }
}
