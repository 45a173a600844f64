// Stand-in for the XMPP library fork: Smack 3.2.1's ParticipantStatusListener under the fork's name.
package other.melody.xmpp.muc;

public interface ParticipantStatusListener extends org.jivesoftware.smackx.muc.ParticipantStatusListener {
}
