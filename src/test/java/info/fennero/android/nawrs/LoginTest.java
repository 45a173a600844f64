/*
 * Drives the login screen in the Robolectric host against a live account and checks three
 * outcomes. A right password reaches the main screen with a connected service. A wrong password
 * leaves the same screen in front with the error on its OK button. Empty fields or a foreign
 * domain are refused before any connection. Each test goes through logIn, which launches a fresh
 * screen, types both fields and taps OK, then polls AppHost until the asynchronous result shows or
 * twenty seconds pass.
 */
package info.fennero.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.TestAccounts;

/** J2: logging in through the login screen against the local server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The launched screen is returned so callers can read its fields and resources after the
     * click. The click only starts the login, so callers must wait for its result.
     */
    private static Activity logIn(String jid, String password) {
        Activity screen = AppHost.launch();
        ((EditText) screen.findViewById(R.id.account_jid)).setText(jid);
        ((EditText) screen.findViewById(R.id.account_password)).setText(password);
        screen.findViewById(R.id.account_ok).performClick();
        return screen;
    }

    @Test
    public void aGoodPasswordOpensTheMainScreen() throws Exception {
        String jid = TestAccounts.create("login");
        // Only the local part before '@' is typed, for example login123 from login123@host. The
        // assertions below still expect the service to hold the full jid, so the screen has to
        // supply the domain itself.
        logIn(jid.substring(0, jid.indexOf('@')), TestAccounts.PASSWORD);
        assertTrue(AppHost.waitFor(() -> AppHost.foreground() instanceof MainActivity, 20000));
        assertEquals(jid, MelodyService.currentAccount);
        assertTrue(MelodyService.getInstance().isConnected());
    }

    @Test
    public void aWrongPasswordShowsTheCodesError() throws Exception {
        String jid = TestAccounts.create("wrong");
        // Unlike the first test, the full jid is typed here, and the password gets a prefix so the
        // server refuses it.
        Activity screen = logIn(jid, "not-" + TestAccounts.PASSWORD);
        String expected = screen.getString(R.string.Thepasswordisincorrect);
        Button ok = screen.findViewById(R.id.account_ok);
        // The screen puts the error message in the OK button's text. The poll is needed because
        // the refusal comes back from the server.
        assertTrue(AppHost.waitFor(() -> expected.equals(ok.getText().toString()), 20000));
        // This compares identity, not equality: the same screen instance must still be in front,
        // so no other screen was opened.
        assertTrue(screen == AppHost.foreground());
    }

    @Test
    public void emptyFieldsAndAnotherDomainAreRefusedBeforeConnecting() {
        // All three checks run on one screen and need no account, because each input is refused
        // before a connection is tried.
        Activity screen = logIn("", "x");
        EditText jidField = screen.findViewById(R.id.account_jid);
        assertEquals(screen.getString(R.string.Pleaseaddyouraccount), String.valueOf(jidField.getError()));

        jidField.setText("someone");
        EditText passwordField = screen.findViewById(R.id.account_password);
        passwordField.setText("");
        screen.findViewById(R.id.account_ok).performClick();
        assertEquals(screen.getString(R.string.Enterthepassword), String.valueOf(passwordField.getError()));

        // A jid whose domain differs from the server's is refused with a toast rather than a field
        // error.
        jidField.setText("someone@elsewhere.example");
        passwordField.setText("x");
        screen.findViewById(R.id.account_ok).performClick();
        assertEquals(screen.getString(R.string.Youenteredthewrongaccount), ShadowToast.getTextOfLatestToast());
    }
}
