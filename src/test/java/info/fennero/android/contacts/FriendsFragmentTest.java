/*
 * Signs the app in as a new account and adds a second, plain-client account through the friends
 * tab's add dialog. Both the subscription request sent to the buddy and the "request sent" toast
 * are checked. The buddy's presence then drives the single row's status icon through online, away
 * and offline.
 */
package info.fennero.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.TestAccounts;
import info.fennero.android.nawrs.MainActivity;
import info.fennero.android.nawrs.MainActivityTest;

/** J10: the friends tab lists the roster with presences; menu add sends the subscription. */
@RunWith(RobolectricTestRunner.class)
public class FriendsFragmentTest {

    /**
     * Returns -1 unless the list holds exactly one row, otherwise that row's icon resource. A wait
     * on a given icon therefore also requires that the buddy is the only friend listed.
     */
    private static int icon(ListView list) {
        return list.getAdapter().getCount() != 1 ? -1 : ((FriendsFragment.Friend) list.getAdapter().getItem(0)).icon;
    }

    @Test
    public void addSendsTheSubscriptionAndTheFriendIsListedWithPresence() throws Exception {
        String jid = TestAccounts.create("friends");
        MainActivity main = MainActivityTest.logIn(jid);
        String buddy = TestAccounts.create("buddy");
        XMPPConnection other = TestAccounts.login(buddy);
        AtomicBoolean asked = new AtomicBoolean();
        // compareAndSet(false, ...) can only flip the flag from false to true, so later presences
        // cannot clear it. startsWith is used because the sender address may carry a resource
        // after the bare jid.
        other.addPacketListener(p -> asked.compareAndSet(false, ((Presence) p).getType() == Presence.Type.subscribe
                && p.getFrom().startsWith(jid)), new PacketTypeFilter(Presence.class));

        shadowOf(main).clickMenuItem(R.id.add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText jidField = dialog.findViewById(R.id.contact_jid);
        // A one-letter name must be refused with the field error, and the dialog stays open for
        // the next try.
        jidField.setText("b");
        dialog.findViewById(R.id.positive_button).performClick();
        assertEquals(main.getString(R.string.Pleaseaddyouraccount), String.valueOf(jidField.getError()));
        // Only the local part is typed, and the following wait needs the subscribe request to
        // reach the buddy's full account.
        jidField.setText(buddy.substring(0, buddy.indexOf('@')));
        dialog.findViewById(R.id.positive_button).performClick();
        assertTrue(AppHost.waitFor(asked::get, 10000));
        assertTrue(AppHost.waitFor(() -> main.getString(R.string.Contactrequestsent).equals(ShadowToast.getTextOfLatestToast()), 5000));

        // The other side accepts (its client's default), so its presence reaches the list.
        ListView list = main.findViewById(R.id.friends_list);
        assertTrue(AppHost.waitFor(() -> icon(list) == R.drawable.status_online, 10000));
        assertEquals(buddy, ((FriendsFragment.Friend) list.getAdapter().getItem(0)).jid);
        // Sends available with mode away, status "brb" and priority 0; it must turn the icon to
        // status_away.
        Presence away = new Presence(Presence.Type.available, "brb", 0, Presence.Mode.away);
        other.sendPacket(away);
        assertTrue(AppHost.waitFor(() -> icon(list) == R.drawable.status_away, 10000));
        // Ending the buddy's session must turn the icon to status_ofline.
        other.disconnect();
        assertTrue(AppHost.waitFor(() -> icon(list) == R.drawable.status_ofline, 10000));
    }
}
