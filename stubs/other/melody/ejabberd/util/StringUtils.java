// Stand-in for the XMPP library fork: hands the jid parsing on to Smack 3.2.1's StringUtils.
package other.melody.ejabberd.util;

public class StringUtils {

    private StringUtils() {
    }

    public static String parseName(String jid) {
        return org.jivesoftware.smack.util.StringUtils.parseName(jid);
    }

    public static String parseServer(String jid) {
        return org.jivesoftware.smack.util.StringUtils.parseServer(jid);
    }

    public static String parseResource(String jid) {
        return org.jivesoftware.smack.util.StringUtils.parseResource(jid);
    }

    public static String parseBareAddress(String jid) {
        return org.jivesoftware.smack.util.StringUtils.parseBareAddress(jid);
    }
}
