package info.fennero.android.emoji;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The chat input: an EditText that draws emoji as images (com.vanniktech:emoji).
 */
public class EmojiEditText extends com.vanniktech.emoji.EmojiEditText {
	static {
		EmojiPopup.install();
	}

	public EmojiEditText(Context context) {
		super(context);
	}

	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
