// Stand-in for the XMPP library fork: Smack 3.2.1's XMPPConnection, delivering packets as the fork's packet classes.
package other.melody.ejabberd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;

import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.packet.DiscoverItems;
import other.melody.xmpp.packet.MUCUser;
import other.melody.xmpp.packet.VCard;
import other.melody.xmpp.packet.Version;

/**
 * Unlike Smack's XMPPConnection, this class differs in three ways: each listener added through
 * addPacketListener and each collector receives packets passed through convert, Smack exceptions
 * from connect and login come out as the fork's XMPPException, and chat-state extensions on
 * incoming messages are recorded by bare jid.
 */
public class XMPPConnection extends org.jivesoftware.smack.XMPPConnection {

    private static final String CHAT_STATES = "http://jabber.org/protocol/chatstates";

    static {
        // Later registrations replace Smack's own, so these payloads are parsed into the fork's classes.
        ProviderManager providers = ProviderManager.getInstance();
        providers.addIQProvider("query", "jabber:iq:version", new Version.Provider());
        providers.addIQProvider("vCard", "vcard-temp", new VCard.Provider());
        providers.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItems.Provider());
        providers.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUser.Provider());
    }

    /** Last chat state received from each contact, by bare jid; read through Roster.getChatState. */
    final Map<String, ChatState> chatStates = new ConcurrentHashMap<String, ChatState>();

    public XMPPConnection(String serviceName) {
        super(serviceName);
        listenForChatStates();
    }

    public XMPPConnection(ConnectionConfiguration config) {
        super(config);
        listenForChatStates();
    }

    private void listenForChatStates() {
        addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                for (PacketExtension extension : packet.getExtensions()) {
                    // When one message carries several chat-state extensions, the last one that
                    // names a ChatState is what stays recorded.
                    if (CHAT_STATES.equals(extension.getNamespace()) && packet.getFrom() != null) {
                        try {
                            chatStates.put(StringUtils.parseBareAddress(packet.getFrom()),
                                    ChatState.valueOf(extension.getElementName()));
                        } catch (IllegalArgumentException unknownState) {
                            // Not a state of ChatState: the last known one stays.
                        }
                    }
                }
            }
        }, new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
    }

    @Override
    public void connect() throws XMPPException {
        try {
            super.connect();
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    @Override
    public synchronized void login(String username, String password, String resource) throws XMPPException {
        try {
            super.login(username, password, resource);
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    @Override
    public PacketCollector createPacketCollector(PacketFilter filter) {
        PacketCollector collector = new PacketCollector(this, filter);
        collectors.add(collector);
        return collector;
    }

    @Override
    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        if (listener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        recvListeners.put(listener, new ListenerWrapper(listener, filter) {
            @Override
            public void notifyListener(Packet packet) {
                super.notifyListener(convert(packet));
            }
        });
    }

    /**
     * The packet as the fork's class: plain Smack presences and messages, and the bare IQ that Smack
     * builds for a reply it has no provider for, are copied into other.melody ones; others pass as they are.
     */
    static Packet convert(Packet packet) {
        Packet copy;
        Class<?> type = packet.getClass();
        if (type == org.jivesoftware.smack.packet.Presence.class) {
            org.jivesoftware.smack.packet.Presence presence = (org.jivesoftware.smack.packet.Presence) packet;
            Presence converted = new Presence(presence.getType());
            converted.setMode(presence.getMode());
            converted.setStatus(presence.getStatus());
            if (presence.getPriority() != Integer.MIN_VALUE) {
                // Integer.MIN_VALUE is Smack's "no priority sent", which setPriority refuses.
                converted.setPriority(presence.getPriority());
            }
            copy = converted;
        } else if (type == org.jivesoftware.smack.packet.Message.class) {
            org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
            Message converted = new Message(message.getTo(), message.getType());
            converted.setLanguage(message.getLanguage());
            converted.setThread(message.getThread());
            for (org.jivesoftware.smack.packet.Message.Body body : message.getBodies()) {
                converted.addBody(body.getLanguage(), body.getMessage());
            }
            for (org.jivesoftware.smack.packet.Message.Subject subject : message.getSubjects()) {
                converted.addSubject(subject.getLanguage(), subject.getSubject());
            }
            copy = converted;
        } else if (packet instanceof org.jivesoftware.smack.packet.IQ
                && type.getEnclosingClass() == PacketParserUtils.class) {
            IQ converted = new IQ() {
                @Override
                public String getChildElementXML() {
                    return null;
                }
            };
            converted.setType(((org.jivesoftware.smack.packet.IQ) packet).getType());
            copy = converted;
        } else {
            return packet;
        }
        String id = packet.getPacketID();
        // A null id is stored as ID_NOT_AVAILABLE, which Smack's getPacketID reports as null, so
        // the copy is not given a freshly generated id.
        copy.setPacketID(id == null ? Packet.ID_NOT_AVAILABLE : id);
        copy.setTo(packet.getTo());
        copy.setFrom(packet.getFrom());
        copy.setError(packet.getError());
        for (PacketExtension extension : packet.getExtensions()) {
            copy.addExtension(extension);
        }
        for (String name : packet.getPropertyNames()) {
            copy.setProperty(name, packet.getProperty(name));
        }
        return copy;
    }
}
