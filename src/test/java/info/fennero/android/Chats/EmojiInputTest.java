/*
 * Robolectric test that the smiley button of the room chat input, and of the room subject editor,
 * opens an emoji popup whose grid puts the chosen emoji into the text. pickFirstEmoji takes the
 * latest popup window, reads its grid as the second child of the content view and clicks the first
 * cell. The test joins a fresh room, checks the chat input, then reaches the subject screen
 * through the room drawer.
 */
package info.fennero.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.room.SubjectActivity;

/** J23: the emoji popup of the chat input and of the room subject editor. */
@RunWith(RobolectricTestRunner.class)
public class EmojiInputTest {

    /** Taps the smiley, picks the first emoji of the popup and returns the popup. */
    private static PopupWindow pickFirstEmoji(Activity screen) {
        screen.findViewById(R.id.smileImage).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The grid is expected to be the popup's second child, so changing the popup layout breaks
        // this cast.
        GridView grid = (GridView) ((ViewGroup) popup.getContentView()).getChildAt(1);
        assertTrue(grid.getCount() > 0);
        grid.performItemClick(null, 0, 0);
        return popup;
    }

    @Test
    public void theSmileyOpensTheEmojiAndAChosenOneLandsInTheText() throws Exception {
        ChatHost.logIn();
        ChatHost.joinRoom();
        ActivityChatDetails chat = (ActivityChatDetails) AppHost.foreground();
        EditText input = chat.findViewById(R.id.messageInput);
        input.setText("hi ");
        // The cursor sits after "hi ", so the emoji has to land after the existing text.
        input.setSelection(3);
        PopupWindow popup = pickFirstEmoji(chat);
        assertTrue(input.getText().length() > 3);
        assertTrue(input.getText().toString().startsWith("hi "));
        // While the popup is showing, the button shows the keyboard icon; tapping it again closes
        // the popup and brings back the smiley icon.
        assertEquals(R.drawable.ic_msg_panel_kb,
                shadowOf(((ImageView) chat.findViewById(R.id.smileImage)).getDrawable()).getCreatedFromResId());
        chat.findViewById(R.id.smileImage).performClick();
        assertFalse(popup.isShowing());
        assertEquals(R.drawable.ic_msg_panel_smiles,
                shadowOf(((ImageView) chat.findViewById(R.id.smileImage)).getDrawable()).getCreatedFromResId());

        // The third badge item of the room drawer opens the subject screen, whose edit button
        // reveals an editor with its own smiley.
        ChatHost.drawerItem(chat, R.id.text_with_badge_item_3);
        AppHost.settle();
        Activity subject = AppHost.foreground();
        assertTrue(subject instanceof SubjectActivity);
        subject.findViewById(R.id.edit).performClick();
        EditText subjectEdit = subject.findViewById(R.id.subject_edit);
        int before = subjectEdit.getText().length();
        pickFirstEmoji(subject);
        assertTrue(subjectEdit.getText().length() > before);
    }
}
