package info.fennero.android.emoji.listeners;

/**
 * Called when the emoji popup opens.
 */
public interface OnEmojiPopupShownListener {
	void onEmojiPopupShown();
}
