package info.fennero.android.emoji.listeners;

/**
 * Called when the soft keyboard opens.
 */
public interface OnSoftKeyboardOpenListener {
	void onKeyboardOpen(int keyboardHeight);
}
