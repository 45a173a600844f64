/*
 * Opens the password-reset screen on its own, types an e-mail address and taps send, then checks
 * the toast. A real address gets the reply text after an https round trip, and an empty field gets
 * an Error toast at once.
 */
package info.fennero.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import info.fennero.R;
import info.fennero.android.AppHost;

/** J4: the reset screen (its button in rxsem is hidden, so it is opened directly) posts the e-mail over https. */
@RunWith(RobolectricTestRunner.class)
public class restpasTest {

    private static Activity send(String email) {
        Activity screen = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), restpas.class));
        ((EditText) screen.findViewById(R.id.pin_email_tv)).setText(email);
        screen.findViewById(R.id.send_pin_button).performClick();
        return screen;
    }

    @Test
    public void theEmailIsPostedAndTheRepliesTextShown() throws Exception {
        send("forgot@example.org");
        // The reply arrives asynchronously, so the test first waits for any toast. trim removes
        // whitespace around the reply text.
        assertTrue(AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
        assertEquals("A password reset link will be sent to forgot@example.org", ShadowToast.getTextOfLatestToast().trim());
    }

    @Test
    public void anEmptyFieldShowsError() {
        send("");
        // No wait is needed here, because the empty field is refused without a request.
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }
}
