/*
 * Stand-in for android.net.sip.SipException, gone from the SDK that the app builds against:
 * a failed SIP operation.
 */
package android.net.sip;

public class SipException extends Exception {

    public SipException(String message) {
        super(message);
    }
}
