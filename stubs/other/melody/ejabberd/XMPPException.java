// Stand-in for the XMPP library fork: Smack 3.2.1's XMPPException, rethrown under the fork's name.
package other.melody.ejabberd;

public class XMPPException extends org.jivesoftware.smack.XMPPException {

    /** Carries the message, XMPP error and cause of an exception thrown inside Smack. */
    public XMPPException(org.jivesoftware.smack.XMPPException cause) {
        super(cause.getMessage(), cause.getXMPPError(), cause.getWrappedThrowable());
        setStackTrace(cause.getStackTrace());
    }
}
