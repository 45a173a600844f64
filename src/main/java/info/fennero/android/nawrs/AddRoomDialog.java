/*
 * Builds and shows the add-room dialog from the add_room_dialog layout, checks the room name and
 * nickname, and turns the name into a room jid. A JoinTask then joins on the worker pool of
 * AsyncTask: it makes sure TalkHub.chatStore has a ChatInfo for the room, joins through
 * MelodyService's connection for its current account, and records the room in the service's joined
 * rooms and bookmarks. On success the chat screen opens with the stored ChatInfo; on failure a
 * toast shows the error text.
 */
package info.fennero.android.nawrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import info.fennero.R;
import info.fennero.android.ContactPresence;
import info.fennero.android.Chats.ActivityChatDetails;
import info.fennero.android.model.ChatInfo;
import info.fennero.android.muc.RoomParticipantStatusListener;
import info.fennero.android.talk.TalkHub;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.DiscussionHistory;
import other.melody.xmpp.muc.MultiUserChat;

/**
 * The rooms tab's "add room" dialog: joins the named room on the room service, which creates it
 * when it does not exist, and opens its chat screen like a room joined from the list.
 */
public class AddRoomDialog {

	/**
	 * The domain appended to a bare room name; a name that already holds "@" is used as the full
	 * room jid.
	 */
	public static final String ROOM_SERVICE = "conference.server.example";

	public static void showAddRoomDialog(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		View dialogView = activity.getLayoutInflater().inflate(R.layout.add_room_dialog,
				(ViewGroup) activity.findViewById(R.id.bookmarks_dialog_linear));
		final EditText password = (EditText) dialogView.findViewById(R.id.pass);
		final EditText roomName = (EditText) dialogView.findViewById(R.id.room_name);
		final EditText nickName = (EditText) dialogView.findViewById(R.id.nick_name);
		CheckBox autoJoin = (CheckBox) dialogView.findViewById(R.id.auto_join);
		// The auto-join option of the shared layout plays no part here, so it is hidden.
		autoJoin.setVisibility(View.GONE);
		// The stored nickname the rooms tab joins with.
		nickName.setText(prefs.getString("some_key", StringUtils.parseName(MelodyService.currentAccount)));
		Button ok = (Button) dialogView.findViewById(R.id.positive_button);
		Button cancel = (Button) dialogView.findViewById(R.id.close_button);
		final AlertDialog dialog = new AlertDialog.Builder(activity).setView(dialogView).create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is trimmed and lowercased before the checks, so an entry of spaces
				// counts as empty and is refused.
				String name = roomName.getText().toString().trim().toLowerCase();
				if (name.length() < 1) {
					roomName.setError(activity.getString(R.string.Roomname));
					return;
				}
				if (nickName.getText().toString().trim().length() < 1) {
					nickName.setError(activity.getString(R.string.Nickname));
					return;
				}
				// The dialog closes only once both fields passed; a failed check returns early and
				// leaves it open with the error shown.
				dialog.cancel();
				// Runs of whitespace become one underscore: "My  Room" becomes "my_room" followed
				// by "@" and ROOM_SERVICE.
				String roomJid = name.contains("@") ? name : name.replaceAll("\\s+", "_") + "@" + ROOM_SERVICE;
				new JoinTask(activity, roomJid, nickName.getText().toString().trim(),
						password.getText().toString(), prefs).execute();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/** Joins as RoomListFragment's join task does; null means joined. */
	private static class JoinTask extends AsyncTask<Void, Void, String> {
		private final Activity activity;
		private final String roomJid, nickname, password;
		private final SharedPreferences prefs;

		JoinTask(Activity activity, String roomJid, String nickname, String password, SharedPreferences prefs) {
			this.activity = activity;
			this.roomJid = roomJid;
			this.nickname = nickname;
			this.password = password;
			this.prefs = prefs;
		}

		@Override
		protected void onPreExecute() {
			Toast.makeText(activity, R.string.Joiningtheroom, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected String doInBackground(Void... params) {
			// The ChatInfo is stored before the join, so onPostExecute can always fetch it from
			// the store, even when the join fails.
			if (TalkHub.chatStore.getChat(roomJid) == null) {
				ChatInfo chat = new ChatInfo();
				chat.jid = roomJid;
				chat.kind = ChatInfo.ContactKind.room;
				chat.name = StringUtils.parseName(roomJid);
				TalkHub.chatStore.addChat(chat);
			}
			String account = MelodyService.currentAccount;
			MelodyService service = MelodyService.getInstance();
			XMPPConnection connection = service.getConnection(account);
			// Without a logged-in connection the task ends with the no-connection text, which
			// onPostExecute shows as a toast.
			if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
				return activity.getString(R.string.Noconnectioncurrentlyavailable);
			}
			DiscussionHistory history = new DiscussionHistory();
			// Zero history stanzas asks the room to send no earlier messages on join.
			history.setMaxStanzas(0);
			try {
				MultiUserChat muc = new MultiUserChat(connection, roomJid);
				// The listener is attached before join, so occupant changes announced during the
				// join already reach it; it also registers itself in
				// RoomParticipantStatusListener.rooms.
				muc.addParticipantStatusListener(new RoomParticipantStatusListener(account, roomJid));
				Presence presence = new Presence(Presence.Type.available);
				presence.setStatus(prefs.getString("currentStatus", ""));
				// A stored mode name that is no Presence.Mode makes valueOf throw; the catch below
				// turns that into the error text.
				presence.setMode(Presence.Mode.valueOf(prefs.getString("currentMode", Presence.Mode.available.name())));
				// Waits up to ten seconds for the room's answer; a timeout or refusal throws and
				// ends in the catch.
				muc.join(nickname, password, history, 10000L, presence);
				service.getJoinedRooms(account).put(roomJid, muc);
				// A bookmark already held for this room is kept, so its earlier nickname and
				// password are not overwritten.
				if (!service.getRoomBookmarks(account).containsKey(roomJid)) {
					service.getRoomBookmarks(account).put(roomJid, new ContactPresence(roomJid, nickname, password));
				}
				return null;
			} catch (Exception e) {
				// Some exceptions carry no message, so the exception's own string is the fallback
				// text.
				return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
			}
		}

		@Override
		protected void onPostExecute(String error) {
			// A non-null result is the error text; the chat screen opens only after a join that
			// returned null.
			if (error != null) {
				Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
				return;
			}
			Intent chatDetailIntent = new Intent(activity, ActivityChatDetails.class);
			chatDetailIntent.putExtra("jid", roomJid);
			chatDetailIntent.putExtra(ActivityChatDetails.contactExtraKey, TalkHub.chatStore.getChat(roomJid));
			activity.startActivity(chatDetailIntent);
		}
	}
}
