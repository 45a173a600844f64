/*
 * Tests the room chat screen with a second account joined to the same room. It covers sending and
 * receiving room lines, the occupant drawer and private chat, the side drawer's room commands,
 * switching between joined rooms from the unread list and the rooms tab, and the occupant
 * long-press menu. Each test first calls roomWithPeer, which stores the second connection and its
 * room handle in static fields that later steps and helpers reuse, and each test disconnects that
 * connection at its end. listed checks the entries of the static chat adapter, while drawn checks
 * the rows the list view renders after frames have run. The app's room nick is the local part of
 * the current account, so its own lines come back from room/nick.
 */
package info.fennero.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.HttpURLConnection;
import java.net.URL;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.ChatEntry;
import info.fennero.android.TestAccounts;
import info.fennero.android.nawrs.DataFormActivity;
import info.fennero.android.nawrs.MainActivity;
import info.fennero.android.nawrs.MelodyService;
import info.fennero.android.room.OccupantItem;
import info.fennero.android.room.Owner;
import info.fennero.android.room.RoomEntry;
import info.fennero.android.room.RoomListFragment;
import info.fennero.android.talk.TalkHub;
import other.melody.ejabberd.util.StringUtils;

/** J22, J28, J29: the room chat screen, its drawer and its occupant menu, against a second occupant on prosody. */
@RunWith(RobolectricTestRunner.class)
public class RoomChatTest {

