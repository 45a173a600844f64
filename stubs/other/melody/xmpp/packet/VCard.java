// Stand-in for the XMPP library fork: Smack 3.2.1's VCard under the fork's name, with the fork's home country and phone getters.
package other.melody.xmpp.packet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.xmlpull.v1.XmlPullParser;

import other.melody.ejabberd.XMPPException;

public class VCard extends org.jivesoftware.smackx.packet.VCard {

    /** The home address's country, as the profile editors store it with setAddressFieldHome("CTRY", ...). */
    public String getAddressHomex() {
        return getAddressFieldHome("CTRY");
    }

    /** The home voice number, as the profile editors store it with setPhoneHome("VOICE", ...). */
    public String getPhoneHomex() {
        return getPhoneHome("VOICE");
    }

    @Override
    public void load(Connection connection, String user) throws XMPPException {
        try {
            super.load(connection, user);
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    @Override
    public void save(Connection connection) throws XMPPException {
        try {
            super.save(connection);
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    /** Parses with Smack's provider and copies the card's fields into a VCard of the fork. */
    public static class Provider implements IQProvider {

        public IQ parseIQ(XmlPullParser parser) throws Exception {
            Object parsed = new VCardProvider().parseIQ(parser);
            VCard card = new VCard();
            for (Field field : org.jivesoftware.smackx.packet.VCard.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(card, field.get(parsed));
                }
            }
            return card;
        }
    }
}
