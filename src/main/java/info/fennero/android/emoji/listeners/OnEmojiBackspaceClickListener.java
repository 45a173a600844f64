package info.fennero.android.emoji.listeners;

import android.view.View;

/**
 * Called when the popup's backspace key is tapped.
 */
public interface OnEmojiBackspaceClickListener {
	void onEmojiBackspaceClick(View view);
}
