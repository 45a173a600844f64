/*
 * Robolectric test of the one-to-one chat screen's options menu. Each item is driven by calling
 * onOptionsItemSelected with a RoboMenuItem and then settling AppHost. After logging in and
 * inserting twelve message rows for the peer directly through MelodyProvider, the test checks, in
 * order, that history shows all rows, block toggles on and off, export writes a .txt archive, the
 * background picture is set and then cleared, info opens the profile screen, and delete empties
 * the chat.
 */
package info.fennero.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.MemberAdapter.profail.PageProfailShow;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.talk.TalkHub;
import storage.ArchivePaths;

/** J27: the one-to-one chat's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMenuTest {
    private static final String PEER = "pal@messenger.example";

    private static void menu(Activity chat, int id) {
        chat.onOptionsItemSelected(new RoboMenuItem(id));
        AppHost.settle();
    }

    /**
     * Joins the text of every .txt file at any depth under the archive base folder, so the per-day
     * subfolder does not matter. Returns empty text when the folder is absent, and a file that
     * cannot be read adds nothing.
     */
    private static String exported() throws Exception {
        if (!new File(ArchivePaths.baseDir).exists()) {
            return "";
        }
        try (Stream<java.nio.file.Path> files = Files.walk(new File(ArchivePaths.baseDir).toPath())) {
            return files.filter(p -> p.toString().endsWith(".txt")).map(p -> {
                try {
                    return new String(Files.readAllBytes(p));
                } catch (Exception e) {
                    return "";
                }
            }).reduce("", String::concat);
        }
    }

    @Test
    public void blockHistoriesBackgroundAndInfo() throws Exception {
        ChatHost.logIn();
        for (int i = 1; i <= 12; i++) {
            ContentValues row = new ContentValues();
            row.put("id", "m" + i);
            row.put("jid", PEER);
            row.put("body", "line" + i);
            row.put("stamp", ChatUtils.now());
            // Rows alternate between sent and received: an even i stores "true".
            row.put("me", String.valueOf(i % 2 == 0));
            row.put("received", "red");
            RuntimeEnvironment.getApplication().getContentResolver().insert(MelodyProvider.MESSAGES_URI, row);
        }
        ActivityChatDetails chat = ChatHost.open(PEER);
        // The chat opens with only ten of the twelve rows; the history item loads the other two.
        assertEquals(10, ActivityChatDetails.chatAdapter.getCount());
        menu(chat, R.id.history);
        assertEquals(12, ActivityChatDetails.chatAdapter.getCount());

        // Blocking is stored under the jid's local part, both in TalkHub.blockedUsers and as
        // jid_pal in these preferences. A second block removes both entries.
        SharedPreferences blocked = chat.getSharedPreferences("com.MeloDyTalk.block", Context.MODE_PRIVATE);
        menu(chat, R.id.block);
        assertEquals("pal", TalkHub.blockedUsers.find("pal").name);
        assertEquals("pal", blocked.getString("jid_pal", null));
        menu(chat, R.id.block);
        assertNull(TalkHub.blockedUsers.find("pal"));
        assertNull(blocked.getString("jid_pal", null));

        menu(chat, R.id.export_history);
        assertTrue(AppHost.waitFor(() -> exported().contains("line12"), 10000));

        File picture = ChatHost.picture(40, 60);
        menu(chat, R.id.imgnew);
        // The positive button starts a picker intent, which is answered here with the picture
        // file's URI.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(chat);
        // The chosen URI is saved under imgchatx, and the window background becomes a bitmap.
        assertEquals(Uri.fromFile(picture).toString(), prefs.getString("imgchatx", "@"));
        assertTrue(chat.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
        menu(chat, R.id.imgnew);
        // The negative button resets imgchatx to "@"; reading it with the fallback "x" proves the
        // value was written.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("@", prefs.getString("imgchatx", "x"));

        menu(chat, R.id.info);
        assertTrue(AppHost.foreground() instanceof PageProfailShow);
        assertEquals(PEER, AppHost.foreground().getIntent().getStringExtra("jid"));

        // Deleting the history empties the adapter and also removes the stored rows.
        menu(chat, R.id.delete_history);
        assertEquals(0, ActivityChatDetails.chatAdapter.getCount());
        assertNull(ChatHost.row(PEER, "line1", "body"));
    }
}
