// Stand-in for the XMPP library fork: Smack 3.2.1's IQ (with its IQ.Type) under the fork's name.
package other.melody.ejabberd.packet;

public abstract class IQ extends org.jivesoftware.smack.packet.IQ {
}
