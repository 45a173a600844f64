// Stand-in for the XMPP library fork: hands service discovery on to Smack 3.2.1's ServiceDiscoveryManager.
package other.melody.xmpp;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.packet.DiscoverItems;

public class ServiceDiscoveryManager {

    private final org.jivesoftware.smackx.ServiceDiscoveryManager manager;

    private ServiceDiscoveryManager(org.jivesoftware.smackx.ServiceDiscoveryManager manager) {
        this.manager = manager;
    }

    /** The manager Smack made for the connection, or null when it made none. */
    public static ServiceDiscoveryManager getInstanceFor(XMPPConnection connection) {
        org.jivesoftware.smackx.ServiceDiscoveryManager manager =
                org.jivesoftware.smackx.ServiceDiscoveryManager.getInstanceFor(connection);
        return manager == null ? null : new ServiceDiscoveryManager(manager);
    }

    public DiscoverItems discoverItems(String entityID) throws XMPPException {
        return discoverItems(entityID, null);
    }

    public DiscoverItems discoverItems(String entityID, String node) throws XMPPException {
        try {
            // The disco#items provider registered by XMPPConnection makes every reply a DiscoverItems of the fork.
            return (DiscoverItems) manager.discoverItems(entityID, node);
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }
}
