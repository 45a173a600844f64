/*
 * Rebuilds a flat list of rows from the joined room each time load is called. Occupants are sorted
 * into role buckets, and each non-empty bucket becomes a bold heading row with its count, followed
 * by one row per occupant. load does not notify observers itself, and the adapter methods read the
 * row list by position.
 */
package info.fennero.android.room;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import info.fennero.R;
import info.fennero.android.nawrs.MelodyService;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.muc.Occupant;

/**
 * The occupants of a joined room for the chat screen's right drawer, under one heading per role
 * (moderators, participants, visitors), each group sorted by nickname.
 */
public class RoomOccupantAdapter extends BaseAdapter {
	/**
	 * ROLES and ROLE_TITLES are parallel arrays: index i gives a role and its heading, and the
	 * index order is also the order of the groups on screen.
	 */
	private static final String[] ROLES = {"moderator", "participant", "visitor"};
	private static final int[] ROLE_TITLES = {R.string.occupants_moderators, R.string.occupants_participants,
			R.string.occupants_visitors};
	private final Context context;
	private final String account;
	private final String roomJid;
	private final List<OccupantItem> items = new ArrayList<OccupantItem>();

	public RoomOccupantAdapter(Context context, String account, String roomJid) {
		this.context = context;
		this.account = account;
		this.roomJid = roomJid;
	}

	/** Reads the occupants from the joined room; the list is empty when the room is not joined. */
	public void load() {
		// Cleared first, so a room that is no longer joined leaves an empty list instead of stale
		// rows.
		items.clear();
		MultiUserChat muc = MelodyService.getInstance().getJoinedRooms(account).get(roomJid);
		if (muc == null) {
			return;
		}
		List<List<String>> groups = new ArrayList<List<String>>();
		for (int i = 0; i < ROLES.length; i++) {
			groups.add(new ArrayList<String>());
		}
		Iterator<String> occupants = muc.getOccupants();
		while (occupants.hasNext()) {
			String occupantJid = occupants.next();
			Occupant occupant = muc.getOccupant(occupantJid);
			String role = occupant == null ? null : occupant.getRole();
			// An occupant with no Occupant record, or with a role not in ROLES, falls into the
			// participants group at index 1.
			int group = 1;
			for (int i = 0; i < ROLES.length; i++) {
				if (ROLES[i].equals(role)) {
					group = i;
				}
			}
			groups.get(group).add(occupantJid);
		}
		for (int i = 0; i < ROLES.length; i++) {
			List<String> group = groups.get(i);
			if (group.isEmpty()) {
				continue;
			}
			// The sort compares full room jids; since they share the room prefix, the order is by
			// nickname ignoring case, e.g. room/alice before room/Bob.
			Collections.sort(group, String.CASE_INSENSITIVE_ORDER);
			// Heading rows have a null jid and are not occupants, e.g. the moderators title
			// followed by " (2)" for two moderators.
			items.add(new OccupantItem(null, context.getString(ROLE_TITLES[i]) + " (" + group.size() + ")", false));
			for (String occupantJid : group) {
				// The row shows the resource part of room/nick, which is the nickname.
				items.add(new OccupantItem(occupantJid, StringUtils.parseResource(occupantJid), true));
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so ids do not stay stable across load calls.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.occupant_item, parent, false);
		OccupantItem item = items.get(position);
		TextView name = (TextView) view.findViewById(R.id.occupant_name);
		name.setText(item.getName());
		// The style is set in both cases because a recycled view may still carry the other style
		// from its earlier row.
		name.setTypeface(null, item.isOccupant() ? Typeface.NORMAL : Typeface.BOLD);
		return view;
	}
}
