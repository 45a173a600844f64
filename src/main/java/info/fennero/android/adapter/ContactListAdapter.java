package info.fennero.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.fennero.android.RosterItem;
import info.fennero.android.nawrs.MelodyService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import other.melody.ejabberd.Roster;
import other.melody.ejabberd.RosterEntry;
import other.melody.ejabberd.RosterGroup;

/**
 * The accounts, roster groups, contacts and joined rooms to share with. An account or group whose
 * jid is in the service's selected items is folded: its rows below are left out.
 */
public class ContactListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<RosterItem> items = new ArrayList<RosterItem>();

	public ContactListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/** Rebuilds the rows; contacts and rooms are kept when their name or jid contains the text. */
	public void filter(String text) {
		items.clear();
		MelodyService service = MelodyService.getInstance();
		String account = MelodyService.currentAccount;
		if (service == null || account.length() == 0) {
			return;
		}
		String query = text == null ? "" : text.toLowerCase();
		Collection<String> folded = service.getSelectedItems();
		RosterItem accountItem = RosterItem.account(account);
		accountItem.setSelected(folded.contains(accountItem.getJid()));
		items.add(accountItem);
		if (accountItem.isSelected()) {
			return;
		}
		for (String room : service.getJoinedRooms(account).keySet()) {
			RosterItem item = RosterItem.room(account, room);
			if (matches(item, query)) {
				items.add(item);
			}
		}
		Roster roster = service.getRoster(account);
		if (roster == null) {
			return;
		}
		for (RosterGroup group : roster.getGroups()) {
			RosterItem groupItem = RosterItem.group(account, group.getName());
			groupItem.setSelected(folded.contains(groupItem.getJid()));
			items.add(groupItem);
			if (!groupItem.isSelected()) {
				addContacts(account, group.getEntries(), query);
			}
		}
		addContacts(account, roster.getUnfiledEntries(), query);
	}

	private void addContacts(String account, Collection<RosterEntry> entries, String query) {
		for (RosterEntry entry : entries) {
			RosterItem item = RosterItem.contact(account, entry);
			if (matches(item, query)) {
				items.add(item);
			}
		}
	}

	private static boolean matches(RosterItem item, String query) {
		return item.getName().toLowerCase().contains(query) || item.getJid().toLowerCase().contains(query);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public RosterItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
		RosterItem item = getItem(position);
		if (item.isAccount() || item.isGroup()) {
			row.setText((item.isSelected() ? "+ " : "- ") + item.getName());
			row.setTypeface(Typeface.DEFAULT_BOLD);
			row.setTextColor(item.isAccount() ? Color.rgb(0, 121, 107) : Color.DKGRAY);
		} else {
			row.setText(item.getName());
			row.setTypeface(Typeface.DEFAULT);
			row.setTextColor(Color.BLACK);
		}
		return row;
	}
}
