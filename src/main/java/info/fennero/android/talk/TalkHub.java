/*
 * Holds one static instance each of the chat stores, the room index, the event bus and the two
 * block lists, so every part of the app works on the same objects. The private constructor keeps
 * the class from being instantiated.
 */
package info.fennero.android.talk;

import info.fennero.android.Chats.BlockedOccupant;
import info.fennero.android.Chats.BlockedUser;
import info.fennero.android.room.RoomIndex;

/**
 * The app's shared state: chat partners, chat-list rows, rooms, blocked users and the event bus.
 */
public class TalkHub {
	public static final ChatStore chatStore = new ChatStore();
	public static final ChatItemStore chatItems = new ChatItemStore();
	public static final TalkEvents events = new TalkEvents();
	public static final RoomIndex rooms = new RoomIndex();

	/**
	 * Blocked users are looked up by their name, and blocked occupants below by their nick.
	 */
	public static final NamedList<BlockedUser> blockedUsers = new NamedList<BlockedUser>() {
		@Override
		protected String nameOf(BlockedUser item) {
			return item.name;
		}
	};

	public static final NamedList<BlockedOccupant> blockedOccupants = new NamedList<BlockedOccupant>() {
		@Override
		protected String nameOf(BlockedOccupant item) {
			return item.nick;
		}
	};

	private TalkHub() {
	}
}
