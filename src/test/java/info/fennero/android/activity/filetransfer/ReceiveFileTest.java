/*
 * Drives a file offer from a plain second client into the app, which is signed in as another
 * freshly registered account, and checks the offer screen and both answers to it. offer()
 * registers both accounts, writes a temporary file, sends it to the address the app's current
 * connection reports, and waits for ReceiveFileActivity to reach the foreground with the sender,
 * name, size and description filled in. Each test then presses ok or cancel and checks the outcome
 * on the app side, on the sender's transfer, or both.
 */
package info.fennero.android.activity.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.SignedIn;
import info.fennero.android.TestAccounts;
import info.fennero.android.nawrs.MelodyService;

/** J38: a file another account offers is shown, and accepted into Download or rejected. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveFileTest {
    /**
     * Set by offer(); it stays null if a test fails before the sender logs in.
     */
    private XMPPConnection sender;

    /**
     * Runs even when an assertion failed, so the sender's session never outlives its test.
     */
    @After
    public void closeSender() {
        if (sender != null) {
            sender.disconnect();
        }
    }

    /** The other account offers a small file to the app; returns the offer's screen. */
    private Activity offer(byte[] content, OutgoingFileTransfer[] transfer) throws Exception {
        // The app signs in first, so MelodyService has a current account whose connection the
        // offer can be addressed to.
        SignedIn.as(TestAccounts.create("getter"), TestAccounts.PASSWORD);
        sender = TestAccounts.login(TestAccounts.create("giver"));
        File file = File.createTempFile("notes", ".txt");
        Files.write(file.toPath(), content);
        String app = MelodyService.getInstance().getConnection(MelodyService.currentAccount).getUser();
        // The outgoing transfer goes back to the caller through transfer[0], because the method's
        // return value is the screen.
        transfer[0] = new FileTransferManager(sender).createOutgoingFileTransfer(app);
        transfer[0].sendFile(file, "the notes");
        // Waits up to 20 s for the offer to show up as the foreground screen.
        assertTrue(AppHost.waitFor(() -> AppHost.foreground() instanceof ReceiveFileActivity, 20000));
        Activity screen = AppHost.foreground();
        assertEquals(sender.getUser(), ((TextView) screen.findViewById(R.id.from)).getText().toString());
        assertEquals(file.getName(), ((TextView) screen.findViewById(R.id.name)).getText().toString());
        // The size is shown as the byte count in decimal; for example, a 19-byte file reads "19".
        assertEquals(String.valueOf(content.length), ((TextView) screen.findViewById(R.id.size)).getText().toString());
        assertEquals("the notes", ((TextView) screen.findViewById(R.id.desc)).getText().toString());
        return screen;
    }

    @Test
    public void anAcceptedFileIsSavedUnderDownload() throws Exception {
        // The nanoTime suffix makes every run's content differ, so a file left over from an
        // earlier run cannot pass the byte comparison.
        byte[] content = ("notes " + System.nanoTime()).getBytes("UTF-8");
        OutgoingFileTransfer[] transfer = new OutgoingFileTransfer[1];
        Activity screen = offer(content, transfer);
        String name = ((TextView) screen.findViewById(R.id.name)).getText().toString();
        // Accepting finishes the screen at once; the download carries on and reports itself with a
        // toast of the form "<name>: complete".
        screen.findViewById(R.id.ok).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(AppHost.waitFor(() -> (name + ": complete").equals(ShadowToast.getTextOfLatestToast()), 20000));
        File saved = new File(download(), name);
        // Reads the folder through download(), because that value can differ from the current
        // test's storage.
        assertEquals("Download", saved.getParentFile().getName());
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        // The sender's side must also end as complete, not just the receiver's copy.
        assertTrue(AppHost.waitFor(() -> transfer[0].isDone(), 10000));
        assertEquals(FileTransfer.Status.complete, transfer[0].getStatus());
    }

    /** The screen fixes its folder when its class loads: with the first test's storage when several tests run. */
    private static File download() throws Exception {
        // The field is static, so get(null) reads it; its String value is taken as the folder
        // path.
        Field folder = ReceiveFileActivity.class.getDeclaredField("downloadDir");
        folder.setAccessible(true);
        return new File((String) folder.get(null));
    }

    @Test
    public void anAcceptedFileKeepsTheFileOfTheSameNameInDownload() throws Exception {
        byte[] content = ("newer " + System.nanoTime()).getBytes("UTF-8");
        Activity screen = offer(content, new OutgoingFileTransfer[1]);
        String name = ((TextView) screen.findViewById(R.id.name)).getText().toString();
        // The older file is written only after the offer is shown and before accepting, so the app
        // meets a name clash when it saves.
        File older = new File(download(), name);
        older.getParentFile().mkdirs();
        Files.write(older.toPath(), "older".getBytes("UTF-8"));
        screen.findViewById(R.id.ok).performClick();
        assertTrue(AppHost.waitFor(() -> (name + ": complete").equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertArrayEquals("older".getBytes("UTF-8"), Files.readAllBytes(older.toPath()));
        // Keeps names that end with the offered name but are not equal to it, so the received copy
        // must carry extra characters in front. Exactly one such file is expected.
        File[] received = download().listFiles((folder, file) -> !file.equals(name) && file.endsWith(name));
        assertEquals(1, received.length);
        assertArrayEquals(content, Files.readAllBytes(received[0].toPath()));
    }

    /**
     * Declining must reach the sender as the refused status, not just close the screen.
     */
    @Test
    public void aRejectedFileIsDeclinedToTheSender() throws Exception {
        OutgoingFileTransfer[] transfer = new OutgoingFileTransfer[1];
        Activity screen = offer("unwanted".getBytes("UTF-8"), transfer);
        screen.findViewById(R.id.cancel).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(AppHost.waitFor(() -> transfer[0].isDone(), 20000));
        assertEquals(FileTransfer.Status.refused, transfer[0].getStatus());
    }
}
