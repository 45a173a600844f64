package info.fennero.android.model;

import java.io.Serializable;

/**
 * A chat partner as the screens pass it around: a contact, a room, or a room occupant (chatroom).
 */
public class ChatInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum ContactKind {
		room, chatroom, user
	}

	public String jid;
	public String name;
	public String subscription;
	public int status;
	public String statusText;
	public String avatarPath;
	public ContactKind kind;

	public ChatInfo() {
	}
}
