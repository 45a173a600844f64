/*
 * Exercises the chats tab of MainActivity against the local server through its ListView
 * users_chats, using helpers that find rows by jid, read a row's text, tap or long-press a row,
 * and search view trees. One test receives a direct message from another account, opens its chat,
 * and archives it from the long-press sheet before undoing the archive. Another inserts a stored
 * room message straight into MelodyProvider, brings its row in with a refresh, and joins the room
 * by tapping it. Deleting the row leaves the room and clears the stored messages. The last test
 * signs in with a stale password and checks that tapping a room only offers to connect.
 */
package info.fennero.android.chatlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.MUCInitialPresence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.Chats.ActivityChatDetails;
import info.fennero.android.TestAccounts;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.nawrs.MainActivity;
import info.fennero.android.nawrs.MainActivityTest;
import info.fennero.android.nawrs.MelodyService;
import storage.ArchivePaths;

/** J14 and J15: the chats tab's rows, taps, swipe, and the long-press options. */
@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {

    /**
     * Scans the adapter's ContactItems in order and returns the first index whose jid matches, or
     * -1. The waits use -1 as "not there yet" and the delete check uses it as "gone".
     */
    private static int row(ListView list, String jid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (jid.equals(((ContactItem) list.getAdapter().getItem(i)).jid)) {
                return i;
            }
        }
        return -1;
    }

    private static String text(ListView list, int position, int id) {
        // getView with no view to reuse builds a fresh row from the adapter's current data, so the
        // text does not depend on which rows are laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static Intent tap(ListView list, String jid) throws Exception {
        int position = row(list, jid);
        list.performItemClick(null, position, position);
        // Waits up to 20 s for the chat to open and then returns the intent that started it.
        assertTrue(AppHost.waitFor(() -> AppHost.foreground() instanceof ActivityChatDetails, 20000));
        return AppHost.foreground().getIntent();
    }

    /** Long-presses the row and picks the option from the bottom sheet. */
    private static void option(ListView list, String jid, int item) {
        int position = row(list, jid);
        // Calls the long-click listener directly with no row view; the listener is expected to
        // show a bottom sheet as a dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // Takes the latest dialog as the sheet and uses the first list view inside it.
        AbsListView sheet = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            // The sheet's items are MenuItems. Every item with the given id is clicked, and if
            // none matches nothing is clicked.
            if (((MenuItem) sheet.getAdapter().getItem(i)).getItemId() == item) {
                sheet.performItemClick(null, i, i);
            }
        }
        // Lets the work posted by the chosen option run before the caller checks the results.
        AppHost.settle();
    }

    /**
     * Depth-first search that checks the view itself before its children in child order. It
     * returns the first AbsListView it finds, or null.
     */
    private static AbsListView find(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        // The instanceof test in the loop condition lets a leaf view skip the loop and fall
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AbsListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ChatListFragment fragment(MainActivity main) {
        // Searches the fragments MainActivity's support manager holds and returns the first
        // ChatListFragment.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChatListFragment) {
                return (ChatListFragment) fragment;
            }
        }
        throw new AssertionError("no chats tab");
    }

    @Test
    public void aMessageAddsItsRowWhichOpensTheChatAndArchivesWithUndo() throws Exception {
        String jid = TestAccounts.create("chats");
        MainActivity main = MainActivityTest.logIn(jid);
        String friend = TestAccounts.create("sender");
        XMPPConnection other = TestAccounts.login(friend);
        // The message is addressed to the app account's bare jid, which TestAccounts.create
        // returns.
        Message message = new Message(jid, Message.Type.chat);
        message.setBody("hi there");
        other.sendPacket(message);

        ListView list = main.findViewById(R.id.users_chats);
        // The row is keyed by the sender's bare jid, because create() also returned that form.
        assertTrue(AppHost.waitFor(() -> row(list, friend) >= 0, 20000));
        assertEquals("hi there", text(list, row(list, friend), R.id.chat_message));
        // One unread message shows the counter "1".
        assertEquals("1", text(list, row(list, friend), R.id.chat_unread));

        Intent chat = tap(list, friend);
        assertEquals(ActivityChatDetails.class.getName(), chat.getComponent().getClassName());
        assertEquals(friend, chat.getStringExtra("jid"));

        option(list, friend, R.id.archiv);
        File archive = new File(ArchivePaths.baseDir + new SimpleDateFormat("dd_MM/").format(new Date())
                + friend.substring(0, friend.indexOf('@')) + ".txt");
        assertTrue(AppHost.waitFor(archive::exists, 10000));
        assertTrue(new String(Files.readAllBytes(archive.toPath()), "UTF-8").contains("hi there"));
        // Presses the snackbar's undo action on the tab's coordinator layout.
        fragment(main).coordinatorLayout.findViewById(R.id.snackbar_action).performClick();
        // Checked without waiting, so undo must delete the file before performClick returns.
        assertFalse(archive.exists());
        other.disconnect();
    }

    @Test
    public void aStoredRoomChatComesBackOnSwipeJoinsOnTapAndDeleteLeavesIt() throws Exception {
        String jid = TestAccounts.create("rooms");
        MainActivity main = MainActivityTest.logIn(jid);
        // Takes the nanoTime value modulo 10^8, so each run names a new room on the conference
        // service.
        String room = "chats" + System.nanoTime() % 100000000L + "@conference.server.example";
        XMPPConnection owner = TestAccounts.login(TestAccounts.create("owner"));
        Presence join = new Presence(Presence.Type.available);
        join.setTo(room + "/owner");
        // The owner's join presence carries the MUC extension, so the room already has an occupant
        // before the app's tap joins it.
        join.addExtension(new MUCInitialPresence());
        owner.sendPacket(join);
        ContentValues stored = new ContentValues();
        stored.put("jid", room);
        stored.put("body", "room news");
        stored.put("stamp", "2024-01-02 10:00:00");
        // The stored row is marked as a room chat, so a tap must join the room rather than open a
        // one-to-one chat.
        stored.put("ismuc", "true");
        main.getContentResolver().insert(MelodyProvider.MESSAGES_URI, stored);

        ListView list = main.findViewById(R.id.users_chats);
        // Inserting into the provider alone does not show the row; it appears only after the
        // refresh below.
        assertEquals(-1, row(list, room));
        fragment(main).onRefresh(); // the swipe
        assertTrue(AppHost.waitFor(() -> row(list, room) >= 0, 10000));
        assertEquals("room news", text(list, row(list, room), R.id.chat_message));

        Intent chat = tap(list, room);
        assertEquals(ActivityChatDetails.class.getName(), chat.getComponent().getClassName());
        assertEquals(room, chat.getStringExtra("jid"));
        // The tap must have joined the room for this account and saved it in the account's
        // bookmarks.
        assertTrue(MelodyService.getInstance().getJoinedRooms(jid).get(room).isJoined());
        assertTrue(MelodyService.getInstance().getRoomBookmarks(jid).containsKey(room));

        option(list, room, R.id.delusers);
        // The row disappears at once, and leaving the room is checked without waiting. Removing
        // the stored messages is asynchronous, hence the 5 s wait.
        assertEquals(-1, row(list, room));
        assertFalse(MelodyService.getInstance().getJoinedRooms(jid).containsKey(room));
        assertTrue(AppHost.waitFor(() -> main.getContentResolver().query(MelodyProvider.MESSAGES_URI, null, "jid = ?",
                new String[]{room}, null).getCount() == 0, 5000));
        owner.disconnect();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly; it
     * returns null when none matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aRoomTappedWithNoConnectionOffersToConnectAndOpensNothing() throws Exception {
        // the stored password is no longer the server's: the login fails and the account has no connection
        ContentValues account = new ContentValues();
        // A freshly registered name paired with a wrong password, so the account exists but cannot
        // log in.
        account.put("jid", TestAccounts.create("stale"));
        account.put("password", "stale");
        account.put("enabled", "1");
        // All stored accounts are deleted first, so the stale account is the only one the app
        // tries.
        RuntimeEnvironment.getApplication().getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, null, null);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, account);
        // The launch is expected to land on MainActivity, because an enabled account is stored.
        MainActivity main = (MainActivity) AppHost.launch();
        String room = "away" + System.nanoTime() % 100000000L + "@conference.server.example";
        ContentValues stored = new ContentValues();
        stored.put("jid", room);
        stored.put("body", "room news");
        stored.put("stamp", "2024-01-02 10:00:00");
        // This row has no ismuc value, unlike the room row in the test above.
        main.getContentResolver().insert(MelodyProvider.MESSAGES_URI, stored);
        ListView list = main.findViewById(R.id.users_chats);
        fragment(main).onRefresh();
        assertTrue(AppHost.waitFor(() -> row(list, room) >= 0, 10000));

        list.performItemClick(null, row(list, room), row(list, room));
        String connect = main.getString(R.string.Contacttheprogram);
        // Searches the whole content view for the "connect" text for up to 20 s, because the
        // prompt is found by its text and not by an id.
        assertTrue(AppHost.waitFor(() -> withText(main.findViewById(android.R.id.content), connect) != null, 20000));
        assertFalse(AppHost.foreground() instanceof ActivityChatDetails);
    }
}
