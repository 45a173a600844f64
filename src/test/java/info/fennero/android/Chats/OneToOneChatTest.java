/*
 * Drives a one-to-one chat against a second logged-in account, covering stored history, the
 * friends list entry, chat-state notices, sending, delivery receipts in both directions and the
 * peer's typing notice. A history row is inserted through the content provider before the chat
 * opens, and the contact is then added through the service and tapped in the friends list.
 * Assertions follow each message's stored "received" column from "send" to "red" through
 * ChatHost.row, and read the static chat adapter for what the screen lists.
 */
package info.fennero.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.SignedIn;
import info.fennero.android.TestAccounts;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.nawrs.MainActivity;
import info.fennero.android.nawrs.MelodyService;

/** J21: the one-to-one chat screen, opened from the friends tab, against a second account on prosody. */
@RunWith(RobolectricTestRunner.class)
public class OneToOneChatTest {

    /**
     * Builds a delivery receipt by hand: a "received" element in the receipts namespace whose id
     * attribute names the acknowledged message. toXML is what puts it into the stanza.
     */
    private static PacketExtension receipt(String id) {
        return new PacketExtension() {
            public String getElementName() {
                return "received";
            }

            public String getNamespace() {
                return "urn:xmpp:receipts";
            }

            public String toXML() {
                return "<received xmlns='urn:xmpp:receipts' id='" + id + "'/>";
            }
        };
    }

    @Test
    public void historySendReceiveComposingAndReceipts() throws Exception {
        String peerJid = TestAccounts.create("peer");
        MainActivity main = SignedIn.throughLogin(TestAccounts.create("me"));
        XMPPConnection peer = TestAccounts.login(peerJid);
        // The collector is registered right after the peer logs in, so the composing notice and
        // the later messages are all caught.
        PacketCollector inbox = ChatHost.messages(peer);
        // An incoming message (me "false") already marked received "red", keyed by the peer's jid.
        // It is stored before the chat opens so that it loads as adapter entry 0.
        ContentValues old = new ContentValues();
        old.put("id", "old1");
        old.put("jid", peerJid);
        old.put("body", "earlier");
        old.put("stamp", ChatUtils.now());
        old.put("me", "false");
        old.put("received", "red");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MelodyProvider.MESSAGES_URI, old);

        // Adding the contact puts one row into the friends list. The wait covers the list filling
        // in after the call returns.
        MelodyService.getInstance().addContact(MelodyService.currentAccount, peerJid, "Sami", "");
        ListView friends = main.findViewById(R.id.friends_list);
        assertTrue(AppHost.waitFor(() -> friends.getCount() == 1, 10000));
        friends.performItemClick(null, 0, 0);
        ActivityChatDetails chat = (ActivityChatDetails) AppHost.settle();
        // The title shows the display name passed to addContact, not the jid.
        assertEquals("Sami", ((TextView) chat.findViewById(R.id.action_bar_title_1)).getText().toString());
        assertEquals("earlier", ActivityChatDetails.chatAdapter.getItem(0).getBody());

        ((EditText) chat.findViewById(R.id.messageInput)).setText("hello");
        // Typing alone, before any send, makes the app send a chatstates message whose element is
        // "composing".
        Message composing = ChatHost.next(inbox, m -> m.getExtension("http://jabber.org/protocol/chatstates") != null);
        assertEquals("composing", composing.getExtension("http://jabber.org/protocol/chatstates").getElementName());
        chat.findViewById(R.id.SendButton).performClick();
        ((EditText) chat.findViewById(R.id.messageInput)).setText("nkatsaddnew 5");
        chat.findViewById(R.id.SendButton).performClick();
        assertEquals("", ((EditText) chat.findViewById(R.id.messageInput)).getText().toString());
        assertEquals(null, ChatHost.row(peerJid, "nkatsaddnew 5", "body"));
        Message sent = ChatHost.next(inbox, m -> "hello".equals(m.getBody()));
        // An outgoing row is stored with me "true" and received "send" until a receipt names its
        // packet id.
        assertEquals("send", ChatHost.row(peerJid, "hello", "received"));
        assertEquals("true", ChatHost.row(peerJid, "hello", "me"));
        assertEquals(2, ActivityChatDetails.chatAdapter.getCount());

        Message receiptOfHello = new Message(MelodyService.currentAccount, Message.Type.chat);
        // The receipt carries the id of the packet the peer got. On arrival, the "hello" row turns
        // "red" and adapter entry 1 gets ReceiptState.red.
        receiptOfHello.addExtension(receipt(sent.getPacketID()));
        peer.sendPacket(receiptOfHello);
        assertTrue(AppHost.waitFor(() -> "red".equals(ChatHost.row(peerJid, "hello", "received")), 10000));
        assertEquals(ChatActionListener.ReceiptState.red, ActivityChatDetails.chatAdapter.getItem(1).getState());

        Message reply = new Message(MelodyService.currentAccount, Message.Type.chat);
        // A fixed packet id lets the test find the app's receipt for this message by the text
        // "reply1". The message is appended as entry 2, and a NEW_MESSAGE broadcast carries the
        // peer's jid.
        reply.setPacketID("reply1");
        reply.setBody("hi back");
        peer.sendPacket(reply);
        assertTrue(AppHost.waitFor(() -> ActivityChatDetails.chatAdapter.getCount() == 3, 10000));
        assertEquals("hi back", ActivityChatDetails.chatAdapter.getItem(2).getBody());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> MelodyService.NEW_MESSAGE.equals(i.getAction()) && peerJid.equals(i.getStringExtra("jid"))));
        Message read = ChatHost.next(inbox, m -> m.getExtension("urn:xmpp:receipts") != null);
        assertTrue(read.toXML().contains("reply1"));
        assertTrue(AppHost.waitFor(() -> "red".equals(ChatHost.row(peerJid, "hi back", "received")), 10000));

        Message typing = new Message(MelodyService.currentAccount, Message.Type.chat);
        // A bare composing notice from the peer makes the action bar's second title line show the
        // Writenow text.
        typing.addExtension(new DefaultPacketExtension("composing", "http://jabber.org/protocol/chatstates"));
        peer.sendPacket(typing);
        TextView subtitle = chat.findViewById(R.id.action_bar_title_2);
        assertTrue(AppHost.waitFor(() -> chat.getString(R.string.Writenow).equals(subtitle.getText().toString()), 10000));
        peer.disconnect();
    }
}
