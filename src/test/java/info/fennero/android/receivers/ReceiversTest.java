/*
 * Drives the app's broadcast receivers through the application context, as Android delivers
 * broadcasts. network switches the shadow connectivity manager's active network between connected
 * Wi-Fi and none, then broadcasts the change. The tests check that a drop disconnects the
 * signed-in service, broadcasts CONNECTION_CLOSED with its message and shows a toast, and that a
 * return reconnects. The call tests send INCOMING_CALL broadcasts carrying a SIP offer. They check
 * the announcement the app broadcasts in turn, or that none is sent when the account or the offer
 * is missing.
 */
package info.fennero.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.sip.SipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import info.fennero.android.AppHost;
import info.fennero.android.SignedIn;
import info.fennero.android.TestAccounts;
import info.fennero.android.nawrs.MelodyService;

/** J40 (network changes) and J41 (incoming call), through the receivers as Android delivers to them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what a device without a connection reports.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private boolean closedWithItsMessage() {
        // Every broadcast sent so far is searched, since others may follow the close.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (MelodyService.CONNECTION_CLOSED.equals(sent.getAction()) && "تم قطع الاتصال".equals(sent.getStringExtra("msg"))) {
                return true;
            }
        }
        return false;
    }

    /** The system's sticky connectivity broadcast, which a receiver gets when it registers. */
    private Context deviceWithNetwork() {
        // The broadcast is sent sticky, so a receiver registered later during sign-in still gets
        // the current state.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return app;
    }

    @Test
    public void aDropDisconnectsAndTheReturnReconnects() throws Exception {
        deviceWithNetwork();
        SignedIn.as(TestAccounts.create("roamer"), TestAccounts.PASSWORD);
        MelodyService service = MelodyService.getInstance();
        network(false);
        assertTrue(AppHost.waitFor(() -> !service.isConnected(), 5000));
        assertTrue(closedWithItsMessage());
        assertEquals("انقطع الاتصال!", ShadowToast.getTextOfLatestToast());
        network(true);
        assertTrue(AppHost.waitFor(service::isConnected, 20000));
    }

    @Test
    public void aLaterDropAndReturnReconnectAgain() throws Exception {
        deviceWithNetwork();
        SignedIn.as(TestAccounts.create("roamer"), TestAccounts.PASSWORD);
        MelodyService service = MelodyService.getInstance();
        // A quick drop and return come before the timed cycle, and the service must end connected.
        network(false);
        network(true);
        assertTrue(AppHost.waitFor(service::isConnected, 20000));
        // Eleven seconds pass before the second drop, so it is a separate, later event.
        Thread.sleep(11000);
        network(false);
        assertTrue(AppHost.waitFor(() -> !service.isConnected(), 5000));
        network(true);
        assertTrue(AppHost.waitFor(service::isConnected, 20000));
    }

    private static Intent call(String callId) {
        // The offer is a minimal session description whose origin line names alice at
        // pc33.example.
        return new Intent(MelodyService.INCOMING_CALL).putExtra("account", "sip:me@sip.example")
                .putExtra(SipManager.EXTRA_CALL_ID, callId)
                .putExtra(SipManager.EXTRA_OFFER_SD, "v=0\r\no=alice 2890844526 2890844526 IN IP4 pc33.example\r\ns=-\r\n");
    }

    @Test
    public void anIncomingCallIsTakenAndAnnounced() {
        AppHost.launch();
        app.sendBroadcast(call("call-1"));
        AppHost.settle();
        // The last broadcast sent must be the app's own announcement, which reuses the
        // INCOMING_CALL action.
        Intent announced = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(MelodyService.INCOMING_CALL, announced.getAction());
        assertEquals("call-1", announced.getStringExtra("call_id"));
        assertEquals("sip:alice@pc33.example", announced.getStringExtra("caller"));
        // The announcement does not carry the account extra over from the incoming broadcast.
        assertFalse(announced.hasExtra("account"));
    }

    @Test
    public void aBroadcastWithoutAccountOrCallIsLeftAlone() {
        AppHost.launch();
        Intent noAccount = call("call-2");
        noAccount.removeExtra("account");
        Intent noCall = call("call-3");
        noCall.removeExtra(SipManager.EXTRA_OFFER_SD);
        app.sendBroadcast(noAccount);
        app.sendBroadcast(noCall);
        AppHost.settle();
        // Neither incomplete broadcast may lead to an announcement, which would carry call_id.
        assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.hasExtra("call_id")));
    }
}
