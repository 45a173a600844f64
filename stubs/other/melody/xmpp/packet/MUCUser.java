// Stand-in for the XMPP library fork: Smack 3.2.1's MUCUser (with its MUCUser.Item), parsed into the fork's class.
package other.melody.xmpp.packet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.xmlpull.v1.XmlPullParser;

public class MUCUser extends org.jivesoftware.smackx.packet.MUCUser {

    /** Parses with Smack's provider and hands the parts on to a MUCUser of the fork. */
    public static class Provider implements PacketExtensionProvider {

        public PacketExtension parseExtension(final XmlPullParser parser) throws Exception {
            // Smack keeps one status code, the last. Servers add 110 ("this is you") after the code that
            // tells what happened (307 kicked, 301 banned, 303 new nick...), so the first other code is kept.
            final String[] firstCode = new String[1];
            XmlPullParser watching = (XmlPullParser) Proxy.newProxyInstance(XmlPullParser.class.getClassLoader(),
                    new Class<?>[] {XmlPullParser.class}, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            Object result;
                            try {
                                result = method.invoke(parser, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                            if (method.getName().equals("next") && parser.getEventType() == XmlPullParser.START_TAG
                                    && parser.getName().equals("status") && firstCode[0] == null
                                    && !"110".equals(parser.getAttributeValue("", "code"))) {
                                firstCode[0] = parser.getAttributeValue("", "code");
                            }
                            return result;
                        }
                    });
            org.jivesoftware.smackx.packet.MUCUser parsed =
                    (org.jivesoftware.smackx.packet.MUCUser) new MUCUserProvider().parseExtension(watching);
            MUCUser user = new MUCUser();
            user.setItem(parsed.getItem());
            user.setStatus(firstCode[0] == null ? parsed.getStatus() : new Status(firstCode[0]));
            user.setInvite(parsed.getInvite());
            user.setDecline(parsed.getDecline());
            user.setPassword(parsed.getPassword());
            user.setDestroy(parsed.getDestroy());
            return user;
        }
    }
}
