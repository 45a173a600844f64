package info.fennero.android.room;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import info.fennero.R;
import info.fennero.android.AppPaths;
import info.fennero.android.mymenu.CircleTransformation;
import info.fennero.android.nawrs.MelodyService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ServiceDiscoveryManager;
import other.melody.xmpp.packet.DiscoverItems;

public class RoomListAdapter extends
		ArrayAdapter<RoomEntry> {

	// Instance variables
	private boolean filtering;
	private String filterText;
	/**
	 * Static and reassigned by every constructor. The upload dialogs and BuyPointsListener
	 * therefore use the context of the most recently built adapter.
	 */
	public static Context appContext;
	public List<RoomEntry> rooms = new ArrayList<RoomEntry>();

	public ServiceDiscoveryManager discoveryManager;
	/**
	 * Shared by all instances. A room's entry is removed when its icon is tapped.
	 */
	public static Hashtable<String, String> hiddenRooms = new Hashtable<String, String>();
	private static MelodyService service;

	@SuppressLint("ResourceType")
	public RoomListAdapter(Context context, List<RoomEntry> roomList) {
		super(context, R.id.name);
		filterText = "";
		appContext = context;
		service = MelodyService.getInstance();
		// The caller's list is kept as is, and loadRooms clears and refills that same list.
		rooms = roomList;
		refresh();
	}

	/**
	 * Refreshes the room list
	 */
	public void refresh() {
		clear();

		// Add the known rooms, or load them again when there are too few
		if (!rooms.isEmpty() &&rooms.size()>2)
		{
			for (int i = 0; i < rooms.size(); i++) {
				if(filtering) {
					if (matchesFilter(rooms.get(i).nickname)) {
						add(rooms.get(i));
					}
				} else {
					add(rooms.get(i));
				}
			}
		} 
		else 
		{
			loadRooms();
		}
		
	}

	/**
	 * Used for filtering the rooms by their names
	 * 
	 * @param name
	 *            - The name with which to do the comparison
	 * @return Whether the name contains the filter text
	 */
	public boolean matchesFilter(String name) {
		// The conference domain suffix is stripped first, so the filter cannot match on it. An
		// empty filterText matches every name, since indexOf("") is 0.
		name = name.replaceAll("@conference.server.example", "");
		boolean matches = name.indexOf(filterText) != -1;
		if(matches)
		{
		  matches = name.contains(filterText);
		}
		return matches;
	}

	/**
	 * Loads all of the chatrooms from the conference service
	 */
	public void loadRooms() {

		// Both the adapter and the backing list are cleared up front. A profile shorter than 2
		// characters, a missing connection or a discovery error therefore each leave the list
		// empty.
		String profile = MelodyService.currentAccount;
		clear();
		rooms.clear();
		if (profile.length() >= 2) 
		{
			XMPPConnection connection = service.getConnection(profile);
			if (connection != null) {

				discoveryManager = ServiceDiscoveryManager
						.getInstanceFor(connection);
				DiscoverItems discoveredItems = new DiscoverItems();

				try 
				{
					discoveredItems = discoveryManager
							.discoverItems("conference.server.example");
				} 
				catch (XMPPException e) 
				{
					e.printStackTrace();
					return;
				}

				Iterator<DiscoverItems.Item> iter = discoveredItems.getItems();
				try 
				{
					while (iter.hasNext()) 
					{
						DiscoverItems.Item item = iter.next();
						String jid = item.getEntityID();
						String node = item.getNode();
						String title = item.getName();

						// A room without a name is labelled by its jid.
						if (title == null || title.length() <= 0) {
							title = jid;
						}

						String[] handleParts = jid.split("\\@");
						String[] occupantCountParts = title.split("\\ \\(");

						RoomEntry roomEntry = new RoomEntry();
						roomEntry.jid = jid;
						roomEntry.nickname = handleParts[0];
						roomEntry.displayName = handleParts[0];
						// A title like "Lobby (12)" splits on " (" into "Lobby" and "12)", which
						// gives "12". A title without " (" gives "?".
						try {
							roomEntry.occupantCount = occupantCountParts[1]
									.replaceAll("\\)", "");
						} catch (ArrayIndexOutOfBoundsException e) {
							e.printStackTrace();
							roomEntry.occupantCount = "?";
						}

						if (item.getNumber() == null || item.getNumber().trim().length() < 1) 
						{
							roomEntry.rank = 1+"";
						} 
						else 
						{
							roomEntry.rank = item.getNumber().replaceAll(" ", "");
						}

						rooms.add(roomEntry);
						
					}
					
					// Sorted ascending by rank and then reversed, so the highest rank comes first.
					// A rank that does not parse as an int throws NumberFormatException, caught
					// below before any room is added.
					Collections.sort(rooms, new RankComparator());
					Collections.reverse(rooms);
						
					for (int i = 0; i < rooms.size(); i++) 		
					{
						add(rooms.get(i));
					}
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Orders by rank parsed as an integer, not by occupant count.
	 */
	public class RankComparator implements Comparator<RoomEntry> {
		@Override
		public int compare(RoomEntry o1, RoomEntry o2) {
			// Get the comparison of the int values of each rank
			return Integer.valueOf(o1.rank).compareTo(
					Integer.valueOf(o2.rank));
		}
	}


	/***
	 * Sets the filter to use when showing only certain rooms.
	 * 
	 * @param filterText
	 *            - The text to use for the filter
	 */
	public void setFilter(String filterText) {
		if (filterText == null) {
			return;
		}

		// Lowercased before the change check, so "ABC" after "abc" counts as no change.
		filterText = filterText.toLowerCase();

		// We make sure the filter has changed
		if (this.filterText.equals(filterText)) {
			return;
		}

		// If there is filter text, then enable the display of only certain
		// rooms.
		// Otherwise turn filtering off.
		if (filterText.length() > 0) {
			this.filterText = filterText;
			filtering = true;
			refresh();
		} else {
			this.filterText = "";
			filtering = false;
			refresh();
		}
	}

	/***
	 * Returns the view to render for the chatroom.
	 * 
	 * @param position
	 *            - The position of the chatroom in the list
	 * @param convertView
	 *            - The oldview to reuse (as an optimization)
	 * @param parent
	 *            - The parent root view
	 * @return The rendered chatroom view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{

		// The room for the current position on the list
		final RoomEntry entry = getItem(position);
		String jid = entry.jid;
		RoomViewHolder rowHolder;
		
		if (convertView == null) {
			// Create a new view if one is not supplied to be reused
			LayoutInflater rowInflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// XML layout for the room row
			convertView = rowInflater.inflate(
					R.layout.room_list_item_layout, null);
			rowHolder = new RoomViewHolder();
			rowHolder.icon = (ImageView) convertView
					.findViewById(R.id.room_icon);
			rowHolder.uploadButton = (ImageView) convertView
					.findViewById(R.id.upload);

			rowHolder.nameView = (TextView) convertView
					.findViewById(R.id.room_list_roomname);
			rowHolder.countView = (TextView) convertView
					.findViewById(R.id.room_list_occupantcount);
			rowHolder.subjectView = (TextView) convertView.findViewById(R.id.wsf);
			rowHolder.rankView = (TextView) convertView
					.findViewById(R.id.room_item_rank_tv);
			rowHolder.statusIcon = (ImageView) convertView
					.findViewById(R.id.statusicon);
			convertView.setTag(rowHolder);
		} else {
			rowHolder = (RoomViewHolder) convertView.getTag();
		}

		// Shows the 1-based list position, not entry.rank.
		rowHolder.rankView.setText(""+(position+1));
		rowHolder.nameView.setText(entry.nickname);
		// The count is shown against a fixed maximum of 200, for example "12/200".
		rowHolder.countView.setText(entry.occupantCount + "/200");
		rowHolder.subjectView.setText(entry.displayName);

		// Uses the file named after the room jid in AppPaths.imageDir when it exists, else the
		// avatar_group drawable. Both get the same 100x100 circle transformation.
		final String path = AppPaths.imageDir+"/" + jid;
		File file = new File(path);
		if (file.exists()) {
			try {
				RequestCreator requestCreator =
		                Picasso.with(appContext).load(file);
				requestCreator.resize(100,100);
				requestCreator.transform(new CircleTransformation());
				requestCreator.into(rowHolder.icon);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		} else {
			RequestCreator requestCreator = Picasso.with(appContext)
		            .load(R.drawable.avatar_group);
				requestCreator.resize(100,100);
				requestCreator.transform(new CircleTransformation());
				requestCreator.into(rowHolder.icon);
		}

		// A jid that is absent from the current profile's presence map shows as offline.
		if (!service.getRoomBookmarks(MelodyService.currentAccount).containsKey(jid)) {
			rowHolder.statusIcon.setImageResource(R.drawable.status_ofline);
		} else {
			rowHolder.statusIcon.setImageDrawable(appContext
					.getResources().getDrawable(R.drawable.status_online));
		}

		rowHolder.icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hiddenRooms.remove(jid);
				RoomListFragment.showRoomInfoDialog(entry, appContext);
			}
		});
		
		
		
		// A new listener is made on every bind, so a recycled row uploads the room it currently
		// shows.
		rowHolder.uploadButton.setOnClickListener(new UploadClickListener(this,jid));

		return convertView;
	}

	/**
	 * Static entry point that lets the dialog listeners reach the private sendUploadRequest.
	 */
	public static void uploadRoom(RoomListAdapter adapter, String jid) {
		adapter.sendUploadRequest(jid);
	}

	private void sendPing() 
	{
		XMPPConnection connection = service.getConnection(MelodyService.currentAccount);
		Message message = new Message("server.example",
				Message.Type.chat);
		if (connection != null) 
		{
				message.setBody("nkats");
				if (connection != null && connection.getUser() != null) {
					connection.sendPacket(message);
				}
			}
	}
	/**
	 * Sends only when a connection exists and has a user. The subject is the local part of the
	 * room jid. On success it also sends the ping and reloads the list from the server. With no
	 * connection, nothing is sent and no message is shown.
	 */
	private void sendUploadRequest(String jid) 
	{
		XMPPConnection connection = service.getConnection(MelodyService.currentAccount);
		Message message = new Message("server.example",
				Message.Type.chat);
		if (connection != null) 
		{
				message.setBody("uploadesasf");
				message.setSubject(StringUtils.parseName(jid));
				if (connection != null && connection.getUser() != null) {
					connection.sendPacket(message);
					d.e.b_2.b(appContext,appContext.getString(R.string.UPLOADROOMMSG));
					sendPing();
					loadRooms();
				} else {
					d.e.b_2.a(appContext,appContext.getString(R.string.Tryagainlater));
				}
			}
	}
	

	/**
	 * A static class for the ViewHolder style of ListView
	 * optimizations
	 * 
	 */
	static class RoomViewHolder {
		/**
		 * Filled once when a row is inflated and stored as the view tag, so reused rows skip
		 * findViewById.
		 */
		public TextView nameView;
		public TextView countView;
		public TextView subjectView;
		public TextView rankView;
		public ImageView uploadButton;
		public ImageView icon;
		public ImageView statusIcon;
	}
}
