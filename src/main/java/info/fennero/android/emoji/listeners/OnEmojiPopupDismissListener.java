package info.fennero.android.emoji.listeners;

/**
 * Called when the emoji popup closes.
 */
public interface OnEmojiPopupDismissListener {
	void onEmojiPopupDismiss();
}
