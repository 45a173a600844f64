// Stand-in for the XMPP library fork: a room occupant, read from Smack 3.2.1's Occupant.
package other.melody.xmpp.muc;

public class Occupant {

    private final String jid;
    private final String affiliation;
    private final String role;
    private final String nick;

    Occupant(org.jivesoftware.smackx.muc.Occupant occupant) {
        jid = occupant.getJid();
        affiliation = occupant.getAffiliation();
        role = occupant.getRole();
        nick = occupant.getNick();
    }

    /** The occupant's real jid, or null when the room hides it. */
    public String getJid() {
        return jid;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public String getRole() {
        return role;
    }

    public String getNick() {
        return nick;
    }
}
