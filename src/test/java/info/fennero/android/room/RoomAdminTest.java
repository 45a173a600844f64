/*
 * Tests the room administration screens reached from the chat screen's drawer. These cover the
 * four affiliation tabs, adding, promoting, lowering and blocking users, and editing the subject.
 * Most tests first build a fresh room through makeRoom, where a second account logs in as owner
 * and gives the app's new user an affiliation. They then reach the screen through openFromDrawer,
 * which logs in, joins the room from the rooms tab and taps a drawer entry. The owner's connection
 * also reads affiliations straight from the server through ask, so changes are checked on screen
 * and on the server. closeOthers disconnects those connections after each test.
 */
package info.fennero.android.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.Chats.ActivityChatDetails;
import info.fennero.android.TestAccounts;
import info.fennero.android.nawrs.MainActivity;
import info.fennero.android.nawrs.MelodyService;

/** J31-J33: the room's affiliation lists and subject, reached from the chat screen's drawer, against prosody. */
@RunWith(RobolectricTestRunner.class)
public class RoomAdminTest {
    /**
     * Holds the connections opened for other users. ask relies on the room owner's connection
     * being the first one.
     */
    private final List<XMPPConnection> others = new ArrayList<>();
    /**
     * The room name is unique per run from the clock, for example a12345678. room is its address
     * on the conference host.
     */
    private final String tag = "a" + System.currentTimeMillis() % 100000000;
    private final String room = tag + "@conference.server.example";
    /**
     * Set by makeRoom and used for memberships, bans and the subject.
     */
    private MultiUserChat owner;

    @After
    public void closeOthers() {
        for (XMPPConnection connection : others) {
            connection.disconnect();
        }
    }

    private String user(String prefix) throws Exception {
        return TestAccounts.create(prefix);
    }

    /** The other side: an owner who makes the room and gives the app's user the affiliation. */
    private String makeRoom(String affiliation) throws Exception {
        XMPPConnection other = TestAccounts.login(user("own"));
        others.add(other);
        owner = new MultiUserChat(other, room);
        owner.join("owner");
        // Submitting the default answer form completes the room's creation so other users can join
        // it.
        owner.sendConfigurationForm(owner.getConfigurationForm().createAnswerForm());
        String me = user("me");
        affiliate(me, affiliation);
        return me;
    }

    /** The owner sets a jid's affiliation over muc#admin (Smack 3.2 uses muc#owner for owners and admins). */
    private void affiliate(String jid, String affiliation) throws Exception {
        ask(IQ.Type.SET, affiliation, jid);
    }

    /** The jids the room has with this affiliation, as the owner reads them over muc#admin. */
    private List<String> onServer(String affiliation) throws Exception {
        List<String> jids = new ArrayList<>();
        Iterator<MUCAdmin.Item> items = ask(IQ.Type.GET, affiliation, null).getItems();
        while (items.hasNext()) {
            jids.add(items.next().getJid());
        }
        return jids;
    }

    private MUCAdmin ask(IQ.Type type, String affiliation, String jid) throws Exception {
        MUCAdmin query = new MUCAdmin();
        query.setTo(room);
        query.setType(type);
        // A single item carries the affiliation. Its jid is null for GET, which asks for every jid
        // with that affiliation, and set for SET, which gives that jid the affiliation.
        MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
        item.setJid(jid);
        query.addItem(item);
        XMPPConnection other = others.get(0);
        // The collector matches the reply by packet id and is created before sending. It is
        // cancelled once the one result is taken.
        PacketCollector reply = other.createPacketCollector(new PacketIDFilter(query.getPacketID()));
        other.sendPacket(query);
        IQ answer = (IQ) reply.nextResult(10000);
        reply.cancel();
        // Any reply other than RESULT fails the test.
        assertEquals(IQ.Type.RESULT, answer.getType());
        // Only a GET's answer carries items worth returning, so SET callers get null.
        return type == IQ.Type.GET ? (MUCAdmin) answer : null;
    }

