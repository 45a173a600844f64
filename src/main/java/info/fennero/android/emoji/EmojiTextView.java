package info.fennero.android.emoji;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A TextView that draws emoji as images (com.vanniktech:emoji).
 */
public class EmojiTextView extends com.vanniktech.emoji.EmojiTextView {
	static {
		EmojiPopup.install();
	}

	public EmojiTextView(Context context) {
		super(context);
	}

	public EmojiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
