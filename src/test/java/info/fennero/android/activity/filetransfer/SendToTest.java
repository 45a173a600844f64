/*
 * Checks the share screen by signing the app in as an account whose roster holds one contact in
 * the group "Pals", with that contact also logged in from a plain client. share() opens
 * SendToActivity with the given send intent and expects three rows. Going by the tests, these are
 * the account at 0, the group at 1 and the contact at 2. Picking the contact must open
 * ActivityChatDetails and either send the shared text or pass the shared stream along. Picking the
 * group or the account folds the rows beneath it, and the screen shows only its label when there
 * is no connection.
 */
package info.fennero.android.activity.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.RosterItem;
import info.fennero.android.SignedIn;
import info.fennero.android.TestAccounts;
import info.fennero.android.Chats.ActivityChatDetails;
import info.fennero.android.nawrs.MelodyService;

/** J39: sharing to a contact from the share screen. */
@RunWith(RobolectricTestRunner.class)
public class SendToTest {
    /**
     * The contact's own plain session; it is set inside share() and closed after each test.
     */
    private XMPPConnection friend;

    @After
    public void closeFriend() {
        if (friend != null) {
            friend.disconnect();
        }
    }

    /** Signs in an account that has the friend in its group "Pals", and opens the share screen with the intent. */
    private ListView share(Intent intent) throws Exception {
        String friendJid = TestAccounts.create("friend");
        String me = TestAccounts.create("sharer");
        XMPPConnection mine = TestAccounts.login(me);
        // The contact is added from a plain client before the app signs in, so the app's roster
        // already holds it and its group.
        mine.getRoster().createEntry(friendJid, "Friend", new String[]{"Pals"});
        // This plain session ends before the app signs in as the same account.
        mine.disconnect();
        friend = TestAccounts.login(friendJid);
        SignedIn.as(me, TestAccounts.PASSWORD);
        // setClass points the caller's send intent at SendToActivity and keeps its action, type
        // and extras.
        AppHost.foreground().startActivity(intent.setClass(AppHost.foreground(), SendToActivity.class));
        Activity screen = AppHost.settle();
        assertTrue(screen instanceof SendToActivity);
        ListView list = screen.findViewById(R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Three rows means every row is unfolded: account, group and contact.
        assertEquals(3, list.getAdapter().getCount());
        return list;
    }

    private static Activity click(ListView list, int position) {
        // No row view is passed, and the position doubles as the id.
        list.performItemClick(null, position, position);
        // Returns whatever settles in the foreground, so callers can check whether a chat opened.
        return AppHost.settle();
    }

    @Test
    public void sharedTextIsSentToTheContactAndTheChatOpens() throws Exception {
        PacketCollector[] heard = new PacketCollector[1];
        String text = "shared " + System.nanoTime();
        ListView list = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
        // The collector is created after share(), because the friend only logs in there. From then
        // on it catches messages that reach the friend.
        heard[0] = friend.createPacketCollector(new PacketTypeFilter(Message.class));
        RosterItem contact = (RosterItem) list.getAdapter().getItem(2);
        Activity chat = click(list, 2);
        assertTrue(String.valueOf(chat), chat instanceof ActivityChatDetails);
        assertEquals(contact.getEntry().getUser(), chat.getIntent().getStringExtra("jid"));
        Message message;
        // Skips any other message until the shared text arrives. nextResult gives null after 10 s,
        // and the assertNotNull then fails the test.
        do {
            message = (Message) heard[0].nextResult(10000);
            assertNotNull(message);
        } while (!text.equals(message.getBody()));
    }

    @Test
    public void aStreamOpensTheChatWithIt() throws Exception {
        // The content URI is never opened; it must only reach the chat intent unchanged.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ListView list = share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture));
        Activity chat = click(list, 2);
        assertTrue(String.valueOf(chat), chat instanceof ActivityChatDetails);
        assertEquals(picture, chat.getIntent().getData());
        // The chat learns through the boolean extra "file" that its data is a file to send.
        assertTrue(chat.getIntent().getBooleanExtra("file", false));
    }

    @Test
    public void groupsAndAccountsFoldWhenSelectedAndUnfoldAgain() throws Exception {
        ListView list = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x"));
        Activity screen = AppHost.foreground();
        String group = ((RosterItem) list.getAdapter().getItem(1)).getJid();
        // Selecting the group adds its jid to MelodyService's selected items and hides the
        // contact, so 3 rows become 2.
        click(list, 1);
        assertTrue(MelodyService.getInstance().getSelectedItems().contains(group));
        assertEquals(2, list.getAdapter().getCount());
        click(list, 1);
        assertEquals(3, list.getAdapter().getCount());
        // Selecting the account folds everything under it, so 3 rows become 1. Selecting it again
        // restores 3 and leaves the selection empty.
        click(list, 0);
        assertEquals(1, list.getAdapter().getCount());
        click(list, 0);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(MelodyService.getInstance().getSelectedItems().isEmpty());
        assertTrue(screen == AppHost.foreground() && !screen.isFinishing());
    }

    @Test
    public void withoutAConnectionTheLabelShows() {
        // Nobody is signed in, so the launch ends on the login screen and SendToActivity has no
        // connection to list.
        Activity login = AppHost.launch();
        login.startActivity(new Intent(login, SendToActivity.class).setType("text/plain"));
        Activity screen = AppHost.settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.label).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.list).getVisibility());
    }
}
