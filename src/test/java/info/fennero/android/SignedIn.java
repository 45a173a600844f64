package info.fennero.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;

import org.robolectric.RuntimeEnvironment;

import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.nawrs.MelodyService;

/** Starts the app with an enabled account, as after an earlier login, and waits until the service is logged in. */
public final class SignedIn {
    private SignedIn() {
    }

    public static Activity as(String jid, String password) throws Exception {
        ContentValues account = new ContentValues();
        account.put("jid", jid);
        account.put("password", password);
        account.put("server", TestAccounts.DOMAIN);
        account.put("port", 5222);
        // Its own resource, so that no other login of the same account takes this session's place.
        account.put("resource", "t" + System.nanoTime());
        account.put("enabled", "1");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, account);
        Activity main = AppHost.launch();
        assertTrue(AppHost.waitFor(() -> MelodyService.getInstance().isConnected(), 20000));
        return main;
    }
}
