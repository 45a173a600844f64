/*
 * Gives every instance of this TextView the typeface from the asset cambriai.ttf: each constructor
 * calls applyFont, which loads the font once into a static field shared by all instances and then
 * applies it.
 */
package info.fennero.android.vrvbnm;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn in the app's font (assets/cambriai.ttf).
 */
public class CustomTextView extends TextView {
	/**
	 * Null until the first successful load, so if a load fails, the next view to be built tries
	 * again.
	 */
	private static Typeface font;

	public CustomTextView(Context context) {
		super(context);
		applyFont(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(context);
	}

	private void applyFont(Context context) {
		// If loading or applying throws a RuntimeException, it is printed and the view keeps its
		// default typeface.
		try {
			if (font == null) {
				font = Typeface.createFromAsset(context.getAssets(), "cambriai.ttf");
			}
			setTypeface(font);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
