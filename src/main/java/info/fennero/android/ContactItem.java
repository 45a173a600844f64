/*
 * Holds one row of a contact list: its ContactType, an optional roster entry, a sort position and
 * an image URL. getDisplayName prefers the roster name, then the roster user, and uses the
 * fallback name only when there is no roster entry.
 */
package info.fennero.android;

import other.melody.ejabberd.RosterEntry;

public class ContactItem {
	public enum ContactType
	{
		account, group, entry, self, muc
	}
	
	private ContactType contactType;
	private String fallbackName;
	private RosterEntry rosterEntry;
	private int sortOrder;
	private String imageUrl = null;
	
	public ContactItem(ContactType type, RosterEntry rosterEntry) {
		contactType  = type;
		this.rosterEntry = rosterEntry;
	}

	
	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	public void setImageUrl(String avatarUrl) {
		this.imageUrl = avatarUrl;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setFallbackName(String name) {
		this.fallbackName = name;
	}

	public String getDisplayName() {
		if(rosterEntry == null) {
			return fallbackName;
		}
		// An empty name counts as missing: name "" with user "a@x" shows "a@x".
		return rosterEntry.getName()!=null&&rosterEntry.getName().length() > 0 ? rosterEntry.getName() : rosterEntry.getUser();
	}
	
	public boolean isGroup() {
		return contactType == ContactType.group;
	}
}
