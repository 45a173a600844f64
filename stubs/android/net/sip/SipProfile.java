/*
 * Stand-in for android.net.sip.SipProfile, gone from the SDK: the address of one side of a call,
 * "sip:user@domain".
 */
package android.net.sip;

public class SipProfile {

    private final String userName;
    private final String domain;

    SipProfile(String userName, String domain) {
        this.userName = userName;
        this.domain = domain;
    }

    /** Reads "sip:user@domain" (the "sip:" is optional). */
    static SipProfile parse(String uri) {
        String address = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = address.indexOf('@');
        return at < 0 ? new SipProfile("", address) : new SipProfile(address.substring(0, at), address.substring(at + 1));
    }

    public String getUserName() {
        return userName;
    }

    public String getSipDomain() {
        return domain;
    }

    public String getUriString() {
        return "sip:" + (userName.isEmpty() ? "" : userName + "@") + domain;
    }
}
