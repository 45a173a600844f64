// Stand-in for the XMPP library fork: Smack 3.2.1's Message (with its Message.Type) under the fork's name.
package other.melody.ejabberd.packet;

public class Message extends org.jivesoftware.smack.packet.Message {

    public Message(String to, Type type) {
        super(to, type);
    }
}
