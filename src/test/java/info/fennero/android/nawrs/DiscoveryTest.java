/*
 * Tests the admin tools against the local server: the discovery browser, the ad-hoc command forms
 * shown by DataFormActivity, and the announcement form. The list helpers turn each DiscoveryItem
 * into "jid node" text to find and click entries. openedForm() waits until a form can be
 * submitted, and result() waits until the form shows the server's answer. The admin account adds a
 * user through the add-user command and sends an announcement that another account receives. A
 * plain account's announcement form must report forbidden and stay unusable.
 */
package info.fennero.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.DiscoveryItem;
import info.fennero.android.SignedIn;
import info.fennero.android.TestAccounts;

/** J36 (service discovery, admin commands) and J37 (announcement to all users) against the local prosody. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    /**
     * Makes one "jid node" string per adapter row, in list order; it is also used as the failure
     * text.
     */
    private static List<String> nodes(ListView list) {
        List<String> nodes = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            DiscoveryItem item = (DiscoveryItem) list.getAdapter().getItem(i);
            nodes.add(item.getJid() + " " + item.getNode());
        }
        return nodes;
    }

    /**
     * Returns the first row whose text contains the given text, otherwise fails with every row in
     * the message.
     */
    private static int indexOf(ListView list, String text) {
        List<String> nodes = nodes(list);
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " not in " + nodes);
    }

    private static void click(ListView list, int position) {
        // Passes the row's child view at that index; Android's getChildAt gives null when no such
        // child is laid out.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** The form's inputs in their order (labels and inputs alternate). */
    private static List<EditText> inputs(Activity form) {
        List<EditText> inputs = new ArrayList<>();
        // Only EditText children count, so the labels between them do not shift the indexes the
        // tests use.
        LinearLayout fields = form.findViewById(R.id.form_fields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            if (fields.getChildAt(i) instanceof EditText) {
                inputs.add((EditText) fields.getChildAt(i));
            }
        }
        return inputs;
    }

    private static Activity openedForm(Activity from) throws Exception {
        // Waits up to 30 s for a DataFormActivity whose submit button is enabled.
        boolean shown = AppHost.waitFor(() -> AppHost.foreground() instanceof DataFormActivity
                && AppHost.foreground().findViewById(R.id.form_submit).isEnabled(), 30000);
        // On failure the message shows the form's result text when a form is open, otherwise the
        // foreground screen.
        assertTrue(String.valueOf(AppHost.foreground() instanceof DataFormActivity
                ? ((TextView) AppHost.foreground().findViewById(R.id.form_result)).getText() : AppHost.foreground()), shown);
        return AppHost.foreground();
    }

    private static String result(Activity form) throws Exception {
        TextView result = form.findViewById(R.id.form_result);
        // Waits up to 30 s for the server's answer to fill the result field.
        assertTrue(AppHost.waitFor(() -> result.getText().length() > 0, 30000));
        return result.getText().toString();
    }

    @Test
    public void theAdminBrowsesTheCommandsAndAddsAUser() throws Exception {
        Activity main = SignedIn.as("admin@messenger.example", "admin");
        shadowOf(main).clickMenuItem(R.id.admin);
        Activity discovery = AppHost.settle();
        ListView list = discovery.findViewById(R.id.list);
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000));
        // The top-level list must not include the conference service.
        assertFalse(nodes(list).toString(), nodes(list).toString().contains("conference.server.example"));

        // Opening the commands node loads the command list; the add-user node only appears after
        // that.
        click(list, indexOf(list, "http://jabber.org/protocol/commands"));
        assertTrue(AppHost.waitFor(() -> nodes(list).toString().contains("#add-user"), 20000));
        click(list, indexOf(list, "http://jabber.org/protocol/admin#add-user"));

        Activity form = openedForm(discovery);
        String user = "added" + System.currentTimeMillis() % 100000000;
        List<EditText> inputs = inputs(form);
        // The add-user form has three inputs, filled here with the address, then the password
        // twice.
        assertEquals(3, inputs.size());
        inputs.get(0).setText(user + "@" + TestAccounts.DOMAIN);
        inputs.get(1).setText(TestAccounts.PASSWORD);
        inputs.get(2).setText(TestAccounts.PASSWORD);
        form.findViewById(R.id.form_submit).performClick();
        // The server's own text for a created account.
        assertEquals("Account successfully created", result(form));
        // Logging in from a plain client proves the account exists; the connection is closed right
        // away.
        TestAccounts.login(user + "@" + TestAccounts.DOMAIN).disconnect();
    }

    @Test
    public void theAnnouncementNeedsItsTextAndReachesAnotherAccount() throws Exception {
        XMPPConnection other = TestAccounts.login(TestAccounts.create("hears"));
        // The collector starts before the app signs in, so the announcement cannot arrive before
        // anything listens for it.
        PacketCollector messages = other.createPacketCollector(new PacketTypeFilter(Message.class));
        Activity main = SignedIn.as("admin@messenger.example", "admin");
        shadowOf(main).clickMenuItem(R.id.msgsendz);
        Activity form = openedForm(main);
        // Submitting while the second input is empty must set the Requiredfield error on it.
        form.findViewById(R.id.form_submit).performClick();
        assertEquals(form.getString(R.string.Requiredfield), String.valueOf(inputs(form).get(1).getError()));
        String body = "announced " + System.nanoTime();
        inputs(form).get(1).setText(body);
        form.findViewById(R.id.form_submit).performClick();
        assertTrue(result(form), result(form).startsWith("Message sent to"));
        Message heard;
        // Skips other messages until the announcement arrives. nextResult gives null after 10 s,
        // and the assertNotNull then fails the test.
        do {
            heard = (Message) messages.nextResult(10000);
            assertNotNull(heard);
        } while (!body.equals(heard.getBody()));
        other.disconnect();
    }

    @Test
    public void aUserWhoIsNoAdminIsRefused() throws Exception {
        Activity main = SignedIn.as(TestAccounts.create("plain"), TestAccounts.PASSWORD);
        shadowOf(main).clickMenuItem(R.id.msgsendz);
        // The form screen still opens for a plain account, within 5 s.
        assertTrue(AppHost.waitFor(() -> AppHost.foreground() instanceof DataFormActivity, 5000));
        Activity form = AppHost.foreground();
        String refused = result(form);
        assertTrue(refused, refused.contains("forbidden"));
        // After the forbidden answer the submit button stays disabled.
        assertFalse(form.findViewById(R.id.form_submit).isEnabled());
    }
}
