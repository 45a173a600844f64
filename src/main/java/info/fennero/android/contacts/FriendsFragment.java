/*
 * Shows the current account's roster as rows with a name, a status text and a presence icon, and
 * opens the chat screen for a tapped row. The adapter is rebuilt on a background thread of the
 * service and swapped in on the main thread. It is reloaded on resume, on the presence and update
 * broadcasts, and on chat hub events of type 2, which addContact itself dispatches after sending a
 * request. The broadcast receiver and the hub listener are both attached in onResume and detached
 * in onPause, so updates only arrive while the tab is in front.
 */
package info.fennero.android.contacts;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.fennero.R;
import info.fennero.android.Chats.ActivityChatDetails;
import info.fennero.android.Chats.ChatActionListener;
import info.fennero.android.model.ChatInfo;
import info.fennero.android.nawrs.MelodyService;
import info.fennero.android.talk.ChatEventListener;
import info.fennero.android.talk.TalkHub;

import java.util.ArrayList;
import java.util.List;

import other.melody.ejabberd.Roster;
import other.melody.ejabberd.RosterEntry;
import other.melody.ejabberd.packet.Presence;

/**
 * The friends tab: the account's roster with each contact's presence. Tapping a friend opens the
 * chat; MainActivity's search filters the list and its "add" item calls addContact.
 */
public class FriendsFragment extends Fragment implements ChatEventListener {

	/** Set when the tab's view is made. */
	public static FriendsAdapter contactsAdapter;

	/**
	 * A new receiver is made on each resume and unregistered on each pause, so registrations
	 * always come in pairs.
	 */
	private BroadcastReceiver presenceReceiver;

	public FriendsFragment() {
	}

