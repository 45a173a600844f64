// Stand-in for the XMPP library fork: wraps Smack 3.2.1's MultiUserChat; joins with a given presence and reads affiliation lists over muc#admin.
package other.melody.xmpp.muc;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.MUCAdmin;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.filter.PacketIDFilter;
import info.fennero.android.model.ChatInfo;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;

public class MultiUserChat {

    private final XMPPConnection connection;
    private final org.jivesoftware.smackx.muc.MultiUserChat chat;

    public MultiUserChat(XMPPConnection connection, String room) {
        this.connection = connection;
        chat = new org.jivesoftware.smackx.muc.MultiUserChat(connection, room);
    }

    public static RoomInfo getRoomInfo(XMPPConnection connection, String room) throws XMPPException {
        try {
            return new RoomInfo(org.jivesoftware.smackx.muc.MultiUserChat.getRoomInfo(connection, room));
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    public void addParticipantStatusListener(ParticipantStatusListener listener) {
        chat.addParticipantStatusListener(listener);
    }

    /** Joins as Smack does, the join presence carrying the status and mode of the given presence. */
    public void join(String nickname, String password, DiscussionHistory history, long timeout,
            final Presence presence) throws XMPPException {
        PacketInterceptor carryPresence = new PacketInterceptor() {
            public void interceptPacket(Packet packet) {
                org.jivesoftware.smack.packet.Presence join = (org.jivesoftware.smack.packet.Presence) packet;
                if (join.getType() == Presence.Type.available) {
                    join.setStatus(presence.getStatus());
                    join.setMode(presence.getMode());
                }
            }
        };
        chat.addPresenceInterceptor(carryPresence);
        try {
            chat.join(nickname, password, history, timeout);
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        } finally {
            chat.removePresenceInterceptor(carryPresence);
        }
    }

    public boolean isJoined() {
        return chat.isJoined();
    }

    public String getRoom() {
        return chat.getRoom();
    }

    public String getNickname() {
        return chat.getNickname();
    }

    public String getSubject() {
        return chat.getSubject();
    }

    /** The occupant with the room jid "room@service/nick", or null when no presence of it is known. */
    public Occupant getOccupant(String user) {
        org.jivesoftware.smackx.muc.Occupant occupant = chat.getOccupant(user);
        return occupant == null ? null : new Occupant(occupant);
    }

    /** The room jids ("room@service/nick") of the occupants present. */
    public Iterator<String> getOccupants() {
        return chat.getOccupants();
    }

    public void grantVoice(String nickname) throws XMPPException {
        try {
            chat.grantVoice(nickname);
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    public void revokeVoice(String nickname) throws XMPPException {
        try {
            chat.revokeVoice(nickname);
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    public void grantModerator(String nickname) throws XMPPException {
        try {
            chat.grantModerator(nickname);
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    public void revokeModerator(String nickname) throws XMPPException {
        try {
            chat.revokeModerator(nickname);
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    public void kickParticipant(String nickname, String reason) throws XMPPException {
        try {
            chat.kickParticipant(nickname, reason);
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    public void banUser(String jid, String reason) throws XMPPException {
        try {
            chat.banUser(jid, reason);
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    public void changeNickname(String nickname) throws XMPPException {
        try {
            chat.changeNickname(nickname);
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    /** The room's configuration form (muc#owner), for its owner. */
    public other.melody.xmpp.Form getConfigurationForm() throws XMPPException {
        try {
            return new other.melody.xmpp.Form(chat.getConfigurationForm());
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    /** Sends the answered configuration form to the room. */
    public void sendConfigurationForm(other.melody.xmpp.Form form) throws XMPPException {
        try {
            chat.sendConfigurationForm(new org.jivesoftware.smackx.Form(form.getDataFormToSend()));
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    public void changeSubject(String subject) throws XMPPException {
        try {
            chat.changeSubject(subject);
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    /** Sends a text to the room; the sender's chosen colour (pref "msgcolornew", "@" for none) goes along as property "color". */
    public void sendMessage(String body, SharedPreferences prefs, ChatInfo contact, String nick) throws XMPPException {
        Message message = new Message(chat.getRoom(), Message.Type.groupchat);
        message.setBody(body);
        putColor(message, prefs);
        connection.sendPacket(message);
    }

    /** Sends a voice or image file into the room: its name as the body, its bytes in Base64 as property "file". */
    public void sendMessageFile(String account, SharedPreferences prefs, ChatInfo contact, String filename, String to)
            throws XMPPException {
        File file = new File(filename);
        byte[] data = new byte[(int) file.length()];
        try {
            InputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new XMPPException(new org.jivesoftware.smack.XMPPException(e.getMessage(), e));
        }
        Message message = new Message(to, Message.Type.groupchat);
        message.setBody(file.getName());
        message.setProperty("file", Base64.encodeToString(data, Base64.NO_WRAP));
        message.setProperty("type", filename.endsWith(".3gpp") ? "audio" : "img");
        putColor(message, prefs);
        connection.sendPacket(message);
    }

    private static void putColor(Message message, SharedPreferences prefs) {
        String color = prefs == null ? "@" : prefs.getString("msgcolornew", "@");
        if (!"@".equals(color)) {
            message.setProperty("color", color);
        }
    }

    public Collection<Affiliate> getOwners() throws XMPPException {
        return getAffiliates("owner");
    }

    public Collection<Affiliate> getAdmins() throws XMPPException {
        return getAffiliates("admin");
    }

    public Collection<Affiliate> getMembers() throws XMPPException {
        return getAffiliates("member");
    }

    public Collection<Affiliate> getOutcasts() throws XMPPException {
        return getAffiliates("outcast");
    }

    /** Asks the room for the jids holding the affiliation, over muc#admin (XEP-0045 9.5, 10.5). */
    private Collection<Affiliate> getAffiliates(String affiliation) throws XMPPException {
        MUCAdmin request = new MUCAdmin();
        request.setTo(chat.getRoom());
        request.setType(IQ.Type.GET);
        request.addItem(new MUCAdmin.Item(affiliation, null));
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        connection.sendPacket(request);
        Packet answer = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        if (answer == null) {
            throw new XMPPException(new org.jivesoftware.smack.XMPPException("No response from server."));
        }
        if (answer.getError() != null) {
            throw new XMPPException(new org.jivesoftware.smack.XMPPException(answer.getError()));
        }
        List<Affiliate> affiliates = new ArrayList<Affiliate>();
        for (Iterator<?> items = ((MUCAdmin) answer).getItems(); items.hasNext(); ) {
            affiliates.add(new Affiliate((MUCAdmin.Item) items.next()));
        }
        return affiliates;
    }
}
