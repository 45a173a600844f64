package info.fennero.android.Chats;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.Predicate;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.SignedIn;
import info.fennero.android.TestAccounts;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.nawrs.MainActivity;
import info.fennero.android.nawrs.MelodyService;

/** The chat tests' common steps: log in through the login screen, open a chat as the app does, wait for the other side. */
final class ChatHost {
    private ChatHost() {
    }

    /** A fresh account logged in through the login screen; returns its jid once the main screen is up. */
    static String logIn() throws Exception {
        String jid = TestAccounts.create("me");
        SignedIn.throughLogin(jid);
        return jid;
    }

    /** Opens the chat screen as the contacts tab does (extras account and jid). */
    static ActivityChatDetails open(String jid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityChatDetails.class);
        intent.putExtra("account", MelodyService.currentAccount);
        intent.putExtra("jid", jid);
        AppHost.settle();
        AppHost.open(intent);
        return (ActivityChatDetails) AppHost.foreground();
    }

    /** Joins a new room through the rooms tab's add button; returns its jid once its chat screen is in front. */
    static String joinRoom() throws Exception {
        return joinRoom("room" + System.nanoTime() % 100000000);
    }

    /** Joins the named room through the rooms tab's add button; returns its jid once its chat screen is in front. */
    static String joinRoom(String name) throws Exception {
        AppHost.foreground().findViewById(R.id.fab_1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.room_name)).setText(name);
        dialog.findViewById(R.id.positive_button).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.foreground() instanceof ActivityChatDetails, 20000));
        return name + "@conference.server.example";
    }

    /** Lets the clock run and draws the window's frames, as the display would (drawer slides and scrolls end). */
    static void frames(Activity activity, int millis) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
        AppHost.settle();
    }

    /** Opens the room drawer with the toolbar's menu button. */
    static void openDrawer(Activity chat) {
        Toolbar toolbar = chat.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        frames(chat, 1000);
    }

    /** Opens the room drawer and taps the item with that id (what it starts is left to the caller). */
    static void drawerItem(Activity chat, int id) {
        openDrawer(chat);
        ViewGroup column = (ViewGroup) ((ViewGroup) chat.findViewById(R.id.nav_viewz)).getChildAt(0);
        ListView items = (ListView) column.getChildAt(1);
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemIdAtPosition(i) == id) {
                items.performItemClick(null, i, id);
                return;
            }
        }
        throw new AssertionError("no drawer item " + id);
    }

    /** Real time passes for the app's timer threads while the main clock follows. */
    static void pass(int millis) throws InterruptedException {
        for (int t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The text of the latest toast, also of the toasts shown with a view of their own. */
    static String toast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast != null && toast.getView() != null ? text(toast.getView())
                : String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static String text(android.view.View view) {
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText().toString();
        }
        String text = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    /** A picture file as a picker would hand it over. */
    static File picture(int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked" + width + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static PacketCollector messages(XMPPConnection connection) {
        return connection.createPacketCollector(new PacketTypeFilter(Message.class));
    }

    /** The next packet of the collector that matches, while the app runs. */
    @SuppressWarnings("unchecked")
    static <T extends Packet> T next(PacketCollector collector, Predicate<T> match) throws Exception {
        Packet[] found = new Packet[1];
        AppHost.waitFor(() -> {
            Packet packet;
            while (found[0] == null && (packet = collector.pollResult()) != null) {
                if (match.test((T) packet)) {
                    found[0] = packet;
                }
            }
            return found[0] != null;
        }, 15000);
        assertTrue("nothing arrived", found[0] != null);
        return (T) found[0];
    }

    /** The value of a column of the message rows of a chat that match the body, or null. */
    static String row(String jid, String body, String column) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MelodyProvider.MESSAGES_URI,
                null, "jid = ? AND body = ?", new String[]{jid, body}, "_id")) {
            return cursor.moveToLast() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        }
    }
}
