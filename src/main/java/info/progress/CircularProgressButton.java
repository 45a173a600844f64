package info.progress;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The progress button of the login screen: the served circular-progress-button library's button
 * (com.dd), under the name that this package and the layouts use.
 */
public class CircularProgressButton extends com.dd.CircularProgressButton {
    public CircularProgressButton(Context context) {
        super(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
