package info.fennero.android.Chats;

/**
 * A room occupant blocked from the occupant menu, kept in TalkHub.blockedOccupants by nickname.
 */
public class BlockedOccupant {
	public String nick;
}
