// Stand-in for the XMPP library fork: wraps Smack 3.2.1's RosterEntry.
package other.melody.ejabberd;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Exposes only the user, name and type of Smack's RosterEntry.
 */
public class RosterEntry {

    private final org.jivesoftware.smack.RosterEntry entry;

    RosterEntry(org.jivesoftware.smack.RosterEntry entry) {
        this.entry = entry;
    }

    public String getUser() {
        return entry.getUser();
    }

    public String getName() {
        return entry.getName();
    }

    public RosterPacket.ItemType getType() {
        return entry.getType();
    }
}
