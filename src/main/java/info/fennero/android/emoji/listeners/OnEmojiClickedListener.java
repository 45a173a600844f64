package info.fennero.android.emoji.listeners;

import info.fennero.android.emoji.model.Emoji;

/**
 * Called when an emoji of the popup is tapped (after it is put into the input).
 */
public interface OnEmojiClickedListener {
	void onEmojiClick(Emoji emoji);
}
