package info.fennero.android.chatlist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.fennero.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat list rows: name, last message, its time and the unread count. It shows the given list
 * itself (TalkHub.chatItems.list), or the rows matching the filter text while one is set.
 */
public class ContactListAdapter extends BaseAdapter {

	/** The row view MainActivity hides on back while its rowLayoutShown is set. */
	public static View rowLayout;

	private final List<ContactItem> items;
	private final LayoutInflater inflater;
	private final boolean showLastMessage;
	private final boolean showUnread;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String filter = "";

	public ContactListAdapter(List<ContactItem> items, Context context, boolean showLastMessage, boolean showUnread) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.showLastMessage = showLastMessage;
		this.showUnread = showUnread;
	}

	/** May be called from any thread; the list is redrawn on the main thread. */
	public void setFilter(String text) {
		final String value = text == null ? "" : text.trim().toLowerCase();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				filter = value;
				notifyDataSetChanged();
			}
		});
	}

	private List<ContactItem> shown() {
		if (filter.length() == 0) {
			return items;
		}
		List<ContactItem> matching = new ArrayList<ContactItem>();
		for (ContactItem item : items) {
			if ((item.name != null && item.name.toLowerCase().contains(filter))
					|| (item.jid != null && item.jid.toLowerCase().contains(filter))) {
				matching.add(item);
			}
		}
		return matching;
	}

	@Override
	public int getCount() {
		return shown().size();
	}

	@Override
	public ContactItem getItem(int position) {
		return shown().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : inflater.inflate(R.layout.chat_list_item, parent, false);
		ContactItem item = getItem(position);
		((TextView) row.findViewById(R.id.chat_name)).setText(item.name != null ? item.name : item.jid);
		TextView message = (TextView) row.findViewById(R.id.chat_message);
		message.setText(item.statusText);
		message.setVisibility(showLastMessage ? View.VISIBLE : View.GONE);
		((TextView) row.findViewById(R.id.chat_time)).setText(item.lastSeen);
		TextView unread = (TextView) row.findViewById(R.id.chat_unread);
		unread.setText(String.valueOf(item.unreadCount));
		unread.setVisibility(showUnread && item.unreadCount > 0 ? View.VISIBLE : View.GONE);
		return row;
	}
}