    /** Logs in, joins the room through the rooms tab's add dialog and opens the drawer entry. */
    private Activity openFromDrawer(String me, int entry) throws Exception {
        Activity screen = AppHost.launch();
        ((EditText) screen.findViewById(R.id.account_jid)).setText(me.substring(0, me.indexOf('@')));
        ((EditText) screen.findViewById(R.id.account_password)).setText(TestAccounts.PASSWORD);
        screen.findViewById(R.id.account_ok).performClick();
        // the login screen opens the main screen 600 ms after the login: the clock has to run
        assertTrue(AppHost.waitFor(() -> {
            // Each poll moves the paused main-looper clock 100 ms forward. Without that, the
            // delayed step would never run, however long the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return AppHost.foreground() instanceof MainActivity;
        }, 40000));
        // The floating button opens the add-room dialog. Entering the tag and confirming joins the
        // room and opens its chat screen.
        AppHost.foreground().findViewById(R.id.fab_1).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.room_name)).setText(tag);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.foreground() instanceof ActivityChatDetails, 20000));
        Activity chat = AppHost.foreground();
        View nav = chat.findViewById(R.id.nav_viewz);
        ((DrawerLayout) nav.getParent()).openDrawer(nav, false);
        ListView drawer = findList(nav);
        // The drawer's entries may appear later, so the test waits until the wanted entry id is
        // listed.
        assertTrue(AppHost.waitFor(() -> at(drawer, entry) >= 0, 20000));
        int at = at(drawer, entry);
        // A row view is made from the adapter for the click, and settling lets the opened screen
        // come to the front before it is returned.
        drawer.performItemClick(drawer.getAdapter().getView(at, null, drawer), at, at);
        AppHost.settle();
        return AppHost.foreground();
    }

    private static ListView findList(View view) {
        // Searches depth-first and returns the first ListView found, or null when there is none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        // Searches depth-first for the first TextView whose text equals the given string exactly,
        // or returns null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int at(ListView drawer, int id) {
        ListAdapter items = drawer.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Returns the first position whose item's g() equals id, or -1 when none matches.
            if (((info.appeaser.sublimenavigationviewlibrary.d_2) items.getItem(i)).g() == id) {
                return i;
            }
        }
        return -1;
    }

    private static ListView tab(Activity screen, Class<? extends Fragment> type) {
        for (Fragment fragment : ((AppCompatActivity) screen).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                // Each tab's list has the id muc inside its fragment's view. The method returns
                // null when no fragment of the type exists.
                return fragment.getView().findViewById(R.id.muc);
            }
        }
        return null;
    }

    private static List<String> listed(Activity screen, Class<? extends Fragment> type) {
        List<String> jids = new ArrayList<>();
        ListView list = tab(screen, type);
        // A missing tab yields an empty list rather than an exception, so the waits keep polling.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            jids.add(((other.melody.xmpp.muc.Affiliate) list.getAdapter().getItem(i)).getJid());
        }
        return jids;
    }

    private static Activity allTabs(Activity screen) {
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // Shows the fourth tab and lets the main looper settle before the lists are read.
        pager.setCurrentItem(3);
        AppHost.settle();
        return screen;
    }

    private static View row(Activity screen, Class<? extends Fragment> type, String jid) {
        ListView list = tab(screen, type);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (jid.equals(((other.melody.xmpp.muc.Affiliate) list.getAdapter().getItem(i)).getJid())) {
                // Returns a fresh row view from the adapter so its buttons can be clicked, or null
                // when the jid is not listed.
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Shorthand for the twenty-second wait used throughout these tests.
        return AppHost.waitFor(condition, 20000);
    }

    @Test
    public void theFourTabsAreFilledFromTheRoomsAffiliations() throws Exception {
        // The app's user is made an owner, so together with the room's creator the owners tab
        // holds two entries.
        String me = makeRoom("owner");
        String admin = user("adm");
        String member = user("mem");
        String blocked = user("out");
        affiliate(admin, "admin");
        owner.grantMembership(member);
        owner.banUser(blocked, "spam");

        // The text_with_badge_item_2 drawer entry opens the affiliation screen, which must be an
        // Owner with four tabs.
        Activity screen = allTabs(openFromDrawer(me, R.id.text_with_badge_item_2));
        assertTrue(screen instanceof Owner);
        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals(screen.getString(R.string.ListOwner), tabs.getTabAt(0).getText().toString());
        assertEquals(screen.getString(R.string.ListBlocks), tabs.getTabAt(3).getText().toString());
        // each tab asks for its list on its own thread
        assertTrue(waitFor(() -> listed(screen, BlockedFragment.class).contains(blocked)
                && listed(screen, OwnersFragment.class).size() == 2 && !listed(screen, AdminsFragment.class).isEmpty()
                && !listed(screen, MembersFragment.class).isEmpty()));
        assertTrue(listed(screen, OwnersFragment.class).contains(me));
        assertEquals(List.of(admin), listed(screen, AdminsFragment.class));
        assertEquals(List.of(member), listed(screen, MembersFragment.class));
        assertEquals(List.of(blocked), listed(screen, BlockedFragment.class));
    }

    @Test
    public void anAdminIsRefusedTheOwnersAndSeesTheTabsToast() throws Exception {
        // As an admin, the app's user is refused the owners list by the server. The toast puts the
        // tab's name before the error.
        String me = makeRoom("admin");
        Activity screen = allTabs(openFromDrawer(me, R.id.text_with_badge_item_2));
        assertTrue(waitFor(() -> listed(screen, AdminsFragment.class).contains(me)));
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Owners: ")));
        // The error text names the forbidden condition.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("forbidden"));
    }

    @Test
    public void theAddDialogTheRowMenuAndTheLowerButtonChangeTheRoom() throws Exception {
        String me = makeRoom("owner");
        String guest = user("guest");
        Activity screen = allTabs(openFromDrawer(me, R.id.text_with_badge_item_2));
        List<Boolean> askedOnMain = new CopyOnWriteArrayList<>();
        // Records, for each outgoing muc#admin GET, whether it was sent on the main thread. The
        // final assertions need at least one record and no true value.
        MelodyService.getInstance().getConnection(MelodyService.currentAccount).addPacketInterceptor(
                packet -> askedOnMain.add(Looper.getMainLooper().isCurrentThread()),
                packet -> packet instanceof MUCAdmin && ((IQ) packet).getType() == IQ.Type.GET);

        // Spinner position 2 gives the member affiliation, as the server check below confirms.
        shadowOf(screen).clickMenuItem(R.id.add);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.jid)).setText(guest);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spinner)).setSelection(2);
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.positive_button)).performClick();
        assertTrue(waitFor(() -> listed(screen, MembersFragment.class).contains(guest)));
        assertEquals(List.of(guest), onServer("member"));

        row(screen, MembersFragment.class, guest).findViewById(R.id.status_iconx).performClick();
        // The row's menu opens in its own window. That is the last view the window manager added,
        // and the admin label is clicked inside it.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
        findText(windows.get(windows.size() - 1), screen.getString(R.string.admin)).performClick();
        // The promotion must move the guest from members to admins, both on screen and on the
        // server.
        assertTrue(waitFor(() -> listed(screen, AdminsFragment.class).contains(guest)));
        assertTrue(waitFor(() -> !listed(screen, MembersFragment.class).contains(guest)));
        assertEquals(List.of(guest), onServer("admin"));

        // lowered by one: an admin becomes a member
        row(screen, AdminsFragment.class, guest).findViewById(R.id.room_dell).performClick();
        assertTrue(waitFor(() -> listed(screen, MembersFragment.class).contains(guest)));
        assertTrue(waitFor(() -> listed(screen, AdminsFragment.class).isEmpty()));
        assertEquals(List.of(guest), onServer("member"));
        // the tabs' reloads ask the room off the main thread, which stays free for the screen
        assertFalse(askedOnMain.isEmpty());
        assertFalse(askedOnMain.contains(true));
    }

    @Test
    public void theBlockedLabelBlocksAndLoweringABlockedUserFreesThem() throws Exception {
        String me = makeRoom("owner");
        String guest = user("guest");
        Activity screen = allTabs(openFromDrawer(me, R.id.text_with_badge_item_2));
        // Spinner position 3 adds the guest as an outcast, which shows in the blocked tab.
        shadowOf(screen).clickMenuItem(R.id.add);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.jid)).setText(guest);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spinner)).setSelection(3);
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.positive_button)).performClick();
        assertTrue(waitFor(() -> listed(screen, BlockedFragment.class).contains(guest)));
        assertEquals(List.of(guest), onServer("outcast"));

        row(screen, BlockedFragment.class, guest).findViewById(R.id.room_dell).performClick();
        assertTrue(waitFor(() -> listed(screen, BlockedFragment.class).isEmpty()));
        // Lowering a blocked user removes the outcast affiliation without making them a member.
        assertTrue(onServer("outcast").isEmpty());
        assertTrue(onServer("member").isEmpty());
    }

    @Test
    public void theSubjectIsShownEditedAndSentToTheRoom() throws Exception {
        String me = makeRoom("owner");
        // The owner sets the subject before the app joins, so the screen must show the room's
        // current subject.
        owner.changeSubject("Old news");
        Activity screen = openFromDrawer(me, R.id.text_with_badge_item_3);
        assertTrue(screen instanceof SubjectActivity);
        SubjectActivity subject = (SubjectActivity) screen;
        assertEquals("Old news", subject.subjectView.getText().toString());

        // Edit reveals the edit field. OK sends the new subject and finishes the screen, and the
        // owner then sees the subject arrive.
        subject.editButton.performClick();
        assertEquals(View.VISIBLE, subject.subjectEdit.getVisibility());
        subject.subjectEdit.setText("Fresh news");
        subject.okButton.performClick();
        assertTrue(subject.isFinishing());
        assertTrue(waitFor(() -> "Fresh news".equals(owner.getSubject())));

        // the connection drops while the screen is open: OK shows the error instead of ending the app
        SubjectActivity again = (SubjectActivity) AppHost.open(subject.getIntent());
        // The service's connection is cut while a second subject screen is open.
        MelodyService.getInstance().getConnection(MelodyService.currentAccount).disconnect();
        again.editButton.performClick();
        again.okButton.performClick();
        // The toast shows the not-connected error text.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Not connected"));
    }

    @Test
    public void aRoomThatIsNotJoinedClosesTheSubjectScreen() throws Exception {
        AppHost.launch();
        // The app never joined this room, so the subject screen must finish itself as it is
        // created.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubjectActivity.class)
                .putExtra("account", MelodyService.currentAccount).putExtra("jid", "elsewhere" + room);
        assertTrue(AppHost.open(intent).isFinishing());
    }
}
