// Stand-in for the XMPP library fork: Smack 3.2.1's Presence (with its Presence.Type and Presence.Mode) under the fork's name.
package other.melody.ejabberd.packet;

public class Presence extends org.jivesoftware.smack.packet.Presence {

    public Presence(Type type) {
        super(type);
    }
}
