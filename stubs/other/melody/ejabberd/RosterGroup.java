// Stand-in for the XMPP library fork: wraps Smack 3.2.1's RosterGroup.
package other.melody.ejabberd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Exposes only the name and entries of Smack's RosterGroup, which can also add, remove and rename.
 */
public class RosterGroup {

    private final org.jivesoftware.smack.RosterGroup group;

    RosterGroup(org.jivesoftware.smack.RosterGroup group) {
        this.group = group;
    }

    public String getName() {
        return group.getName();
    }

    public Collection<RosterEntry> getEntries() {
        return wrap(group.getEntries());
    }

    static Collection<RosterEntry> wrap(Collection<org.jivesoftware.smack.RosterEntry> entries) {
        List<RosterEntry> wrapped = new ArrayList<RosterEntry>();
        for (org.jivesoftware.smack.RosterEntry entry : entries) {
            wrapped.add(new RosterEntry(entry));
        }
        return wrapped;
    }
}
