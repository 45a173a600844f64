// Stand-in for the XMPP library fork: hands ad-hoc commands (XEP-0050) on to Smack 3.2.1's AdHocCommandManager.
package other.melody.xmpp.commands;

import other.melody.ejabberd.XMPPConnection;

public class AdHocCommandManager {

    private final org.jivesoftware.smackx.commands.AdHocCommandManager manager;

    private AdHocCommandManager(org.jivesoftware.smackx.commands.AdHocCommandManager manager) {
        this.manager = manager;
    }

    public static AdHocCommandManager getAddHocCommandsManager(XMPPConnection connection) {
        return new AdHocCommandManager(
                org.jivesoftware.smackx.commands.AdHocCommandManager.getAddHocCommandsManager(connection));
    }

    /** The command with the node, offered by the entity with the jid. */
    public RemoteCommand getRemoteCommand(String jid, String node) {
        return new RemoteCommand(manager.getRemoteCommand(jid, node));
    }
}
