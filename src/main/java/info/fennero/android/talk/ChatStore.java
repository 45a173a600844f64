/*
 * Keeps the known chat partners in a concurrent map keyed by jid, so threads can read and add
 * entries without locks of their own.
 */
package info.fennero.android.talk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import info.fennero.android.model.ChatInfo;

/**
 * The known chat partners by jid.
 */
public class ChatStore {
	private final Map<String, ChatInfo> chats = new ConcurrentHashMap<String, ChatInfo>();

	public ChatInfo getChat(String jid) {
		return jid == null ? null : chats.get(jid);
	}

	public void addChat(ChatInfo chat) {
		// Entries without a jid are skipped because the map takes no null key; a later chat with
		// the same jid replaces the earlier one.
		if (chat != null && chat.jid != null) {
			chats.put(chat.jid, chat);
		}
	}

	public void updateChat(ChatInfo chat) {
		addChat(chat);
	}
}
