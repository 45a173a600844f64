// Stand-in for the XMPP library fork: Smack 3.2.1's PacketIDFilter under the fork's name.
package other.melody.ejabberd.filter;

public class PacketIDFilter extends org.jivesoftware.smack.filter.PacketIDFilter {

    public PacketIDFilter(String packetID) {
        super(packetID);
    }
}
