package info.fennero.android.emoji.listeners;

/**
 * Called when the soft keyboard closes.
 */
public interface OnSoftKeyboardCloseListener {
	void onKeyboardClose();
}