    /**
     * A linear scan of the shared adapter. Body and nick must both match, so the app's reflected
     * line and the peer's line are told apart by nick.
     */
    private static boolean listed(String body, String nick) {
        for (int i = 0; i < ActivityChatDetails.chatAdapter.getCount(); i++) {
            ChatActionListener entry = ActivityChatDetails.chatAdapter.getItem(i);
            if (body.equals(entry.getBody()) && nick.equals(entry.getNick())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the chat screen's list, laid out and drawn, shows a row with that body. */
    private static boolean drawn(ActivityChatDetails chat, String body) {
        // Runs frames so the list lays out its rows. Only attached children are checked, so a row
        // outside the visible range counts as not drawn.
        ChatHost.frames(chat, 100);
        ListView list = chat.findViewById(R.id.listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (body.equals(((TextView) list.getChildAt(i).findViewById(R.id.chat_body)).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips drawer items that are not OccupantItem and compares the full room/nick jid. It returns
     * -1 when the occupant is absent, which the waits treat as "not yet".
     */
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
        ActivityChatDetails chat = roomWithPeer("visitor1");
        String room = peerRoom.getRoom();
        // The app joins under the local part of its account, so its own line reaches the peer from
        // room/nick.
        String nick = StringUtils.parseName(MelodyService.currentAccount);
        PacketCollector inbox = ChatHost.messages(peer);

        ((EditText) chat.findViewById(R.id.messageInput)).setText("hello room");
        chat.findViewById(R.id.SendButton).performClick();
        Message got = ChatHost.next(inbox, m -> "hello room".equals(m.getBody()));
        assertEquals(room + "/" + nick, got.getFrom());
        assertTrue(AppHost.waitFor(() -> listed("hello room", nick), 10000));
        peerRoom.sendMessage("hi all");
        assertTrue(AppHost.waitFor(() -> listed("hi all", "visitor1"), 10000));

        // The sidebar item opens the occupant drawer, and the frames let it lay out and fill.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.sidebar));
        ChatHost.frames(chat, 1000);
        ListView occupants = chat.findViewById(R.id.right_drawer);
        assertTrue(AppHost.waitFor(() -> occupantRow(occupants, room + "/visitor1") >= 0, 10000));
        assertTrue(occupantRow(occupants, room + "/" + nick) >= 0);
        int row = occupantRow(occupants, room + "/visitor1");
        // Clicking the peer's row opens a private chat: a new chat screen whose jid extra is the
        // full occupant jid, while the room screen finishes.
        occupants.performItemClick(null, row, row);
        AppHost.settle();
        assertTrue(AppHost.foreground() instanceof ActivityChatDetails);
        assertEquals(room + "/visitor1", AppHost.foreground().getIntent().getStringExtra("jid"));
        assertTrue(chat.isFinishing());
        peer.disconnect();
    }

    /**
     * Written by roomWithPeer in each test and read by the tests and helpers; each test replaces
     * the previous values.
     */
    private static XMPPConnection peer;
    private static MultiUserChat peerRoom;

    /** Logs in, joins a new room and lets a second account join it with that nick; returns the room's chat screen. */
    private static ActivityChatDetails roomWithPeer(String peerNick) throws Exception {
        ChatHost.logIn();
        String room = ChatHost.joinRoom();
        ActivityChatDetails chat = (ActivityChatDetails) AppHost.foreground();
        peer = TestAccounts.login(TestAccounts.create("occ"));
        peerRoom = new MultiUserChat(peer, room);
        peerRoom.join(peerNick);
        return chat;
    }

    /**
     * Returns the HTTP status of a request to the URL, or -1 on any failure, so a wait keeps
     * polling until the resource answers 200.
     */
    private static int stored(String url) {
        try {
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void roomDrawer() throws Exception {
        ActivityChatDetails chat = roomWithPeer("watcher");
        String room = peerRoom.getRoom();

        ChatHost.openDrawer(chat);
        // Renaming in the nick dialog changes the app's nick in the room, which the peer then sees
        // as an occupant at room/renamed.
        chat.findViewById(R.id.myname_edit).performClick();
        Dialog nickDialog = ShadowDialog.getLatestDialog();
        ((EditText) nickDialog.findViewById(R.id.jid)).setText("renamed");
        nickDialog.findViewById(R.id.positive_button).performClick();
        assertTrue(AppHost.waitFor(() -> peerRoom.getOccupant(room + "/renamed") != null, 10000));

        // This item opens a data form screen. Its fields load after it opens, and submitting them
        // shows the Commanddone text in the result view.
        ChatHost.drawerItem(chat, R.id.text_with_badge_item_1);
        AppHost.settle();
        Activity form = AppHost.foreground();
        assertTrue(form instanceof DataFormActivity);
        ViewGroup fields = form.findViewById(R.id.form_fields);
        assertTrue(AppHost.waitFor(() -> fields.getChildCount() > 0, 10000));
        form.findViewById(R.id.form_submit).performClick();
        TextView result = form.findViewById(R.id.form_result);
        assertTrue(AppHost.waitFor(() -> form.getString(R.string.Commanddone).equals(result.getText().toString()), 10000));

        // The avatar item starts an image chooser. The 64×64 result is confirmed in a dialog, and
        // the test then polls the upload location built from the encoded room name for up to 15 s
        // until it answers 200.
        ChatHost.drawerItem(chat, R.id.text_with_badge_item_15);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ChatHost.picture(64, 64))));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String image = "http://files.example/upload/avaterRoom/" + ChatUtils.encodeFileName(room) + ".jpg";
        assertTrue(AppHost.waitFor(() -> stored(image) == 200, 15000));

        ChatHost.drawerItem(chat, R.id.text_with_badge_item_2);
        AppHost.settle();
        assertTrue(AppHost.foreground() instanceof Owner);
        // This item opens a subject screen, where edit, type and OK change the room subject that
        // the peer's handle reports.
        ChatHost.drawerItem(chat, R.id.text_with_badge_item_3);
        AppHost.settle();
        Activity subject = AppHost.foreground();
        subject.findViewById(R.id.edit).performClick();
        ((EditText) subject.findViewById(R.id.subject_edit)).setText("new topic");
        subject.findViewById(R.id.ok).performClick();
        assertTrue(AppHost.waitFor(() -> "new topic".equals(peerRoom.getSubject()), 10000));

        // The room info dialog is titled with the room jid, and its message includes the
        // persistent-room text.
        ChatHost.drawerItem(chat, R.id.text_with_badge_item_4);
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && room.equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(chat.getString(R.string.room_info_persistent)));

        // The peer's two lines give the clear-history item something to remove. A new chat screen
        // then comes up for the same room jid with an empty adapter.
        peerRoom.sendMessage("one");
        peerRoom.sendMessage("two");
        assertTrue(AppHost.waitFor(() -> listed("two", "watcher"), 10000));
        ChatHost.drawerItem(chat, R.id.text_with_badge_item_513);
        AppHost.settle();
        ActivityChatDetails cleared = (ActivityChatDetails) AppHost.foreground();
        assertEquals(room, cleared.getIntent().getStringExtra("jid"));
        assertEquals(0, ActivityChatDetails.chatAdapter.getCount());
        // Android then destroys the finished screen: the new one still plays a voice message
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(chat);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // playAudio is static, and the assertion shows that the new screen's seek bar receives the
        // 3000 ms duration after the old screen has been destroyed.
        ActivityChatDetails.playAudio(null);
        assertEquals(3000, ((SeekBar) cleared.findViewById(R.id.media_seekbar)).getMax());

        Message direct = new Message(MelodyService.currentAccount, Message.Type.chat);
        direct.setBody("psst");
        // A direct chat message from the peer creates a TalkHub.chatItems entry under its bare
        // jid. The unread dialog then lists exactly that one chat, and picking it starts a chat
        // with that jid.
        peer.sendPacket(direct);
        String peerJid = StringUtils.parseBareAddress(peer.getUser());
        assertTrue(AppHost.waitFor(() -> TalkHub.chatItems.get(peerJid) != null, 10000));
        ChatHost.drawerItem(cleared, R.id.text_with_badge_item_11);
        ListView unread = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, unread.getCount());
        unread.performItemClick(null, 0, 0);
        assertEquals(peerJid, shadowOf(cleared).getNextStartedActivity().getStringExtra("jid"));

        // Leaving the room removes the app's renamed occupant as seen by the peer.
        ChatHost.drawerItem(cleared, R.id.text_with_badge_item_6);
        assertTrue(AppHost.waitFor(() -> peerRoom.getOccupant(room + "/renamed") == null, 10000));
        peer.disconnect();
    }

    /** Leaves a screen with the back key, as Android does (finished, then paused), and brings the main screen back. */
    private static MainActivity backToMain(Activity screen) {
        screen.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        return (MainActivity) AppHost.open(new Intent(screen, MainActivity.class));
    }

    @Test
    public void unreadChatsSwitchToAnotherJoinedRoom() throws Exception {
        ActivityChatDetails first = roomWithPeer("keeper");
        String reef = peerRoom.getRoom();
        String nick = StringUtils.parseName(MelodyService.currentAccount);
        backToMain(first);
        // A room the rooms tab lists: made and configured by the other side, which stays in it too.
        MultiUserChat sandRoom = new MultiUserChat(peer, "sand" + System.nanoTime() % 100000000 + "@conference.server.example");
        sandRoom.join("keeper");
        sandRoom.sendConfigurationForm(sandRoom.getConfigurationForm().createAnswerForm());
        // The app joins by the room's local name, and the returned jid is kept to find the room in
        // the rooms tab later.
        String sand = ChatHost.joinRoom(StringUtils.parseName(sandRoom.getRoom()));
        ActivityChatDetails chat = (ActivityChatDetails) AppHost.foreground();
        EditText input = chat.findViewById(R.id.messageInput);
        input.setText("sand is dry");
        chat.findViewById(R.id.SendButton).performClick();
        assertTrue(AppHost.waitFor(() -> listed("sand is dry", nick), 10000));

        // A line in the first room while the second is open raises that room's unread count in
        // TalkHub.chatItems.
        peerRoom.sendMessage("reef shows at low water");
        assertTrue(AppHost.waitFor(() -> TalkHub.chatItems.get(reef) != null
                && TalkHub.chatItems.get(reef).unreadCount > 0, 10000));
        ChatHost.drawerItem(chat, R.id.text_with_badge_item_11);
        ListView unread = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The entry for the first room is chosen by jid. The same screen then switches to that
        // room: its line shows in the adapter, a send goes out from reef/nick, and the title shows
        // the room's local name.
        for (int i = 0; i < unread.getCount(); i++) {
            if (reef.equals(((ChatEntry) unread.getItemAtPosition(i)).getJid())) {
                unread.performItemClick(null, i, i);
            }
        }
        assertTrue(AppHost.waitFor(() -> listed("reef shows at low water", "keeper"), 10000));
        PacketCollector inbox = ChatHost.messages(peer);
        input.setText("on my way to the reef");
        chat.findViewById(R.id.SendButton).performClick();
        Message got = ChatHost.next(inbox, m -> "on my way to the reef".equals(m.getBody()));
        assertEquals(reef + "/" + nick, got.getFrom());
        // drawn confirms that the list view renders the switched room's lines, not only that the
        // adapter holds them.
        assertTrue(AppHost.waitFor(() -> drawn(chat, "on my way to the reef"), 10000));
        peerRoom.sendMessage("the tide turns at the reef");
        assertTrue(AppHost.waitFor(() -> drawn(chat, "the tide turns at the reef"), 10000));
        assertEquals(StringUtils.parseName(reef),
                ((TextView) chat.findViewById(R.id.action_bar_title_1)).getText().toString());

        RoomListFragment tab = null;
        // Keeps the last RoomListFragment among the main screen's fragments. onRefresh then
        // reloads the room list.
        for (Fragment fragment : backToMain(chat).getSupportFragmentManager().getFragments()) {
            tab = fragment instanceof RoomListFragment ? (RoomListFragment) fragment : tab;
        }
        tab.onRefresh();
        ListView rooms = tab.getView().findViewById(R.id.recyclerView);
        // A one-slot array lets the lambda record the row. Each poll checks the adapter again,
        // since the list may have no adapter until it loads, and keeps the last match for up to 20
        // s.
        int[] row = {-1};
        assertTrue(AppHost.waitFor(() -> {
            for (int i = 0; rooms.getAdapter() != null && i < rooms.getCount(); i++) {
                row[0] = sand.equals(((RoomEntry) rooms.getItemAtPosition(i)).jid) ? i : row[0];
            }
            return row[0] >= 0;
        }, 20000));
        // Opening the second room from the tab lists its own line and not the first room's line,
        // so the shared adapter was reloaded for that room.
        rooms.performItemClick(null, row[0], row[0]);
        AppHost.settle();
        assertEquals(sand, AppHost.foreground().getIntent().getStringExtra("jid"));
        assertTrue(listed("sand is dry", nick));
        assertFalse(listed("reef shows at low water", "keeper"));
        peer.disconnect();
    }

    /**
     * Runs frames before and after opening the drawer so it is laid out and filled. It then calls
     * the list's long-click listener directly with a null view and returns the dialog that
     * listener opened. The menu closes on each choice, so the tests open it again before every
     * item.
     */
    private static AlertDialog occupantMenu(ActivityChatDetails chat, String occupant) throws Exception {
        ChatHost.frames(chat, 1000);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.sidebar));
        ChatHost.frames(chat, 1000);
        ListView occupants = chat.findViewById(R.id.right_drawer);
        assertTrue(AppHost.waitFor(() -> occupantRow(occupants, occupant) >= 0, 10000));
        int row = occupantRow(occupants, occupant);
        occupants.getOnItemLongClickListener().onItemLongClick(occupants, null, row, row);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void occupantMenu() throws Exception {
        ActivityChatDetails chat = roomWithPeer("target");
        String room = peerRoom.getRoom();
        String target = room + "/target";
        EditText input = chat.findViewById(R.id.messageInput);

        // Items by index: 0 starts a private chat, and 1 puts "nick: " into the input.
        shadowOf(occupantMenu(chat, target)).clickOnItem(0);
        assertEquals(target, shadowOf(chat).getNextStartedActivity().getStringExtra("jid"));
        shadowOf(occupantMenu(chat, target)).clickOnItem(1);
        assertEquals("target: ", input.getText().toString());
        // Item 2 blocks the occupant by nick, and its label then reads unblock, and choosing it
        // again removes the block.
        shadowOf(occupantMenu(chat, target)).clickOnItem(2);
        assertEquals("target", TalkHub.blockedOccupants.find("target").nick);
        AlertDialog menu = occupantMenu(chat, target);
        assertEquals(chat.getString(R.string.unblock), shadowOf(menu).getItems()[2].toString());
        shadowOf(menu).clickOnItem(2);
        assertEquals(null, TalkHub.blockedOccupants.find("target"));

        // Item 3 opens a role dialog, where entry 1 makes the occupant a visitor.
        shadowOf(occupantMenu(chat, target)).clickOnItem(3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(AppHost.waitFor(() -> "visitor".equals(peerRoom.getOccupant(target).getRole()), 10000));

        // Item 4 asks for confirmation and then removes the peer from the room.
        shadowOf(occupantMenu(chat, target)).clickOnItem(4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> !peerRoom.isJoined(), 10000));

        // The peer rejoins through a new handle so that item 5 has a target. Its confirmation puts
        // the peer's bare jid among the room's outcasts, as the app's joined room reports.
        peerRoom = new MultiUserChat(peer, room);
        peerRoom.join("target");
        shadowOf(occupantMenu(chat, target)).clickOnItem(5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String peerJid = StringUtils.parseBareAddress(peer.getUser());
        assertTrue(AppHost.waitFor(() -> MelodyService.getInstance().getJoinedRooms(MelodyService.currentAccount)
                .get(room).getOutcasts().stream().anyMatch(a -> peerJid.equals(a.getJid())), 10000));

        // the connection fails: the line is not sent, the screen says so and keeps it in the input
        MelodyService.getInstance().getConnection(MelodyService.currentAccount).disconnect();
        input.setText("lost line");
        chat.findViewById(R.id.SendButton).performClick();
        assertEquals(chat.getString(R.string.Tryagainlater), ChatHost.toast());
        assertEquals("lost line", input.getText().toString());
        peer.disconnect();
    }
}
