/*
 * Registers a new account through the server's data form, opened from the login screen. It proves
 * the account works by logging in over a separate connection. The form builds its fields at run
 * time as label-then-input pairs in form_fields. So fill finds a label by its text and types into
 * the view after it, and firstInput finds the first input for the required-field check. newUser
 * takes a name from the clock so each run registers a fresh user.
 */
package info.fennero.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.TestAccounts;
import info.fennero.android.jhfss.dsfdsf;

/** J3: the server's registration form (rxsem's nawrs3) and the new-account screen (reg) make accounts that log in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    static String newUser() {
        // Uses the last nine digits of the nanosecond clock, for example reg123456789.
        return "reg" + System.nanoTime() % 1000000000L;
    }

    public static void assertLogsIn(String user, String password) throws Exception {
        XMPPConnection connection = TestAccounts.connect();
        connection.login(user, password, "test");
        assertTrue(connection.isAuthenticated());
        connection.disconnect();
    }

    /** Types the value into the input that follows the field's label. */
    private static void fill(LinearLayout fields, String label, String value) {
        // The loop stops one short of the last child, because a matching label must have an input
        // after it.
        for (int i = 0; i < fields.getChildCount() - 1; i++) {
            View child = fields.getChildAt(i);
            // The match is a lower-case prefix, so a label such as Username matches user and
            // Password matches pass.
            if (!(child instanceof EditText) && child instanceof TextView
                    && ((TextView) child).getText().toString().toLowerCase().startsWith(label)) {
                ((EditText) fields.getChildAt(i + 1)).setText(value);
                return;
            }
        }
        // Failing when no label matches keeps a renamed field from letting the test pass silently.
        throw new AssertionError("no field " + label);
    }

    @Test
    public void theServersFormCreatesTheAccount() throws Exception {
        Activity login = AppHost.launch();
        login.findViewById(R.id.registerform).performClick();
        // The wait requires the submit button to be enabled as well as the form to be in front,
        // before the form is used.
        assertTrue(AppHost.waitFor(() -> AppHost.foreground() instanceof DataFormActivity
                && AppHost.foreground().findViewById(R.id.form_submit).isEnabled(), 20000));
        Activity form = AppHost.foreground();
        // The form is fetched over a temporary connection that the service holds under the name
        // tmp.
        assertTrue(MelodyService.getInstance().getConnection("tmp").isConnected());
        LinearLayout fields = form.findViewById(R.id.form_fields);
        String user = newUser();

        // Submitting with empty fields must set the required-field error on the first input.
        form.findViewById(R.id.form_submit).performClick();
        assertEquals(form.getString(R.string.Requiredfield), String.valueOf(((EditText) fields.getChildAt(fields.indexOfChild(
                firstInput(fields)))).getError()));

        fill(fields, "user", user);
        fill(fields, "pass", "pw-" + user);
        form.findViewById(R.id.form_submit).performClick();
        // A successful registration finishes the form and shows the account-created toast.
        assertTrue(AppHost.waitFor(form::isFinishing, 20000));
        assertEquals(form.getString(R.string.Accountcreated), ShadowToast.getTextOfLatestToast());
        assertLogsIn(user, "pw-" + user);
    }

    private static View firstInput(LinearLayout fields) {
        for (int i = 0; i < fields.getChildCount(); i++) {
            if (fields.getChildAt(i) instanceof EditText) {
                return fields.getChildAt(i);
            }
        }
        throw new AssertionError("no input");
    }
}
