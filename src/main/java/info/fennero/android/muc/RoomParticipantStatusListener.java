package info.fennero.android.muc;

import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import info.fennero.android.talk.TalkHub;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.ParticipantStatusListener;

/**
 * Follows the occupants of one joined room: a moderator grant is announced as event 8 (room, nick), other changes
 * as event 5 so the open room screen refreshes. Registered listeners are kept in {@link #rooms} by room jid.
 */
public class RoomParticipantStatusListener extends org.jivesoftware.smackx.muc.DefaultParticipantStatusListener
		implements ParticipantStatusListener {
	public static final Map<String, RoomParticipantStatusListener> rooms =
			new ConcurrentHashMap<String, RoomParticipantStatusListener>();

	private final String roomJid;

	public RoomParticipantStatusListener(String account, String roomJid) {
		this.roomJid = roomJid;
		rooms.put(roomJid, this);
	}

	private void announce(int event, String participant) {
		Bundle extras = new Bundle();
		extras.putString("room", roomJid);
		extras.putString("jid", roomJid);
		extras.putString("nick", StringUtils.parseResource(participant));
		TalkHub.events.dispatch(event, "ROOM_PARTICIPANT", extras, null);
	}

	@Override
	public void moderatorGranted(String participant) {
		announce(8, participant);
	}

	@Override
	public void joined(String participant) {
		announce(5, participant);
	}

	@Override
	public void left(String participant) {
		announce(5, participant);
	}

	@Override
	public void kicked(String participant, String actor, String reason) {
		announce(5, participant);
	}

	@Override
	public void banned(String participant, String actor, String reason) {
		announce(5, participant);
	}

	@Override
	public void nicknameChanged(String participant, String newNickname) {
		announce(5, participant);
	}
}
