/*
 * Robolectric tests that drive the rooms tab end to end against a live multi-user-chat service:
 * extra accounts create and configure rooms through Smack, the app's own account signs in through
 * the login screen, and each test then reads the tab's list adapter, taps rows, dialogs and
 * buttons, and checks what the service or the next screen shows. logIn must run first in every
 * test, because it sets the shared `tab` and `list` fields that position, row and tapRoom read.
 * Every extra connection goes into `others` and is closed after the test, and `tag` keeps room
 * names from clashing with those of earlier runs.
 */
package info.fennero.android.room;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.AppPaths;
import info.fennero.android.Chats.ActivityChatDetails;
import info.fennero.android.Chats.ChatUtils;
import info.fennero.android.SignedIn;
import info.fennero.android.TestAccounts;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.nawrs.MainActivity;
import info.fennero.android.nawrs.MelodyService;
import info.fennero.android.nawrs.service;
import info.fennero.android.session.UserInfo;
import info.fennero.android.talk.TalkHub;

/** J16-J20: the rooms tab against the local prosody and the upload stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoomTabTest {
    /**
     * Domain of the room service; every room JID here is a local part plus "@" plus this value.
     */
    private static final String SERVICE = "conference.server.example";
    /**
     * Filled by makeRoom and by the probe and squatter logins, so that closeOthers can disconnect
     * each one even when an assertion fails midway.
     */
    private final List<XMPPConnection> others = new ArrayList<>();
    /**
     * The current time modulo 100000000 leaves at most eight digits: for example, 1700000012345 ms
     * gives "t12345".
     */
    private final String tag = "t" + System.currentTimeMillis() % 100000000;
    /**
     * Both fields are set by logIn; until then, the helpers that use them would throw.
     */
    private RoomListFragment tab;
    private ListView list;

    @Before
    public void freshProcess() {
        // The adapter is static, so it would survive between tests in the same JVM; clearing it
        // makes each test build the list again, as a new process would.
        RoomListFragment.roomAdapter = null;
    }

    @After
    public void closeOthers() {
        if (tab != null) {
            // The fragment is registered on the static event hub, so without this removal it would
            // keep receiving events raised by later tests.
            TalkHub.events.removeListener(tab);
        }
        for (XMPPConnection connection : others) {
            connection.disconnect();
        }
    }

    /** Logs the account in through the login screen and waits until the rooms tab lists the room. */
    private void logIn(String jid, String room) throws Exception {
        SignedIn.throughLogin(jid);
        // Walks the fragments of the screen left after login; if there were several
        // RoomListFragment instances, the last one would be kept.
        for (Fragment fragment : ((AppCompatActivity) AppHost.foreground()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RoomListFragment) {
                tab = (RoomListFragment) fragment;
            }
        }
        // The view is looked up by the recyclerView id, but it is used as a ListView with a
        // ListAdapter throughout.
        list = tab.getView().findViewById(R.id.recyclerView);
        // The list fills asynchronously from service discovery, so this polls for up to 20000 ms
        // until the given room appears.
        assertTrue(AppHost.waitFor(() -> position(room) >= 0, 20000));
    }

    /** The other side: a new user who makes a room and names it (null: no name), staying in it as "owner". */
    private MultiUserChat makeRoom(String local, String name) throws Exception {
        // Each room gets its own new account, which always joins with the nickname "owner".
        XMPPConnection other = TestAccounts.login(TestAccounts.create("owner"));
        others.add(other);
        MultiUserChat room = new MultiUserChat(other, local + "@" + SERVICE);
        room.join("owner");
        // A new room stays locked until its owner submits a configuration, so the form is sent
        // back even when no name is set.
        Form answer = room.getConfigurationForm().createAnswerForm();
        if (name != null) {
            answer.setAnswer("muc#roomconfig_roomname", name);
        }
        room.sendConfigurationForm(answer);
        return room;
    }

    /**
     * Copies every entry out of the current adapter; with no adapter yet, the result is empty, so
     * position returns -1.
     */
    private List<RoomEntry> shown() {
        List<RoomEntry> rooms = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rooms.add((RoomEntry) adapter.getItem(i));
        }
        return rooms;
    }

    /**
     * Returns the index of the first entry whose jid matches, or -1; row and tapRoom pass this on
     * unchecked, so the room must already be listed.
     */
    private int position(String jid) {
        List<RoomEntry> rooms = shown();
        for (int i = 0; i < rooms.size(); i++) {
            if (rooms.get(i).jid.equals(jid)) {
                return i;
            }
        }
        return -1;
    }

    private View row(String jid) {
        // Builds a new row view without a recycled view, so the clicks on it reach whatever
        // listeners the adapter attaches in getView.
        return list.getAdapter().getView(position(jid), null, list);
    }

    private void tapRoom(String jid) {
        int at = position(jid);
        // Fires the list's item click listener with this row, its index and the adapter's id, as a
        // real tap would, then lets the queued work run.
        list.performItemClick(row(jid), at, list.getAdapter().getItemId(at));
        AppHost.settle();
    }

    private static <T extends View> T inDialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static boolean chatOpenOn(String room) {
        Activity front = AppHost.foreground();
        // A chat counts as open only when the front activity is ActivityChatDetails and its "jid"
        // extra is exactly this room's JID.
        return front instanceof ActivityChatDetails && room.equals(front.getIntent().getStringExtra("jid"));
    }

    @Test
    public void theRoomsOfTheServiceAreListedSplitAndReloaded() throws Exception {
        // A trailing "(5)" in a room name is split off into the occupant count, while "Beta" has
        // no count and so shows "?".
        makeRoom(tag + "a", "Alpha (5)");
        makeRoom(tag + "b", "Beta");
        String a = tag + "a@" + SERVICE;
        String b = tag + "b@" + SERVICE;
        logIn(TestAccounts.create("rooms"), b);

        RoomEntry alpha = shown().get(position(a));
        assertEquals("Alpha", alpha.displayName);
        assertEquals("5", alpha.occupantCount);
        // The nickname field holds the room's local part, not its configured name.
        assertEquals(tag + "a", alpha.nickname);
        RoomEntry beta = shown().get(position(b));
        assertEquals("Beta", beta.displayName);
        assertEquals("?", beta.occupantCount);
        View shownRow = row(a);
        assertEquals(tag + "a", ((TextView) shownRow.findViewById(R.id.room_list_roomname)).getText().toString());
        // The row shows the parsed count against a fixed 200.
        assertEquals("5/200", ((TextView) shownRow.findViewById(R.id.room_list_occupantcount)).getText().toString());
        assertEquals("Alpha", ((TextView) shownRow.findViewById(R.id.wsf)).getText().toString());

        // prosody sends no number: each room counts as 1, so the stable sort then reverse gives the service's order reversed
        XMPPConnection probe = TestAccounts.login(TestAccounts.create("probe"));
        others.add(probe);
        List<String> served = new ArrayList<>();
        Iterator<DiscoverItems.Item> items = ServiceDiscoveryManager.getInstanceFor(probe).discoverItems(SERVICE).getItems();
        while (items.hasNext()) {
            served.add(items.next().getEntityID());
        }
        // When a comes before b in the service's item list, it must come after b in the tab, and
        // the other way round.
        assertEquals(served.indexOf(a) < served.indexOf(b), position(a) > position(b));
        assertEquals("1", alpha.rank);

        String c = tag + "c@" + SERVICE;
        makeRoom(tag + "c", "Gamma (2)");
        // This is the pull-to-refresh callback; the new room is only looked for after it runs.
        tab.onRefresh();
        assertTrue(AppHost.waitFor(() -> position(c) >= 0, 20000));

        // the adapter's own reload asks the same service; it names each room by its local part
        RoomListAdapter adapter = (RoomListAdapter) list.getAdapter();
        // The checks that follow do not wait, so this reload must have replaced the entries by the
        // time it returns; the "(2)" is still parsed even though the display name is now the local
        // part.
        adapter.loadRooms();
        RoomEntry gamma = shown().get(position(c));
        assertEquals(tag + "c", gamma.displayName);
        assertEquals("2", gamma.occupantCount);
    }

    @Test
    public void joinUsesTheStoredNicknameStatusAndModeAfterShowingTheVisitors() throws Exception {
        MultiUserChat owner = makeRoom(tag + "j", null);
        String room = tag + "j@" + SERVICE;
        // The join reads its nickname from "some_key" and its presence from "currentStatus" and
        // "currentMode"; commit writes synchronously, so the values are in place before login.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("some_key", "nick" + tag).putString("currentStatus", "on the move")
                .putString("currentMode", "dnd").commit();
        try {
            logIn(TestAccounts.create("joiner"), room);
            tapRoom(room);
            ((Button) inDialog(R.id.positive_buttonx)).performClick();
            // The first button asks the service who is in the room, and the visitor list only
            // appears in the dialog once that answer arrives.
            assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.listisx) != null, 20000));
            ListView visitors = inDialog(R.id.listisx);
            // Only the owner is in the room at this point, so the list has exactly one name.
            assertEquals(1, visitors.getAdapter().getCount());
            assertEquals("owner", visitors.getAdapter().getItem(0));

            ((Button) inDialog(R.id.joine_button)).performClick();
            assertTrue(AppHost.waitFor(() -> chatOpenOn(room), 20000));
            // Looking up the occupant from the owner's side proves that the app joined with the
            // stored nickname and sent the stored status and mode.
            Presence seen = owner.getOccupantPresence(room + "/nick" + tag);
            assertNotNull(seen);
            assertEquals("on the move", seen.getStatus());
            assertEquals(Presence.Mode.dnd, seen.getMode());
            // A successful join also leaves a bookmark for the room under the current account.
            assertTrue(MelodyService.getInstance().getRoomBookmarks(MelodyService.currentAccount).containsKey(room));
        } finally {
            // Clears the preferences even on failure, so that later tests fall back to the default
            // nickname.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        }
    }

    @Test
    public void aTakenNicknameShowsTheErrorWithARetryThatJoins() throws Exception {
        MultiUserChat owner = makeRoom(tag + "n", null);
        String room = tag + "n@" + SERVICE;
        String jid = TestAccounts.create("taken");
        // The app's default nickname is the account's local part, so a squatter joining with that
        // name first makes the app's join collide.
        String local = jid.substring(0, jid.indexOf('@'));
        XMPPConnection squatter = TestAccounts.login(TestAccounts.create("squat"));
        others.add(squatter);
        MultiUserChat squat = new MultiUserChat(squatter, room);
        squat.join(local);

        logIn(jid, room);
        tapRoom(room);
        ((Button) inDialog(R.id.positive_button)).performClick();
        // The retry button is matched by its label anywhere under the activity content, since it
        // is not reached through a dialog.
        String retry = tab.getString(R.string.Re_enter);
        View content = AppHost.foreground().findViewById(android.R.id.content);
        assertTrue(AppHost.waitFor(() -> findButton(content, retry) != null, 20000));
        assertFalse(chatOpenOn(room));
        // once the name is free again, the retry joins with the stored nickname
        squat.leave();
        // The button is looked up again because the earlier lookup only ran inside the wait.
        findButton(content, retry).performClick();
        assertTrue(AppHost.waitFor(() -> chatOpenOn(room), 20000));
        assertNotNull(owner.getOccupantPresence(room + "/" + local));
    }

    @Test
    public void withNoConnectionTheJoinAndItsRetryShowTheErrorAndOpenNothing() throws Exception {
        makeRoom(tag + "g", null);
        String room = tag + "g@" + SERVICE;
        logIn(TestAccounts.create("gone"), room);
        // the password was changed elsewhere: the service's next login (as the chats tab's connect action asks)
        // fails and leaves the account with no connection
        ContentValues stale = new ContentValues();
        stale.put("password", "stale");
        // Writes a wrong password into every enabled account row, so the reconnect below cannot
        // log in.
        tab.getActivity().getContentResolver().update(MelodyProvider.ACCOUNTS_URI, stale, "enabled = '1'", null);
        MelodyService.getInstance().reconnect();
        // A failed login leaves no connection stored for the account, and the join is only tried
        // after that state is reached.
        assertTrue(AppHost.waitFor(() -> MelodyService.getInstance().getConnection(MelodyService.currentAccount) == null, 20000));

        tapRoom(room);
        ((Button) inDialog(R.id.positive_button)).performClick();
        String restart = tab.getString(R.string.Restart);
        View content = AppHost.foreground().findViewById(android.R.id.content);
        assertTrue(AppHost.waitFor(() -> findButton(content, restart) != null, 20000));
        assertFalse(chatOpenOn(room));
        // the retry finds no connection either
        findButton(content, restart).performClick();
        assertTrue(AppHost.waitFor(() -> findButton(content, restart) != null, 20000));
        assertFalse(chatOpenOn(room));
    }

    /**
     * Searches the view tree depth first and returns the first Button whose text equals the label,
     * or null if none does.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Stores a room avatar on the upload stand-in, as the room's owner does from the chat screen. */
    private static byte[] uploadAvatar(String room) throws Exception {
        // A 60 by 60 solid red bitmap, sent as a quality 95 JPEG; the exact bytes are returned so
        // the test can compare them with the copy the app saves.
        Bitmap red = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        byte[] image = jpeg.toByteArray();
        HttpURLConnection post = (HttpURLConnection) new URL("http://files.example/upload/avaterUploadRoom.php").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
        try (OutputStream out = post.getOutputStream()) {
            // The multipart body sends one "file" part whose name is the room JID encoded by
            // ChatUtils plus ".jpg", between "--xyz" and the closing "--xyz--".
            out.write(("--xyz\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + ChatUtils.encodeFileName(room) + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(image);
            out.write("\r\n--xyz--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        return image;
    }

    /** Lets the card's clock run until its progress is hidden and its image is set. */
    private static boolean shown(Dialog card) {
        // Each call advances the main looper by 100 ms of virtual time, so waitFor's polling is
        // what drives the card's timers forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return card.findViewById(R.id.progresso).getVisibility() == View.GONE
                && ((ImageView) card.findViewById(R.id.image)).getDrawable() != null;
    }

    private static int centre(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Reads the middle pixel, which is (30, 30) for the 60 by 60 avatar.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theInfoCardShowsTheStoredAvatarAndItsButtonJoinsThenOpens() throws Exception {
        makeRoom(tag + "v", null);
        makeRoom(tag + "w", null);
        String room = tag + "v@" + SERVICE;
        String bare = tag + "w@" + SERVICE;
        byte[] avatar = uploadAvatar(room);
        File saved = new File(AppPaths.storagePath + room);
        // Removing any saved copy makes the card download the avatar and write it to this path
        // again.
        saved.delete();
        logIn(TestAccounts.create("card"), bare);

        row(room).findViewById(R.id.room_icon).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals(tag + "v", ((TextView) card.findViewById(R.id.address)).getText().toString());
        ImageView image = card.findViewById(R.id.image);
        assertTrue(AppHost.waitFor(() -> shown(card), 20000));
        // The card stores exactly the uploaded bytes under the storage path plus the room JID.
        assertArrayEquals(avatar, Files.readAllBytes(saved.toPath()));
        int shownColour = centre(image);
        // JPEG is lossy, so only a strong red with little green is required; the hex value is the
        // failure message.
        assertTrue(Integer.toHexString(shownColour), Color.red(shownColour) > 200 && Color.green(shownColour) < 60);

        // The room has not been joined yet, so this click joins first and then opens the chat.
        card.findViewById(R.id.bt_send_message).performClick();
        assertTrue(AppHost.waitFor(() -> chatOpenOn(room), 20000));

        // joined: the same button opens the room's chat at once
        row(room).findViewById(R.id.room_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_send_message).performClick();
        AppHost.settle();
        // The chat opened from the card carries the current account in its "account" extra.
        assertEquals(MelodyService.currentAccount, AppHost.foreground().getIntent().getStringExtra("account"));
        assertTrue(chatOpenOn(room));

        // a room with no stored avatar shows the placeholder
        row(bare).findViewById(R.id.room_icon).performClick();
        Dialog other = ShadowDialog.getLatestDialog();
        ImageView placeholder = other.findViewById(R.id.image);
        assertTrue(AppHost.waitFor(() -> shown(other), 20000));
        assertEquals(0xFF43A047, centre(placeholder)); // the colour of R.drawable.avatar_group
    }

    @Test
    public void theAddRoomDialogJoinsAndSoCreatesTheRoom() throws Exception {
        makeRoom(tag + "x", null);
        logIn(TestAccounts.create("adder"), tag + "x@" + SERVICE);
        // The floating button opens the add room dialog.
        tab.getView().findViewById(R.id.fab_1).performClick();
        EditText name = inDialog(R.id.room_name);
        ((Button) inDialog(R.id.positive_button)).performClick();
        // Submitting an empty name leaves the dialog open and sets the Roomname string as the
        // field's error.
        assertEquals(tab.getString(R.string.Roomname), String.valueOf(name.getError()));

        // The expected JID is the typed name in lower case, since tag is already all lower case.
        String room = tag + "new@" + SERVICE;
        name.setText(tag + "New");
        ((Button) inDialog(R.id.positive_button)).performClick();
        assertTrue(AppHost.waitFor(() -> chatOpenOn(room), 20000));
        XMPPConnection probe = TestAccounts.login(TestAccounts.create("probe"));
        others.add(probe);
        // Only the adder has joined, so the newly created room reports exactly one occupant.
        assertEquals(1, MultiUserChat.getRoomInfo(probe, room).getOccupantsCount());
    }

    @Test
    public void boostingWithTooFewPointsLeadsToTheStoreAndSendsNothing() throws Exception {
        makeRoom(tag + "u", null);
        String room = tag + "u@" + SERVICE;
        logIn(TestAccounts.create("boost"), room);
        // A new account starts with "0" points, which is below what a boost needs.
        assertEquals("0", UserInfo.points);
        List<Packet> toService = new ArrayList<>();
        MelodyService.getInstance().getConnection(MelodyService.currentAccount)
                .addPacketSendingListener(toService::add, packet -> "server.example".equals(packet.getTo()));

        row(room).findViewById(R.id.upload).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the row's upload icon first asks for confirmation under the Raisechatroom title.
        assertEquals(tab.getString(R.string.Raisechatroom), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        AlertDialog low = ShadowAlertDialog.getLatestAlertDialog();
        // With too few points, confirming shows the Lowcredit dialog instead of sending a request.
        assertEquals(tab.getString(R.string.Lowcredit), shadowOf(low).getTitle().toString());
        low.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // Its positive button leads to the `service` activity.
        assertTrue(AppHost.foreground() instanceof service);
        // Waits 500 ms so that any request sent late would still be recorded before the list is
        // checked for emptiness.
        Thread.sleep(500);
        assertTrue(toService.isEmpty());
    }
}
