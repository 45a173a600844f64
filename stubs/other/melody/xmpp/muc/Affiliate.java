// Stand-in for the XMPP library fork: a room affiliate, read from an item of a muc#admin list.
package other.melody.xmpp.muc;

import org.jivesoftware.smackx.packet.MUCAdmin;

public class Affiliate {

    private final String jid;
    private final String affiliation;

    Affiliate(MUCAdmin.Item item) {
        jid = item.getJid();
        affiliation = item.getAffiliation();
    }

    public String getJid() {
        return jid;
    }

    public String getAffiliation() {
        return affiliation;
    }
}
