/*
 * From the login screen rxsem, the reg button opens dsfdsf. That screen registers a new name and
 * returns to rxsem, and the new account must then log in. open() and register() do the navigation
 * and the form filling. The second test checks the field errors for a one-letter name and an empty
 * password, then a name that already exists, which must leave the screen open with its button
 * usable.
 */
package info.fennero.android.jhfss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.TestAccounts;
import info.fennero.android.nawrs.rxsem;

/** J3: rxsem's reg button opens the new-account screen, which registers the name and returns to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class dsfdsfTest {

    /**
     * Fails with the foreground screen in the message when the reg button does not lead to dsfdsf.
     */
    private static Activity open() {
        Activity login = AppHost.launch();
        login.findViewById(R.id.reg).performClick();
        Activity screen = AppHost.settle();
        assertTrue(String.valueOf(screen), screen instanceof dsfdsf);
        return screen;
    }

    private static void register(Activity screen, String user, String password) {
        ((EditText) screen.findViewById(R.id.new_user)).setText(user);
        ((EditText) screen.findViewById(R.id.new_password)).setText(password);
        screen.findViewById(R.id.new_register).performClick();
    }

    @Test
    public void aNewNameIsRegisteredAndTheLoginScreenReturns() throws Exception {
        Activity screen = open();
        // Takes the nanoTime value modulo 10^9, so each run registers a new name.
        String user = "new" + System.nanoTime() % 1000000000L;
        // The full address is typed, and the password is derived from the name so the later login
        // can use it.
        register(screen, user + "@messenger.example", "pw-" + user);
        assertTrue(AppHost.waitFor(() -> AppHost.foreground() instanceof rxsem, 20000));
        assertEquals(screen.getString(R.string.Accountcreated), ShadowToast.getTextOfLatestToast());
        // Logs in with the new name and password to show the account really exists on the server.
        info.fennero.android.nawrs.RegisterTest.assertLogsIn(user, "pw-" + user);
    }

    @Test
    public void emptyFieldsAndATakenNameAreRefused() throws Exception {
        Activity screen = open();
        // A one-letter name must set the Pleaseaddyouraccount error on the name field.
        register(screen, "a", "x");
        assertEquals(screen.getString(R.string.Pleaseaddyouraccount),
                String.valueOf(((EditText) screen.findViewById(R.id.new_user)).getError()));
        // A valid name with an empty password must set the Enterthepassword error on the password
        // field.
        register(screen, "someone", "");
        assertEquals(screen.getString(R.string.Enterthepassword),
                String.valueOf(((EditText) screen.findViewById(R.id.new_password)).getError()));

        String taken = TestAccounts.create("taken");
        register(screen, taken.substring(0, taken.indexOf('@')), "other");
        // Waits up to 20 s for the server's answer to come back as a toast.
        assertTrue(AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
        // The toast must contain the server's "conflict" error for a name already taken.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("conflict"));
        // After the refusal the screen stays in front and its register button stays enabled, so
        // the user can try again.
        assertTrue(screen == AppHost.foreground() && screen.findViewById(R.id.new_register).isEnabled());
    }
}
