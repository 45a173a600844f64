package info.fennero.android.chatlist;

/**
 * One row of the chat list: the chat's jid and name, its last message, time and unread count.
 */
public class ContactItem {
	public enum ContactType {
		room, user, chatroom
	}

	public String jid;
	public String name;
	public String statusText;
	public String lastSeen;
	public int unreadCount;
	public ContactType type;

	public ContactItem() {
	}
}
