package info.fennero.android.Chats;

/**
 * A one-to-one contact blocked from the chat menu, kept in TalkHub.blockedUsers by its jid's local part.
 */
public class BlockedUser {
	public String name;
}
