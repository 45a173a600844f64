// Stand-in for the XMPP library fork: Smack 3.2.1's DiscoverItems under the fork's name, whose items keep the server's "number" attribute.
package other.melody.xmpp.packet;

import java.util.Iterator;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class DiscoverItems extends org.jivesoftware.smackx.packet.DiscoverItems {

    /** The items, each a DiscoverItems.Item of the fork once parsed by the Provider. */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Iterator getItems() {
        return super.getItems();
    }

    public static class Item extends org.jivesoftware.smackx.packet.DiscoverItems.Item {

        private String number;

        Item(String entityID) {
            super(entityID);
        }

        /** The item's "number" attribute as the server sent it, or null when it sent none. */
        public String getNumber() {
            return number;
        }
    }

    /** Reads a disco#items query, keeping each item's "number" attribute. */
    public static class Provider implements IQProvider {

        public IQ parseIQ(XmlPullParser parser) throws Exception {
            DiscoverItems items = new DiscoverItems();
            items.setNode(parser.getAttributeValue("", "node"));
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    Item item = new Item(parser.getAttributeValue("", "jid"));
                    item.setName(parser.getAttributeValue("", "name"));
                    item.setNode(parser.getAttributeValue("", "node"));
                    item.setAction(parser.getAttributeValue("", "action"));
                    item.number = parser.getAttributeValue("", "number");
                    items.addItem(item);
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("query")) {
                    return items;
                }
            }
        }
    }
}
