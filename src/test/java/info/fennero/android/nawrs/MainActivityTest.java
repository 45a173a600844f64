/*
 * Checks the main screen after a real login. It covers the title and status icon, the reactions to
 * the service's error and connection-closed broadcasts, and the status dialog's presence modes. It
 * also covers the support, log-out, exit, preferences and store menu items, and search across the
 * friends, chats and rooms lists. Most tests start with logIn, which waits until the toolbar menu
 * holds the status item, because the icon helpers read that menu. Changes visible to others are
 * checked through separate Smack connections such as watcher. All waits poll AppHost.waitFor with
 * timeouts, since the service and server answer on other threads.
 */
package info.fennero.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.MUCInitialPresence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.SignedIn;
import info.fennero.android.TestAccounts;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.room.RoomEntry;
import info.fennero.android.room.RoomListFragment;

/** J5-J9, J11-J13: the main screen's toolbar, menu and broadcasts, logged in through rxsem. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Logs the account in through the login screen and returns the main screen once its menu is made. */
    public static MainActivity logIn(String jid) throws Exception {
        // The wait below ensures the toolbar menu already holds the status item before any caller
        // looks it up.
        MainActivity main = SignedIn.throughLogin(jid);
        assertTrue(AppHost.waitFor(() -> menu(main).findItem(R.id.statuszx) != null, 20000));
        return main;
    }

    public static Menu menu(Activity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    static int statusIcon(MainActivity main) {
        // Reads which drawable resource the status icon was created from, so tests compare
        // resource ids such as R.drawable.status_online rather than images.
        return shadowOf(menu(main).findItem(R.id.statuszx).getIcon()).getCreatedFromResId();
    }

    static String snackbarText(MainActivity main) {
        TextView text = ((ViewGroup) main.findViewById(R.id.snackbarPosition)).findViewById(R.id.snackbar_text);
        // Returns null when no snackbar is showing, otherwise the text of the one inside
        // snackbarPosition.
        return text == null ? null : text.getText().toString();
    }

    /** Another account that the app's account approves (the app accepts subscriptions): it sees its presence. */
    static XMPPConnection watcher(String jid) throws Exception {
        XMPPConnection other = TestAccounts.login(TestAccounts.create("watch"));
        // Adding the app's account to this roster sends a subscription request. The availability
        // wait succeeds only once the app approves it and the watcher receives its presence.
        other.getRoster().createEntry(jid, "me", null);
        assertTrue(AppHost.waitFor(() -> other.getRoster().getPresence(jid).isAvailable(), 20000));
        return other;
    }

    @Test
    public void homeShowsTitleAndStatusAndReactsToBroadcasts() throws Exception {
        String jid = TestAccounts.create("home");
        MainActivity main = logIn(jid);
        // The toolbar title is the jid's local part, for example home42 for home42@host.
        assertEquals(jid.substring(0, jid.indexOf('@')), String.valueOf(main.getSupportActionBar().getTitle()));
        assertEquals(R.drawable.status_online, statusIcon(main));

        // The broadcast is handled on the main looper, so settle must run before the snackbar is
        // read.
        main.sendBroadcast(new Intent(MelodyService.ERROR).putExtra("error", "server says no"));
        AppHost.settle();
        assertEquals("server says no", snackbarText(main));
        main.sendBroadcast(new Intent(MelodyService.CONNECTION_CLOSED).putExtra("msg", "cut off"));
        AppHost.settle();
        assertEquals("cut off", snackbarText(main));
        // A closed connection also switches the icon to the offline drawable.
        assertEquals(R.drawable.status_ofline, statusIcon(main));
    }

    @Test
    public void theMainScreenMadeBeforeItsServiceResumes() throws Exception {
        // A cold start: an enabled account, the service started by the screen is made after the screen's onCreate.
        ContentValues account = new ContentValues();
        // An enabled account row is written straight into the provider, so the service finds an
        // account to work with without any login.
        account.put("jid", "cold@messenger.example");
        account.put("enabled", "1");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, account);
        // A service left over from an earlier test is destroyed first, so it does not stand in for
        // the one built below.
        if (MelodyService.getInstance() != null) {
            try {
                MelodyService.getInstance().onDestroy();
            } catch (RuntimeException e) {
                // An earlier test's service may fail to let go of that test's application.
            }
        }
        // The order matters. The screen is created before the service exists, and the service is
        // created before the screen starts and resumes, which reproduces a cold start.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create();
        ServiceController<MelodyService> service = Robolectric.buildService(MelodyService.class).create();
        MainActivity main = screen.start().resume().visible().get();
        // Running the queued main-thread work lets the screen react to the new service before the
        // icon is read. With no connection, the icon must show offline.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.status_ofline, statusIcon(main));
        service.destroy();
    }

    private static AlertDialog statusDialog(MainActivity main) {
        // Tapping the status item opens the mode dialog, which is then the latest alert dialog.
        shadowOf(main).clickMenuItem(R.id.statuszx);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aModeIsSentAndStoredAndOfflineDisconnectsThenOffersToConnect() throws Exception {
        String jid = TestAccounts.create("status");
        MainActivity main = logIn(jid);
        XMPPConnection other = watcher(jid);

        // Choosing away needs no confirmation, and the watcher must see the away mode within
        // twenty seconds.
        statusDialog(main).findViewById(R.id.away).performClick();
        assertTrue(AppHost.waitFor(() -> other.getRoster().getPresence(jid).getMode() == Presence.Mode.away, 20000));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The choice is stored in three preferences: index 1 for away, the mode's name, and an
        // empty last status text under a key built from the mode name.
        assertEquals(1, prefs.getInt("currentSelection", -1));
        assertEquals("away", prefs.getString("currentMode", null));
        assertEquals("", prefs.getString("lastStatusaway", null));
        assertTrue(AppHost.waitFor(() -> statusIcon(main) == R.drawable.status_away, 5000));

        AlertDialog dialog = statusDialog(main);
        assertTrue(((android.widget.RadioButton) dialog.findViewById(R.id.away)).isChecked());
        // Offline asks for confirmation in a second dialog. After OK, the watcher sees the account
        // unavailable and the service is disconnected.
        dialog.findViewById(R.id.ofline).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(AppHost.waitFor(() -> !other.getRoster().getPresence(jid).isAvailable(), 20000));
        assertFalse(MelodyService.getInstance().isConnected());
        assertEquals(R.drawable.status_ofline, statusIcon(main));

        // From offline, choosing dnd also goes through the confirm dialog. The watcher then sees
        // the account again with the dnd mode.
        statusDialog(main).findViewById(R.id.dnd).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(AppHost.waitFor(() -> other.getRoster().getPresence(jid).getMode() == Presence.Mode.dnd, 20000));
        assertTrue(AppHost.waitFor(() -> statusIcon(main) == R.drawable.status_dnd, 5000));
        other.disconnect();
    }

    @Test
    public void supportIsAddedOnceThenSaidToBeThere() throws Exception {
        MainActivity main = logIn(TestAccounts.create("support"));
        for (String expected : new String[]{"تم ارسال طلب الاضافة بنجاح", "الشخص مضاف لديك سابقا"}) {
            shadowOf(main).clickMenuItem(R.id.support);
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.jankel).performClick();
            assertTrue(AppHost.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000));
            assertTrue(AppHost.waitFor(() -> MelodyService.getInstance().getRoster(MelodyService.currentAccount)
                    .getEntry("support@messenger.example") != null, 10000));
        }
    }

    @Test
    public void logOutDisconnectsDeletesTheAccountAndOpensTheLoginScreen() throws Exception {
        MainActivity main = logIn(TestAccounts.create("logout"));
        shadowOf(main).clickMenuItem(R.id.accounts);
        // Confirming the log-out dialog must leave rxsem in front, the service disconnected and
        // the accounts table empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.settle() instanceof rxsem);
        assertFalse(MelodyService.getInstance().isConnected());
        assertEquals(0, main.getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, null, null, null).getCount());
    }

    @Test
    public void exitDeletesTheHistoryWhenSetAndStopsTheService() throws Exception {
        MainActivity main = logIn(TestAccounts.create("exit"));
        ContentValues row = new ContentValues();
        row.put("jid", "someone@messenger.example");
        row.put("body", "old");
        main.getContentResolver().insert(MelodyProvider.MESSAGES_URI, row);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("DeleteHistory", true).apply();
        // System.exit would end the test JVM, so this manager refuses exit by throwing.
        // checkPermission is overridden empty so every other check passes.
        SecurityManager exitRefused = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(exitRefused);
        try {
            shadowOf(main).clickMenuItem(R.id.exit);
            // This line is reached only if the menu item returns without calling System.exit.
            throw new AssertionError("exit did not reach System.exit");
        } catch (SecurityException expected) {
            // The exception message carries the exit status, so this checks that the app exits
            // with status 0.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // The manager is cleared in finally so later tests run without it.
            System.setSecurityManager(null);
        }
        // With DeleteHistory set, the message row inserted above must be gone after the exit.
        assertEquals(0, main.getContentResolver().query(MelodyProvider.MESSAGES_URI, null, null, null, null).getCount());
        Application app = RuntimeEnvironment.getApplication();
        // The shadow application records stopped services, and the next one recorded must be
        // MelodyService.
        assertEquals(MelodyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    static int rows(Activity main, int listId) {
        ListView list = main.findViewById(listId);
        // Returning -1 for an unset adapter tells it apart from an empty list, so a wait cannot
        // pass before a list is loaded.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }



    static boolean hasRooms(Activity main, String tag) {
        ListView list = main.findViewById(R.id.recyclerView);
        int found = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            found += ((RoomEntry) list.getAdapter().getItem(i)).jid.startsWith(tag) ? 1 : 0;
        }
        // This is true only when exactly three entries carry the tag and the list uses
        // RoomListFragment's shared roomAdapter. Duplicated rooms or another adapter make it
        // false.
        return found == 3 && list.getAdapter() == RoomListFragment.roomAdapter;
    }

    @Test
    public void searchFiltersTheFriendsChatsAndRooms() throws Exception {
        String jid = TestAccounts.create("search");
        XMPPConnection owner = TestAccounts.login(TestAccounts.create("rooms"));
        // The tag keeps this run's rooms apart from rooms made by other runs, for example
        // srch12345678a.
        String tag = "srch" + System.nanoTime() % 100000000L;
        for (String name : new String[]{"a", "b", "c"}) {
            // The MUC initial-presence extension marks this presence as a room join rather than a
            // plain presence.
            Presence join = new Presence(Presence.Type.available); // the server makes the room
            join.setTo(tag + name + "@conference.server.example/owner");
            join.addExtension(new MUCInitialPresence());
            owner.sendPacket(join);
            IQ config = new IQ() { // public: listed in the server's rooms while the owner is in
                @Override
                public String getChildElementXML() {
                    return "<query xmlns='http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'>"
                            + "<field var='FORM_TYPE'><value>http://jabber.org/protocol/muc#roomconfig</value></field>"
                            + "<field var='muc#roomconfig_publicroom'><value>1</value></field>"
                            + "<field var='muc#roomconfig_persistentroom'><value>0</value></field></x></query>";
                }
            };
            config.setType(IQ.Type.SET);
            config.setTo(tag + name + "@conference.server.example");
            // The collector is created before sending, so the reply, matched by packet id, cannot
            // arrive unseen.
            PacketCollector reply = owner.createPacketCollector(new PacketIDFilter(config.getPacketID()));
            owner.sendPacket(config);
            // RESULT means the server accepted the public, non-persistent configuration, so the
            // room exists only while the owner stays joined.
            assertEquals(IQ.Type.RESULT, ((IQ) reply.nextResult(10000)).getType());
        }
        MainActivity main = logIn(jid);
        XMPPConnection first = watcher(jid);
        XMPPConnection second = watcher(jid);
        // Each watcher sends one chat message, which gives the chats list two conversations
        // alongside the two friends.
        for (XMPPConnection friend : new XMPPConnection[]{first, second}) {
            Message message = new Message(jid, Message.Type.chat);
            message.setBody("hello");
            friend.sendPacket(message);
        }
        // The first watcher's local part matches only that friend and that chat in the search.
        String wanted = first.getUser().substring(0, first.getUser().indexOf('@'));
        for (android.support.v4.app.Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof RoomListFragment) {
                ((RoomListFragment) tab).onRefresh(); // the swipe on the rooms tab loads the rooms made above
            }
        }
        // Waits for two friends, at least two chats and the three tagged rooms before searching.
        // The counts for chats and rooms use at least, because other entries may also be listed.
        assertTrue(AppHost.waitFor(() -> rows(main, R.id.friends_list) == 2 && rows(main, R.id.users_chats) >= 2
                && rows(main, R.id.recyclerView) >= 3 && hasRooms(main, tag), 20000));

        ((SearchView) menu(main).findItem(R.id.action_searchv).getActionView()).setQuery(wanted, true);
        // Searching the first watcher's name leaves one friend and one chat.
        assertTrue(AppHost.waitFor(() -> rows(main, R.id.friends_list) == 1 && rows(main, R.id.users_chats) == 1, 10000));
        ((SearchView) menu(main).findItem(R.id.action_searchv).getActionView()).setQuery(tag + "b", true);
        // Searching the second room's name leaves no friends or chats and one room.
        assertTrue(AppHost.waitFor(() -> rows(main, R.id.friends_list) == 0 && rows(main, R.id.users_chats) == 0
                && rows(main, R.id.recyclerView) == 1, 10000));
        owner.disconnect();
    }

    @Test
    public void preferencesStoreTheKeysWhereTheScreensReadThem() throws Exception {
        MainActivity main = logIn(TestAccounts.create("prefs"));
        shadowOf(main).clickMenuItem(R.id.prefs);
        Preferences screen = (Preferences) AppHost.settle();
        // Picks choice 3 of the toolbar colour list and choice 4 of the font size list. Their
        // stored values are checked below.
        choose(screen, "tollb_arcolorxcgg", 3);
        choose(screen, "FontSize", 4);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The colour is stored as an int and the font size as a string, under the keys the other
        // screens read.
        assertEquals(0xFFD32F2F, prefs.getInt("tollb_arcolorxcgg", 0));
        assertEquals("22", prefs.getString("FontSize", null));

        // A freshly opened main screen must paint its toolbar in the stored colour.
        main = (MainActivity) AppHost.open(new Intent(main, MainActivity.class));
        assertEquals(0xFFD32F2F, ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    /** Taps the preference's row and the n-th choice of its list dialog. */
    private static void choose(Preferences screen, String key, int choice) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The row is matched by identity with the preference object, so the row tapped is the
            // one for that key.
            if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(choice);
        // The preference closes its dialog through a post to the dialog's window, which the host never draws.
        dialog.dismiss();
        // Settling runs the queued main-thread work, so the choice is handled before the test
        // reads the preferences.
        AppHost.settle();
    }

    @Test
    public void theStoreShowsThePoints() throws Exception {
        MainActivity main = logIn(TestAccounts.create("store"));
        shadowOf(main).clickMenuItem(R.id.mtgr);
        Activity store = AppHost.settle();
        // The store menu item opens the screen of type service, which shows zero points for a new
        // account.
        assertTrue(store instanceof service);
        assertEquals("0", ((TextView) store.findViewById(R.id.points)).getText().toString());
    }
}