	/** Asks for a jid (prefilled when given) and a name, then sends the subscription request. */
	public static void addContact(final Context context, String jid) {
		// Inflated with no parent because the dialog itself hosts the view.
		View view = LayoutInflater.from(context).inflate(R.layout.add_contact_dialog, null);
		final EditText jidField = (EditText) view.findViewById(R.id.contact_jid);
		final EditText nameField = (EditText) view.findViewById(R.id.contact_name);
		if (jid != null) {
			jidField.setText(jid);
		}
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
		((Button) view.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String to = jidField.getText().toString().trim();
				// A trimmed jid shorter than two characters, such as "a", keeps the dialog open
				// with an error on the field.
				if (to.length() < 2) {
					jidField.setError(context.getString(R.string.Pleaseaddyouraccount));
					return;
				}
				// A bare user name gets the default server domain appended, so "bob" becomes bob
				// at that domain.
				if (!to.contains("@")) {
					to += "@messenger.example";
				}
				final MelodyService service = MelodyService.getInstance();
				// Checked before the dialog is cancelled, so the user can retry without retyping
				// when not connected.
				if (service == null || !service.isConnected()) {
					Toast.makeText(context, R.string.notconnectedtotheprogram, Toast.LENGTH_LONG).show();
					return;
				}
				dialog.cancel();
				final String contact = to;
				final String name = nameField.getText().toString().trim();
				// The roster change runs off the main thread, and the toast is posted back through
				// the service once it is done.
				service.runInBackground(new Runnable() {
					@Override
					public void run() {
						// An empty name falls back to the jid, so the roster entry always has a
						// display name.
						service.addContact(MelodyService.currentAccount, contact, name.length() > 0 ? name : contact, "");
						Bundle opts = new Bundle();
						opts.putString("jid", contact);
						// Listeners of event 2 include this fragment while it is resumed, so the
						// new contact shows up through a reload.
						TalkHub.events.dispatch(2, "CONTACT_UPDATED", opts, null);
						service.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, R.string.Contactrequestsent, Toast.LENGTH_LONG).show();
							}
						});
					}
				});
			}
		});
		((Button) view.findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.friends_fragment, container, false);
		ListView list = (ListView) root.findViewById(R.id.friends_list);
		// The static field is replaced each time the view is made; the receiver and onTalkEvent
		// reach the adapter only through it.
		contactsAdapter = new FriendsAdapter(getActivity());
		list.setAdapter(contactsAdapter);
		list.setEmptyView(root.findViewById(R.id.friends_empty));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition reads from the adapter's shown list, so a tap on a filtered
				// view opens the friend actually displayed.
				Friend friend = (Friend) parent.getItemAtPosition(position);
				Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
				intent.putExtra("account", MelodyService.currentAccount);
				intent.putExtra("jid", friend.jid);
				ChatInfo contact = new ChatInfo();
				contact.jid = friend.jid;
				contact.name = friend.name;
				contact.kind = ChatInfo.ContactKind.user;
				intent.putExtra(ActivityChatDetails.contactExtraKey, contact);
				startActivity(intent);
			}
		});
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		presenceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				contactsAdapter.reload();
			}
		};
		// Both the presence change and the general update action lead to the same reload.
		IntentFilter filter = new IntentFilter("info.fennero.android.PRESENCE_CHANGED");
		filter.addAction("info.fennero.android.UPDATE");
		getActivity().registerReceiver(presenceReceiver, filter);
		// Only hub events of type 2 reach onTalkEvent, and only between this call and onPause.
		TalkHub.events.addListener(this, 2);
		// Reloading here picks up roster changes made while the tab was paused and no receiver was
		// registered.
		contactsAdapter.reload();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(presenceReceiver);
		TalkHub.events.removeListener(this);
	}

	/** CONTACT_UPDATED (events 2 and 266) reloads the roster. */
	@Override
	public void onTalkEvent(int event, String source, Bundle extras, ChatActionListener entry) {
		// Guards against an event arriving before any view, and so any adapter, has been made.
		if (contactsAdapter != null) {
			contactsAdapter.reload();
		}
	}

	/** One roster row. */
	public static class Friend {
		public String jid;
		public String name;
		public String status;
		/**
		 * A drawable resource id chosen by iconFor from the friend's presence.
		 */
		public int icon;
	}

	/** The roster rows; the filter keeps those whose name or jid contains the text. */
	public static class FriendsAdapter extends BaseAdapter implements Filterable {

		private final LayoutInflater inflater;
		private final Handler mainHandler = new Handler(Looper.getMainLooper());
		private List<Friend> all = new ArrayList<Friend>();
		/**
		 * shown starts as the very same list as all; it is replaced by filter results or by a
		 * reload.
		 */
		private List<Friend> shown = all;
		/**
		 * The last published query is kept so that reload can apply it again to the new roster.
		 */
		private String query = "";
		// Made here, on the main thread: its result handler belongs to the thread that makes it.
		private final Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence text) {
				FilterResults results = new FilterResults();
				results.values = match(text == null ? "" : text.toString());
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence text, FilterResults results) {
				// query and shown are updated together, so a later reload filters with the same
				// text the user sees.
				query = text == null ? "" : text.toString();
				shown = (List<Friend>) results.values;
				notifyDataSetChanged();
			}
		};

		public FriendsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		private List<Friend> match(String text) {
			// The query is trimmed and lowercased; an empty query matches every friend, and "ann"
			// matches the name "Joanna".
			String q = text.trim().toLowerCase();
			List<Friend> result = new ArrayList<Friend>();
			for (Friend friend : all) {
				if (friend.name.toLowerCase().contains(q) || friend.jid.toLowerCase().contains(q)) {
					result.add(friend);
				}
			}
			return result;
		}

		/** Reads the roster and presences again, off the main thread, and redraws. */
		public void reload() {
			// With no service running, nothing is reloaded and the list keeps its current rows.
			final MelodyService service = MelodyService.getInstance();
			if (service == null) {
				return;
			}
			service.runInBackground(new Runnable() {
				@Override
				public void run() {
					final List<Friend> friends = new ArrayList<Friend>();
					String account = MelodyService.currentAccount;
					// An empty current account yields no roster, so the list becomes empty.
					Roster roster = account.length() > 0 ? service.getRoster(account) : null;
					if (roster != null) {
						for (RosterEntry entry : roster.getEntries()) {
							Friend friend = new Friend();
							friend.jid = entry.getUser();
							// A missing or empty roster name falls back to the bare user jid.
							friend.name = entry.getName() != null && entry.getName().length() > 0 ? entry.getName() : entry.getUser();
							Presence presence = service.getPresence(account, entry.getUser());
							friend.icon = iconFor(presence);
							// With no presence status text, the row shows the entry's subscription
							// type as text.
							friend.status = presence != null && presence.getStatus() != null ? presence.getStatus()
									: String.valueOf(entry.getType());
							friends.add(friend);
						}
					}
					// The swap is posted to the main thread so that all and shown only change
					// where the ListView reads them.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							all = friends;
							// Applying the kept query again means a reload does not drop an active
							// search.
							shown = match(query);
							notifyDataSetChanged();
						}
					});
				}
			});
		}

		private static int iconFor(Presence presence) {
			// No presence, or an unavailable one, shows the offline icon; an available presence
			// maps its mode, and any other mode, null included, shows online.
			if (presence == null || !presence.isAvailable()) {
				return R.drawable.status_ofline;
			}
			Presence.Mode mode = presence.getMode();
			if (mode == Presence.Mode.away) {
				return R.drawable.status_away;
			} else if (mode == Presence.Mode.xa) {
				return R.drawable.status_xa;
			} else if (mode == Presence.Mode.dnd) {
				return R.drawable.status_dnd;
			} else if (mode == Presence.Mode.chat) {
				return R.drawable.status_chat;
			}
			return R.drawable.status_online;
		}

		@Override
		public Filter getFilter() {
			return filter;
		}

		@Override
		public int getCount() {
			return shown.size();
		}

		@Override
		public Friend getItem(int position) {
			return shown.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView : inflater.inflate(R.layout.friend_item, parent, false);
			Friend friend = getItem(position);
			((TextView) row.findViewById(R.id.friend_name)).setText(friend.name);
			((TextView) row.findViewById(R.id.friend_status)).setText(friend.status);
			((ImageView) row.findViewById(R.id.friend_status_icon)).setImageResource(friend.icon);
			return row;
		}
	}
}
