/*
 * Builds a fixed list of rows for the chats whose unread count is above zero, read once from the
 * shared chat list when the adapter is made, and shows each row's entry text in the platform's
 * one-line list item.
 */
package info.fennero.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import info.fennero.android.ChatEntry;
import info.fennero.android.chatlist.ContactItem;
import info.fennero.android.talk.TalkHub;

/**
 * The chats that have unread messages, one row each ("name (count)").
 */
public class UnreadChatsAdapter extends BaseAdapter {
	private final Context context;
	private final List<ChatEntry> entries = new ArrayList<ChatEntry>();

	public UnreadChatsAdapter(Context context) {
		this.context = context;
		// The rows are fixed here; null items and counts of zero or less are skipped, and later
		// changes to the shared list don't show until a new adapter is made.
		for (ContactItem item : new ArrayList<ContactItem>(TalkHub.chatItems.list)) {
			if (item != null && item.unreadCount > 0) {
				entries.add(new ChatEntry(item.jid, item.name, item.unreadCount));
			}
		}
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused when the list passes one; otherwise the platform layout is
		// inflated, and text1 is set either way.
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(entries.get(position).toString());
		return view;
	}
}
