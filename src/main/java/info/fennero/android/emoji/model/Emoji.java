package info.fennero.android.emoji.model;

/**
 * An emoji picked in the popup.
 */
public class Emoji {
	private final com.vanniktech.emoji.emoji.Emoji emoji;

	public Emoji(com.vanniktech.emoji.emoji.Emoji emoji) {
		this.emoji = emoji;
	}
}
