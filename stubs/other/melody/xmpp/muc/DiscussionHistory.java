// Stand-in for the XMPP library fork: Smack 3.2.1's DiscussionHistory under the fork's name.
package other.melody.xmpp.muc;

public class DiscussionHistory extends org.jivesoftware.smackx.muc.DiscussionHistory {
}
