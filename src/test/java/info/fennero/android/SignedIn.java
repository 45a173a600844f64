package info.fennero.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import info.fennero.R;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.nawrs.MainActivity;
import info.fennero.android.nawrs.MelodyService;

/** Starts the app logged in: through the login screen, or with an enabled account as after an earlier login. */
public final class SignedIn {
    private SignedIn() {
    }

    /** Logs the account in through the login screen of a fresh install; returns the main screen once the service is in. */
    public static MainActivity throughLogin(String jid) throws Exception {
        RuntimeEnvironment.getApplication().getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, null, null);
        Activity screen = AppHost.launch();
        ((EditText) screen.findViewById(R.id.account_jid)).setText(jid);
        ((EditText) screen.findViewById(R.id.account_password)).setText(TestAccounts.PASSWORD);
        screen.findViewById(R.id.account_ok).performClick();
        assertTrue("login: " + jid, AppHost.waitFor(() -> AppHost.foreground() instanceof MainActivity
                && MelodyService.getInstance().isConnected(), 40000));
        return (MainActivity) AppHost.foreground();
    }

    /** Starts the app with an enabled account row and waits until the service is logged in. */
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
