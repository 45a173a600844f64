package info.fennero.android;

import other.melody.ejabberd.RosterEntry;

/**
 * One row of the share target list: an account, a roster group, a contact or a joined room.
 * Accounts and groups can be selected (folded); contacts and rooms are share targets.
 */
public class RosterItem {

	private enum Kind {
		account, group, contact, room
	}

	private final Kind kind;
	private final String account;
	private final String jid;
	private final String name;
	private final RosterEntry entry;
	private boolean selected;

	private RosterItem(Kind kind, String account, String jid, String name, RosterEntry entry) {
		this.kind = kind;
		this.account = account;
		this.jid = jid;
		this.name = name;
		this.entry = entry;
	}

	public static RosterItem account(String account) {
		return new RosterItem(Kind.account, account, account, account, null);
	}

	/** A group's jid is account/group, so the same group name of two accounts stays apart. */
	public static RosterItem group(String account, String group) {
		return new RosterItem(Kind.group, account, account + "/" + group, group, null);
	}

	public static RosterItem contact(String account, RosterEntry entry) {
		String name = entry.getName();
		return new RosterItem(Kind.contact, account, entry.getUser(),
				name == null || name.length() == 0 ? entry.getUser() : name, entry);
	}

	public static RosterItem room(String account, String roomJid) {
		return new RosterItem(Kind.room, account, roomJid, roomJid.split("@")[0], null);
	}

	public String getJid() {
		return jid;
	}

	public String getAccount() {
		return account;
	}

	public String getName() {
		return name;
	}

	public RosterEntry getEntry() {
		return entry;
	}

	public boolean isAccount() {
		return kind == Kind.account;
	}

	public boolean isGroup() {
		return kind == Kind.group;
	}

	public boolean isContact() {
		return kind == Kind.contact;
	}

	public boolean isRoom() {
		return kind == Kind.room;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
