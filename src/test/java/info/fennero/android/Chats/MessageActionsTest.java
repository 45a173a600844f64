/*
 * Checks the per-message actions of the room chat screen. Tapping a message's bubble or nick opens
 * a popup whose entries quote, copy or reply, and long-pressing a bubble enters a multi-select
 * mode whose menu copies or forwards the selection. Two lines the user sends are reflected by the
 * room and become rows 0 and 1. The helpers lay out the list, find a view in a row, tap it and
 * pick a popup entry by its shown title. The assertions pin the exact text each action leaves in
 * the input field or on the clipboard, and that each selection action returns the screen to single
 * mode.
 */
package info.fennero.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.activity.filetransfer.SendToActivity;

/** J26: quote / copy / reply on a room message, and copy / forward of selected messages. */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {

    /**
     * Runs frames so the list has laid out its children. getChildAt counts from the first visible
     * row, so the adapter position is shifted by getFirstVisiblePosition before the lookup.
     */
    private static View row(ActivityChatDetails chat, int position, int id) {
        ListView list = chat.findViewById(R.id.listview);
        ChatHost.frames(chat, 100);
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    /** Taps the message part, then the action with that title in the popup. */
    private static void action(ActivityChatDetails chat, int position, int part, int title) {
        row(chat, position, part).performClick();
        // The popup is the latest one Robolectric recorded. Each direct child of its content view
        // is read as a TextView holding one action title.
        ViewGroup track = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < track.getChildCount(); i++) {
            if (chat.getString(title).equals(((android.widget.TextView) track.getChildAt(i)).getText().toString())) {
                track.getChildAt(i).performClick();
                return;
            }
        }
        // Failing here names the title that was not found, rather than failing later on a null
        // view.
        throw new AssertionError("no action " + chat.getString(title));
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip as text, so a prior copy action is required.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void quoteCopyReplyAndSelectionCopyAndForward() throws Exception {
        String me = ChatHost.logIn();
        // The nick expected in the rows is the local part of the account JID. For example,
        // "me1@host" gives "me1".
        String nick = me.substring(0, me.indexOf('@'));
        ChatHost.joinRoom();
        ActivityChatDetails chat = (ActivityChatDetails) AppHost.foreground();
        EditText input = chat.findViewById(R.id.messageInput);
        // Both lines are sent through the send button. The wait below relies on the room
        // reflecting each line, which leaves exactly two rows.
        for (String body : new String[]{"first", "second"}) {
            input.setText(body);
            chat.findViewById(R.id.SendButton).performClick();
        }
        assertTrue(AppHost.waitFor(() -> ActivityChatDetails.chatAdapter.getCount() == 2, 10000));

        // Quoting a bubble writes "nick: body" plus a newline into the input, and copying puts the
        // same text on the clipboard.
        action(chat, 0, R.id.chat_bubble, R.string.quotation);
        assertEquals(nick + ": first\n", input.getText().toString());
        action(chat, 0, R.id.chat_bubble, R.string.copy);
        assertEquals(nick + ": first\n", clipboard());
        // The input is cleared so the Reply result can be compared on its own: only the nick, a
        // colon and a newline.
        input.setText("");
        action(chat, 1, R.id.chat_bubble, R.string.Reply);
        assertEquals(nick + ":\n", input.getText().toString());
        // Quoting from the nick view leaves only the message body and a newline in the input.
        action(chat, 1, R.id.chat_nick, R.string.quotation);
        assertEquals("second\n", input.getText().toString());

        // A long press switches the static chatMode to multi with that row selected. The copy menu
        // item then copies the selection with the row's stamp in brackets and ends multi mode. For
        // example, with stamp S the clipboard reads "[S] nick: first" plus a newline.
        row(chat, 0, R.id.chat_bubble).performLongClick();
        AppHost.settle();
        assertEquals(ActivityChatDetails.ChatMode.multi, ActivityChatDetails.chatMode);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.copy));
        String stamp = ActivityChatDetails.chatAdapter.getItem(0).getStamp();
        assertEquals("[" + stamp + "] " + nick + ": first\n", clipboard());
        assertEquals(ActivityChatDetails.ChatMode.single, ActivityChatDetails.chatMode);

        row(chat, 1, R.id.chat_bubble).performLongClick();
        AppHost.settle();
        // The finish item forwards the selection by starting SendToActivity with the text in
        // EXTRA_TEXT. Only the text's ending is asserted, and the screen is back in single mode
        // afterwards.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.finish));
        Intent forward = shadowOf(chat).getNextStartedActivity();
        assertEquals(SendToActivity.class.getName(), forward.getComponent().getClassName());
        assertTrue(forward.getStringExtra(Intent.EXTRA_TEXT).endsWith(nick + ": second\n"));
        assertEquals(ActivityChatDetails.ChatMode.single, ActivityChatDetails.chatMode);
    }
}
