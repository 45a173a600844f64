/*
 * Robolectric tests, using native graphics so that bitmaps hold real pixels, of how AvatarLoader
 * finds a contact's avatar. It looks first in the service's memory cache, then in the file under
 * AppPaths.avatarDir, and otherwise asks the contact's vCard and writes the photo into that file.
 * Each test creates a pictured contact that saves a vCard photo and a viewer account that adds the
 * contact to its roster. The app is then signed in as the viewer, views are loaded into the
 * foreground activity, and the test waits with AppHost.waitFor.
 */
package info.fennero.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import info.fennero.R;
import info.fennero.android.model.ChatInfo;
import info.fennero.android.nawrs.MelodyService;
import info.fennero.android.talk.TalkHub;

/** J42: a contact's avatar comes from memory, then its file, then the contact's vCard, which fills the file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarLoaderTest {
    /**
     * The contact's connection is kept in this field so that the After method can close it when a
     * test ends.
     */
    private XMPPConnection contact;

    @After
    public void closeContact() {
        if (contact != null) {
            contact.disconnect();
        }
    }

    /** A contact with a vCard photo, in the roster of the account the app signs in with; online when asked. */
    private String contactWithPhoto(byte[] photo, boolean online) throws Exception {
        String contactJid = TestAccounts.create("pictured");
        contact = TestAccounts.login(contactJid);
        // accept_all lets the contact grant the viewer's subscription request without any step
        // from the test.
        contact.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        VCard card = new VCard();
        card.setAvatar(photo);
        card.save(contact);
        String me = TestAccounts.create("viewer");
        XMPPConnection mine = TestAccounts.login(me);
        mine.getRoster().createEntry(contactJid, "Pictured", null);
        // Type "to" means the viewer's subscription was accepted, so the viewer receives the
        // contact's presence.
        assertTrue(AppHost.waitFor(() -> mine.getRoster().getEntry(contactJid) != null
                && mine.getRoster().getEntry(contactJid).getType() == RosterPacket.ItemType.to, 10000));
        // The viewer's own connection is closed before the app signs in as that same account.
        mine.disconnect();
        // An offline contact has no available presence when the app signs in.
        if (!online) {
            contact.disconnect();
        }
        SignedIn.as(me, TestAccounts.PASSWORD);
        return contactJid;
    }

    private static ImageView load(String jid) {
        Activity screen = AppHost.foreground();
        ImageView view = new ImageView(screen);
        screen.addContentView(view, new ViewGroup.LayoutParams(10, 10));
        AvatarLoader.loadAvatar(screen, jid, view);
        return view;
    }

    private static byte[] photo() {
        // A 24×24 solid magenta PNG, so a shown pixel can be compared with Color.MAGENTA.
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void theAvatarComesFromTheVCardThenTheFileThenMemory() throws Exception {
        byte[] photo = photo();
        String jid = contactWithPhoto(photo, true);
        MelodyService service = MelodyService.getInstance();
        // Waits for the contact's presence first, because the offline test shows that no vCard is
        // asked for a contact without one.
        assertTrue(AppHost.waitFor(() -> service.getPresence(MelodyService.currentAccount, jid).isAvailable(), 10000));
        File file = new File(AppPaths.avatarDir, jid);

        // The first load finds neither a cached bitmap nor a file, so the placeholder is shown
        // while the vCard is fetched and its photo bytes are written unchanged into the file named
        // by the jid.
        ImageView first = load(jid);
        assertTrue(AppHost.waitFor(file::exists, 10000));
        assertArrayEquals(photo, Files.readAllBytes(file.toPath()));
        assertEquals(R.drawable.avatar_contact, shadowOf(first.getDrawable()).getCreatedFromResId());

        // The second load reads that file, shows its bitmap and puts it into the service's avatar
        // cache.
        ImageView second = load(jid);
        assertTrue(AppHost.waitFor(() -> second.getDrawable() instanceof BitmapDrawable
                && service.getAvatarCache().containsKey(jid), 5000));
        Bitmap shown = ((BitmapDrawable) second.getDrawable()).getBitmap();
        assertEquals(Color.MAGENTA, shown.getPixel(0, 0));

        // With the file deleted, the third view can only get its bitmap from memory, so it must be
        // the very same Bitmap object.
        assertTrue(file.delete());
        ImageView third = load(jid);
        assertTrue(AppHost.waitFor(() -> third.getDrawable() instanceof BitmapDrawable, 5000));
        assertSame(shown, ((BitmapDrawable) third.getDrawable()).getBitmap());
    }

    @Test
    public void anOfflineContactKeepsThePlaceholderAndIsNotAsked() throws Exception {
        String jid = contactWithPhoto(photo(), false);
        ImageView view = load(jid);
        // The condition never holds, so this waits the full two seconds, which gives any fetch
        // time to happen.
        AppHost.waitFor(() -> false, 2000);
        assertEquals(R.drawable.avatar_contact, shadowOf(view.getDrawable()).getCreatedFromResId());
        assertFalse(new File(AppPaths.avatarDir, jid).exists());
    }

    @Test
    public void aRoomOccupantsAvatarComesFromItsVCardUnderTheFileNameWithPercent() throws Exception {
        byte[] photo = photo();
        contactWithPhoto(photo, true);
        // nanoTime makes the room name new on every run.
        String room = "faces" + System.nanoTime() + "@conference.server.example";
        MelodyService service = MelodyService.getInstance();
        new other.melody.xmpp.muc.MultiUserChat(service.getConnection(MelodyService.currentAccount), room)
                .join("me", null, null, 10000, new other.melody.ejabberd.packet.Presence(Presence.Type.available));
        // The contact joins the room as bob with a bare MUC extension, so the occupant's jid is
        // room/bob.
        Presence join = new Presence(Presence.Type.available);
        join.setTo(room + "/bob");
        join.addExtension(new DefaultPacketExtension("x", "http://jabber.org/protocol/muc"));
        contact.sendPacket(join);
        assertTrue(AppHost.waitFor(() -> service.getPresence(MelodyService.currentAccount, room + "/bob") != null, 10000));
        // The occupant's file name uses '%' where the jid has '/'.
        File file = new File(AppPaths.avatarDir, room + "%bob");

        load(room + "/bob");
        // Loading the occupant also records a chat under the '%' form, with the chatroom kind.
        assertTrue(AppHost.waitFor(() -> TalkHub.chatStore.getChat(room + "%bob") != null, 10000));
        assertArrayEquals(photo, Files.readAllBytes(file.toPath()));
        assertEquals(ChatInfo.ContactKind.chatroom, TalkHub.chatStore.getChat(room + "%bob").kind);

        assertTrue(file.delete());
        // With a null view, fetchAvatar still refills the deleted file from the vCard.
        AvatarLoader.fetchAvatar(AppHost.foreground(), room + "/bob", null);
        assertTrue(AppHost.waitFor(() -> file.length() == photo.length, 10000));

        // The cache loader is given the '%' form of an occupant whose file is there.
        Files.write(new File(AppPaths.avatarDir, room + "%carol").toPath(), photo);
        // This call is given the '%' form, for an occupant whose file was written directly.
        AvatarLoader.loadCachedAvatar(AppHost.foreground(), room + "%carol", null);
        assertTrue(AppHost.waitFor(() -> TalkHub.chatStore.getChat(room + "%carol") != null, 5000));
        assertEquals(ChatInfo.ContactKind.chatroom, TalkHub.chatStore.getChat(room + "%carol").kind);
    }
}
