package info.fennero.android.talk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import info.fennero.android.chatlist.ContactItem;

/**
 * The rows of the chat list, as a list (the adapter shows this very list) and by jid; both change together.
 * Change them on the main thread.
 */
public class ChatItemStore {
	public final List<ContactItem> list = new ArrayList<ContactItem>();
	public final Map<String, ContactItem> byJid = new HashMap<String, ContactItem>();

	public ContactItem get(String jid) {
		return jid == null ? null : byJid.get(jid);
	}

	public void add(ContactItem item) {
		ContactItem old = byJid.put(item.jid, item);
		if (old != null) {
			list.remove(old);
		}
		list.add(0, item);
	}

	public void remove(ContactItem item) {
		if (item != null) {
			list.remove(item);
			byJid.remove(item.jid);
		}
	}
}
