/*
 * Exercises voice and image messages in a group room through the chat screen, with a second XMPP
 * connection joined to the room as a listener that collects what the app sends. The voice test
 * drives the record button with raw touch events: a press starts recording, a drag far to the left
 * cancels it, an early release is refused with a hint toast, and a release after time has passed
 * sends an audio message whose echo in the list can be played. The image test goes through the
 * attach menu and the system chooser, hands back a picked picture, and checks that the sent
 * message carries a downscaled JPEG in a property. Both tests log in and join a new room first,
 * and disconnect the listener at the end.
 */
package info.fennero.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.TestAccounts;

/** J24 voice messages and J25 image messages in a room, received by a second occupant. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaMessageTest {

    /**
     * Builds a one-pointer event at the current uptime with y fixed at 10 and meta state 0, and
     * dispatches it straight to the view so its touch handling sees it. It then settles queued
     * work so the next assertion sees the result. Callers pick x to simulate a drag: -500 lies far
     * left of the button.
     */
    private static void touch(View button, int action, float x) {
        button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0));
        AppHost.settle();
    }

    /** Holds the record button; the recorder of the device writes the file the code names. */
    private static File hold(ActivityChatDetails chat) throws Exception {
        // The press has to come first, because the output path is read from the recorder that the
        // press sets up on the screen.
        touch(chat.findViewById(R.id.SendButton), MotionEvent.ACTION_DOWN, 10);
        // The test writes the bytes the device's recorder would write, at the path the app gave
        // the recorder. The later exists() checks then show whether the app deleted the recording.
        File recording = new File(shadowOf(chat.mediaRecorder).getOutputPath());
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write("#!AMR\n voice".getBytes());
        }
        return recording;
    }

    /**
     * Logs in a fresh account and joins the room as "listener", so lines the app sends to the room
     * reach this connection. The caller must disconnect it.
     */
    private static XMPPConnection peerIn(String room) throws Exception {
        XMPPConnection peer = TestAccounts.login(TestAccounts.create("occ"));
        new MultiUserChat(peer, room).join("listener");
        return peer;
    }

    @Test
    public void holdRecordsReleaseSendsSlideCancelsAndTheMessagePlays() throws Exception {
        // the device plays every sound for 3 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ChatHost.logIn();
        String room = ChatHost.joinRoom();
        ActivityChatDetails chat = (ActivityChatDetails) AppHost.foreground();
        XMPPConnection peer = peerIn(room);
        // The collector is created before anything is sent, because a Smack collector only
        // receives packets that arrive after it is registered.
        PacketCollector inbox = ChatHost.messages(peer);

        File cancelled = hold(chat);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.record_panel).getVisibility());
        // Moving 500 px left of the button while still holding counts as a cancel. The recording
        // file is deleted and the record panel is hidden.
        touch(chat.findViewById(R.id.SendButton), MotionEvent.ACTION_MOVE, -500);
        assertFalse(cancelled.exists());
        assertEquals(View.GONE, chat.findViewById(R.id.record_panel).getVisibility());

        File tooShort = hold(chat);
        // Releasing with no time passed counts as too short. The file is discarded and the toast
        // repeats the press-and-hold hint.
        touch(chat.findViewById(R.id.SendButton), MotionEvent.ACTION_UP, 10);
        assertFalse(tooShort.exists());
        assertEquals(chat.getString(R.string.Longpresstoregister), ChatHost.toast());

        File voice = hold(chat);
        // Lets 1500 ms pass while the button is held. The wait below confirms that the on-screen
        // timer has left 00:00 before the release, so the release is not taken as too short.
        ChatHost.pass(1500);
        assertTrue(AppHost.waitFor(() -> !"00:00".equals(
                ((android.widget.TextView) chat.findViewById(R.id.recording_time_text)).getText().toString()), 5000));
        touch(chat.findViewById(R.id.SendButton), MotionEvent.ACTION_UP, 10);
        // The audio message's body is the recording's file name, which picks it out from other
        // packets the listener gets.
        Message sent = ChatHost.next(inbox, m -> voice.getName().equals(m.getBody()));
        assertEquals("audio", sent.getProperty("type"));

        // The room reflects the app's own message back, so the adapter's only entry is this voice
        // message.
        assertTrue(AppHost.waitFor(() -> ActivityChatDetails.chatAdapter.getCount() == 1, 10000));
        ChatActionListener echo = ActivityChatDetails.chatAdapter.getItem(0);
        assertEquals("audio", echo.getType());
        ListView list = chat.findViewById(R.id.listview);
        // getView builds a fresh row outside the list's layout. Tapping its play button opens the
        // player panel, whose seek bar max is the 3000 ms duration set above.
        ActivityChatDetails.chatAdapter.getView(0, null, list).findViewById(R.id.chat_play).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.player_layout).getVisibility());
        assertEquals(3000, ((SeekBar) chat.findViewById(R.id.media_seekbar)).getMax());
        peer.disconnect();
    }

    @Test
    public void aPickedImageIsPreparedAndSent() throws Exception {
        ChatHost.logIn();
        String room = ChatHost.joinRoom();
        ActivityChatDetails chat = (ActivityChatDetails) AppHost.foreground();
        XMPPConnection peer = peerIn(room);
        PacketCollector inbox = ChatHost.messages(peer);
        // A 1600 by 1200 picture on disk, handed back later as the chooser's result.
        File picked = ChatHost.picture(1600, 1200);

        chat.findViewById(R.id.imsgsend).performClick();
        // The attach option is found by its tag through the whole window's decor view.
        chat.getWindow().getDecorView().findViewWithTag("x2").performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The image message is recognised by its "file" property, which holds the picture
        // Base64-encoded.
        Message sent = ChatHost.next(inbox, m -> m.getProperty("file") != null);
        assertEquals("img", sent.getProperty("type"));
        assertTrue(sent.getBody().endsWith(".jpg"));
        byte[] jpeg = android.util.Base64.decode((String) sent.getProperty("file"), android.util.Base64.DEFAULT);
        Bitmap prepared = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // If the aspect ratio is kept, a 1600×1200 picture with a longer side of 800 becomes
        // 800×600. Only the longer side is asserted.
        assertEquals(800, Math.max(prepared.getWidth(), prepared.getHeight()));
        peer.disconnect();
    }
}
