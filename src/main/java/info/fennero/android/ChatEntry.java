package info.fennero.android;

/**
 * A chat with unread messages, as listed in the room drawer's "unread messages" dialog.
 */
public class ChatEntry {
	private final String jid;
	private final String name;
	private final int unreadCount;

	public ChatEntry(String jid, String name, int unreadCount) {
		this.jid = jid;
		this.name = name;
		this.unreadCount = unreadCount;
	}

	public String getJid() {
		return jid;
	}

	@Override
	public String toString() {
		return (name != null && name.length() > 0 ? name : jid) + " (" + unreadCount + ")";
	}
}
