// Stand-in for the XMPP library fork: wraps the Smack 3.2.1 Roster of a connection and adds the last chat state per contact.
package other.melody.ejabberd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;

public class Roster {

    private final XMPPConnection connection;

    public Roster(XMPPConnection connection) {
        this.connection = connection;
    }

    /** The entry for the bare jid, or null when the jid is not in the roster (or before login). */
    public RosterEntry getEntry(String user) {
        org.jivesoftware.smack.Roster roster = connection.getRoster();
        org.jivesoftware.smack.RosterEntry entry = roster == null ? null : roster.getEntry(user);
        return entry == null ? null : new RosterEntry(entry);
    }

    public Collection<RosterEntry> getEntries() {
        org.jivesoftware.smack.Roster roster = connection.getRoster();
        return roster == null ? new ArrayList<RosterEntry>() : RosterGroup.wrap(roster.getEntries());
    }

    public Collection<RosterEntry> getUnfiledEntries() {
        org.jivesoftware.smack.Roster roster = connection.getRoster();
        return roster == null ? new ArrayList<RosterEntry>() : RosterGroup.wrap(roster.getUnfiledEntries());
    }

    public Collection<RosterGroup> getGroups() {
        List<RosterGroup> groups = new ArrayList<RosterGroup>();
        org.jivesoftware.smack.Roster roster = connection.getRoster();
        if (roster != null) {
            for (org.jivesoftware.smack.RosterGroup group : roster.getGroups()) {
                groups.add(new RosterGroup(group));
            }
        }
        return groups;
    }

    /** As Smack: the available presences of the user's resources, else one unavailable presence; none before login. */
    public Iterator<Presence> getPresences(String user) {
        List<Presence> presences = new ArrayList<Presence>();
        org.jivesoftware.smack.Roster roster = connection.getRoster();
        if (roster != null) {
            for (Iterator<org.jivesoftware.smack.packet.Presence> i = roster.getPresences(user); i.hasNext(); ) {
                presences.add((Presence) XMPPConnection.convert(i.next()));
            }
        }
        return presences.iterator();
    }

    /** The last chat state (XEP-0085) received from the contact, or null when none came yet. */
    public ChatState getChatState(String jid) {
        return connection.chatStates.get(StringUtils.parseBareAddress(jid));
    }
}
