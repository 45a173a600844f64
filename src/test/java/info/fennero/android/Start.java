/*
 * Checks where the app's launch lands and writes each screen it reaches as a PNG under target/.
 * With no account row, the launch must reach the rxsem login screen. After an enabled account row
 * is inserted into the provider, the launch must reach MainActivity with three tabs and the middle
 * one selected.
 */
package info.fennero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import info.fennero.R;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.nawrs.MainActivity;
import info.fennero.android.nawrs.rxsem;

/**
 * J1, and the start command (`mvn test -Dtest=Start`): the app runs from the manifest's launcher, the host
 * creating the service it starts, and the screen it reaches is drawn to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void withoutAnAccountTheLoginScreenOpens() throws Exception {
        Activity screen = AppHost.launch();
        assertTrue(String.valueOf(screen), screen instanceof rxsem);
        AppHost.screenshot(screen, new File("target/start-login.png"));
    }

    @Test
    public void anEnabledAccountOpensTheMainScreenWithItsThreeTabs() throws Exception {
        ContentValues account = new ContentValues();
        account.put("jid", "starter@messenger.example");
        account.put("password", "secret");
        account.put("server", "messenger.example");
        account.put("port", 5222);
        // The string "1" marks the row as enabled; the test does not wait for a connection before
        // it checks the screen.
        account.put("enabled", "1");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, account);

        Activity screen = AppHost.launch();
        assertTrue(String.valueOf(screen), screen instanceof MainActivity);
        TabLayout tabs = screen.findViewById(R.id.tabsx);
        assertEquals(3, tabs.getTabCount());
        // Index 1 of the three tabs, the middle one, is the tab selected on start.
        assertEquals(1, tabs.getSelectedTabPosition());
        AppHost.screenshot(screen, new File("target/start-main.png"));
    }
}
