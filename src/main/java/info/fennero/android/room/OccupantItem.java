package info.fennero.android.room;

/**
 * A row of the room's occupant list: a role heading, or an occupant with its room jid (room/nick).
 */
public class OccupantItem {
	private final String jid;
	private final String name;
	private final boolean occupant;

	public OccupantItem(String jid, String name, boolean occupant) {
		this.jid = jid;
		this.name = name;
		this.occupant = occupant;
	}

	public boolean isOccupant() {
		return occupant;
	}

	public String getJid() {
		return jid;
	}

	public String getName() {
		return name;
	}
}
