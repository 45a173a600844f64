// Stand-in for the XMPP library fork: the software version IQ (XEP-0092), an IQ of the fork.
package other.melody.xmpp.packet;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import other.melody.ejabberd.packet.IQ;

public class Version extends IQ {

    private String name;
    private String version;
    private String os;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getOs() {
        return os;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder xml = new StringBuilder("<query xmlns=\"jabber:iq:version\">");
        appendElement(xml, "name", name);
        appendElement(xml, "version", version);
        appendElement(xml, "os", os);
        return xml.append("</query>").toString();
    }

    private static void appendElement(StringBuilder xml, String element, String value) {
        if (value != null) {
            xml.append('<').append(element).append('>').append(StringUtils.escapeForXML(value))
                    .append("</").append(element).append('>');
        }
    }

    /** Reads name, version and os from a jabber:iq:version query. */
    public static class Provider implements IQProvider {

        public org.jivesoftware.smack.packet.IQ parseIQ(XmlPullParser parser) throws Exception {
            Version answer = new Version();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String element = parser.getName();
                    if (element.equals("name")) {
                        answer.name = parser.nextText();
                    } else if (element.equals("version")) {
                        answer.version = parser.nextText();
                    } else if (element.equals("os")) {
                        answer.os = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("query")) {
                    return answer;
                }
            }
        }
    }
}
