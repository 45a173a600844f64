/*
 * Drives a joined room screen through three animation triggers and one error path, checking a flag
 * and a particle list read from private fields by reflection. An occupant command picked from a
 * dialog, two back-to-back participant events and one boost event each set the texture view
 * ticking, and simulated time passed through ChatHost then stops it. Sending to an unreachable jid
 * must end in a toast containing "not-allowed".
 */
package info.fennero.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import info.daasuu.library.FPSTextureView;
import info.daasuu.library.c_2;
import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.TestAccounts;
import info.fennero.android.nawrs.MelodyService;
import info.fennero.android.room.UserCommands;
import info.fennero.android.talk.TalkHub;

/** J30: the moderator and boost animations run on their service events; an error event shows its toast. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomEventsTest {

    /**
     * Reads the private "ticking" field of the FPSTextureView under animation_texture_view; if
     * that field is renamed, getDeclaredField throws NoSuchFieldException and every check here
     * fails.
     */
    private static boolean ticking(ActivityChatDetails chat) throws Exception {
        Field ticking = FPSTextureView.class.getDeclaredField("ticking");
        ticking.setAccessible(true);
        return (Boolean) ticking.get(chat.findViewById(R.id.animation_texture_view));
    }

    /** The moderator animation's particles still held for drawing. */
    private static int particles(ActivityChatDetails chat) throws Exception {
        // Follows two private fields in turn: the activity's iconParticles object, then the
        // "children" list declared on c_2, whose size is returned.
        Field icons = ActivityChatDetails.class.getDeclaredField("iconParticles");
        icons.setAccessible(true);
        Field children = c_2.class.getDeclaredField("children");
        children.setAccessible(true);
        return ((java.util.List<?>) children.get(icons.get(chat))).size();
    }

    @Test
    public void moderatorAndBoostAnimationsAndErrorToast() throws Exception {
        ChatHost.logIn();
        String room = ChatHost.joinRoom();
        ActivityChatDetails chat = (ActivityChatDetails) AppHost.foreground();
        // A second account joins the same room as "promoted", so the occupant that the command
        // dialog targets exists.
        XMPPConnection peer = TestAccounts.login(TestAccounts.create("occ"));
        new MultiUserChat(peer, room).join("promoted");

        new UserCommands(chat, MelodyService.getInstance().getJoinedRooms(MelodyService.currentAccount).get(room),
                "promoted").show();
        // Index 2 is the dialog's third entry; the test expects that choice to start the
        // animation.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(AppHost.waitFor(() -> ticking(chat), 10000));
        ChatHost.pass(6000);
        assertFalse(ticking(chat));

        // two moderator events close together: when their animation ends, no particles are added any more
        Bundle moderator = new Bundle();
        moderator.putString("room", room);
        moderator.putString("nick", "promoted");
        TalkHub.events.dispatch(8, "ROOM_PARTICIPANT", moderator, null);
        // The same event is sent twice in a row so that two runs overlap; the view must still have
        // stopped 6000 ms later.
        TalkHub.events.dispatch(8, "ROOM_PARTICIPANT", moderator, null);
        AppHost.settle();
        assertTrue(ticking(chat));
        ChatHost.pass(6000);
        assertFalse(ticking(chat));
        // Another 500 ms after the stop gives any last particle work time to run, so a late
        // addition would show up as a non-zero count.
        ChatHost.pass(500);
        assertEquals(0, particles(chat));

        Bundle boost = new Bundle();
        // The boost event carries the room under "jid", not under "room" as the participant event
        // does.
        boost.putString("jid", room);
        boost.putString("nick", "booster");
        TalkHub.events.dispatch(465, "ROOM_BOOST", boost, null);
        AppHost.settle();
        assertTrue(ticking(chat));
        assertEquals("booster", ((TextView) chat.findViewById(R.id.fromupload)).getText().toString());
        ChatHost.pass(1000);
        // One second in, the image view shows; four seconds later, five in all, the animation has
        // stopped.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.imageView9).getVisibility());
        ChatHost.pass(4000);
        assertFalse(ticking(chat));

        ActivityChatDetails lost = ChatHost.open("nobody@nowhere.example");
        ((EditText) lost.findViewById(R.id.messageInput)).setText("anyone?");
        lost.findViewById(R.id.SendButton).performClick();
        assertTrue(AppHost.waitFor(() -> ChatHost.toast().contains("not-allowed"), 10000));
        peer.disconnect();
    }
}
