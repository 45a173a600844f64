package info.fennero.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.TestAccounts;
import info.fennero.android.room.OccupantItem;

/** J22, J28, J29: the room chat screen, its drawer and its occupant menu, against a second occupant on prosody. */
@RunWith(RobolectricTestRunner.class)
public class RoomChatTest {

    private static boolean listed(String body, String nick) {
        for (int i = 0; i < ActivityChatDetails.chatAdapter.getCount(); i++) {
            ChatActionListener entry = ActivityChatDetails.chatAdapter.getItem(i);
            if (body.equals(entry.getBody()) && nick.equals(entry.getNick())) {
                return true;
            }
        }
        return false;
    }

    private static int occupantRow(ListView list, String jid) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof OccupantItem && jid.equals(((OccupantItem) item).getJid())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void roomMessagesOccupantsAndPrivateChat() throws Exception {
        String me = ChatHost.logIn();
        String nick = me.substring(0, me.indexOf('@'));
        String room = ChatHost.joinRoom();
        ActivityChatDetails chat = (ActivityChatDetails) AppHost.foreground();
        XMPPConnection peer = TestAccounts.login(TestAccounts.create("occ"));
        PacketCollector inbox = ChatHost.messages(peer);
        MultiUserChat peerRoom = new MultiUserChat(peer, room);
        peerRoom.join("visitor1");

        ((EditText) chat.findViewById(R.id.messageInput)).setText("hello room");
        chat.findViewById(R.id.SendButton).performClick();
        Message got = ChatHost.next(inbox, m -> "hello room".equals(m.getBody()));
        assertEquals(room + "/" + nick, got.getFrom());
        assertTrue(AppHost.waitFor(() -> listed("hello room", nick), 10000));
        peerRoom.sendMessage("hi all");
        assertTrue(AppHost.waitFor(() -> listed("hi all", "visitor1"), 10000));

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.sidebar));
        ChatHost.frames(chat, 1000);
        ListView occupants = chat.findViewById(R.id.right_drawer);
        assertTrue(AppHost.waitFor(() -> occupantRow(occupants, room + "/visitor1") >= 0, 10000));
        assertTrue(occupantRow(occupants, room + "/" + nick) >= 0);
        int row = occupantRow(occupants, room + "/visitor1");
        occupants.performItemClick(null, row, row);
        AppHost.settle();
        assertTrue(AppHost.foreground() instanceof ActivityChatDetails);
        assertEquals(room + "/visitor1", AppHost.foreground().getIntent().getStringExtra("jid"));
        assertTrue(chat.isFinishing());
        peer.disconnect();
    }
}
