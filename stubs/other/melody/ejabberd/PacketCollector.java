// Stand-in for the XMPP library fork: Smack 3.2.1's PacketCollector, queuing packets as the fork's packet classes.
package other.melody.ejabberd;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class PacketCollector extends org.jivesoftware.smack.PacketCollector {

    PacketCollector(Connection connection, PacketFilter filter) {
        super(connection, filter);
    }

    @Override
    protected void processPacket(Packet packet) {
        super.processPacket(XMPPConnection.convert(packet));
    }
}
