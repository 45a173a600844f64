// Stand-in for the XMPP library fork: Smack 3.2.1's MUCAdmin (with its MUCAdmin.Item) under the fork's name.
package other.melody.xmpp.packet;

public class MUCAdmin extends org.jivesoftware.smackx.packet.MUCAdmin {
}
