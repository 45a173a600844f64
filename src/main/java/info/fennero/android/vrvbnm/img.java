package info.fennero.android.vrvbnm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The avatar view of the profile screen (layout page_fragment_avater, id myphoto).
 */
public class img extends ImageView {

    public img(Context context) {
        super(context);
    }

    public img(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public img(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
