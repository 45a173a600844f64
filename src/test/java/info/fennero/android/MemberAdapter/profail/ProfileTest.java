/*
 * Exercises the profile editor and the profile viewer against the chat server. The editor tests
 * fill in the vCard fields, the status and a picked picture, then save. They read the result back
 * from the server, from the upload endpoint and from a reopened editor. Another test drops the
 * vCard reply so that the load times out, and checks that saving then leaves the stored card
 * alone. The viewer tests set up a contact or a room occupant on a separate connection that
 * answers version queries, then compare the profile screen's text views. The helpers poll with the
 * main looper's clock advanced, because the screens post delayed work.
 */
package info.fennero.android.MemberAdapter.profail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import info.fennero.R;
import info.fennero.android.AppHost;
import info.fennero.android.AppPaths;
import info.fennero.android.SignedIn;
import info.fennero.android.TestAccounts;
import info.fennero.android.nawrs.MelodyService;
import info.fennero.imageslider.FullScreenViewActivity;

/** J34 (own profile: status, vCard, avatar) and J35 (someone's profile: a contact and a room occupant). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * A second logged-in account used by the viewer tests; it is closed after each test when set.
     */
    private XMPPConnection other;
    /**
     * Captured when the test instance is built, so the recording selector that the save test
     * installs is undone after each test.
     */
    private final ProxySelector direct = ProxySelector.getDefault();

    @After
    public void closeOther() {
        ProxySelector.setDefault(direct);
        if (other != null) {
            other.disconnect();
        }
    }

    /** Waits while the main looper's clock moves on, for the screens' delayed posts. */
    private static boolean until(Callable<Boolean> condition, long millis) throws Exception {
        // Each poll advances the main looper by 100 ms of simulated time before it reads the
        // condition; the time limit and the result are those of AppHost.waitFor.
        return AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        }, millis);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static byte[] photo(int color) {
        // A 40×40 bitmap of a single color, PNG-encoded; the full-screen check later expects that
        // exact color back at pixel (0, 0), which a lossless format keeps.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    // ---------------------------------------------------------------- J34

    private static ProfailActivitynew openEditor(Activity main) throws Exception {
        // The menu item opens the editor, and settle is expected to return it as the foreground
        // activity.
        shadowOf(main).clickMenuItem(R.id.mProfile);
        ProfailActivitynew editor = (ProfailActivitynew) AppHost.settle();
        // The editor starts loading the vCard a second after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The progress view turning GONE marks the end of the load; the time-out test also gets
        // past this point, so it covers a failed load too.
        assertTrue(until(() -> editor.findViewById(R.id.progress).getVisibility() == View.GONE, 20000));
        return editor;
    }

    /** Picks the item of the editor's photo sheet. */
    private static void sheetItem(int id) {
        // Searches the latest dialog's view tree for its list and clicks the row whose MenuItem id
        // matches, passing a null view and the row index as both position and id. If no row
        // matches, it fails with an AssertionError naming the id.
        Dialog sheet = ShadowDialog.getLatestDialog();
        AdapterView<?> items = find(sheet.getWindow().getDecorView());
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + id);
    }

    /**
     * Depth-first search in child order; it returns the first AdapterView found, or null when the
     * tree has none.
     */
    private static AdapterView<?> find(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int uploaded(String me) throws Exception {
        // The status code is what the test observes: 200 once the avatar is uploaded under the
        // account's jid, and 404 after it has been deleted. The finally block releases the
        // connection even when reading the code throws.
        HttpURLConnection get = (HttpURLConnection) new URL("http://chat-service.example/upload/avater/" + me + ".jpg").openConnection();
        try {
            return get.getResponseCode();
        } finally {
            get.disconnect();
        }
    }

    private static byte[] serverPhoto(String me) throws Exception {
        // Reads the card through the app's own connection for the account, using the app's VCard
        // class; getAvatar gives null once the photo is removed.
        other.melody.xmpp.packet.VCard card = new other.melody.xmpp.packet.VCard();
        card.load(MelodyService.getInstance().getConnection(me), me);
        return card.getAvatar();
    }

    /** A gallery that hands its pictures (files of the cache folder) through a pipe, which fills a moment after it opens. */
    public static class PipedGallery extends ContentProvider {
        /**
         * Each call makes a new named pipe in the cache folder, with the nanoTime suffix keeping
         * names apart, and returns the pipe's read end. A thread writes the file named by the
         * URI's last segment into the pipe after 300 ms, so the app gets a stream whose bytes
         * arrive late rather than a ready file. A failure to read the file or to run mkfifo
         * surfaces as FileNotFoundException.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File pipe = new File(getContext().getCacheDir(), "pipe" + System.nanoTime());
            try {
                byte[] picture = Files.readAllBytes(new File(getContext().getCacheDir(), uri.getLastPathSegment()).toPath());
                new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
                new Thread(() -> {
                    // Opening a FIFO for writing blocks until a reader opens it, so this thread
                    // waits until the app opens the descriptor.
                    try (FileOutputStream out = new FileOutputStream(pipe)) {
                        Thread.sleep(300);
                        out.write(picture);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            } catch (IOException | InterruptedException e) {
                throw new FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(pipe, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Every URI is reported as PNG, which matches the picture the test stores.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void theOwnProfileIsSavedWithItsAvatarAndTheAvatarCanBeDeleted() throws Exception {
        // A thread-safe list, because the selector can be called from the app's network threads.
        List<String> uploads = new CopyOnWriteArrayList<>();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only requests to .php paths are recorded, and only by scheme; the final
                // assertion needs at least two of them and none over plain http.
                if (uri.getPath().endsWith(".php")) {
                    uploads.add(uri.getScheme());
                }
                // Delegates to the saved default selector, so the requests still go out unchanged.
                return direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        String me = TestAccounts.create("owner");
        Activity main = SignedIn.as(me, TestAccounts.PASSWORD);
        ProfailActivitynew editor = openEditor(main);
        editor.findViewById(R.id.vcardsett).performClick();
        // Parallel arrays: fields[i] receives values[i], and the reopened editor must show the
        // same pairs.
        int[] fields = {R.id.namevcard, R.id.aedvcard, R.id.emailcvard, R.id.addresvcard, R.id.ohtervcard, R.id.phonevcard, R.id.urlvcard};
        String[] values = {"Owner Name", "1990-02-03", "owner@mail.example", "Syria", "About me", "+963 11 1234", "http://owner.example"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) editor.findViewById(fields[i])).setText(values[i]);
        }
        ((EditText) editor.findViewById(R.id.statusmsg)).setText("at work");
        ((Spinner) editor.findViewById(R.id.statuss)).setSelection(1);

        // A 4:3 picture, blue with a red band at each side; the avatar is its middle square.
        Bitmap wide = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        // A red 80×60 picture with a blue rectangle from x 10 to 70 over the full height, which
        // leaves a 10-pixel red band at each side; the centered 60×60 square is entirely blue.
        wide.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(wide).drawRect(10, 0, 70, 60, blue);
        try (FileOutputStream out = new FileOutputStream(new File(editor.getCacheDir(), "picked.png"))) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers PipedGallery under the authority that the result URI below uses.
        Robolectric.setupContentProvider(PipedGallery.class, "gallery.example");
        editor.findViewById(R.id.fab).performClick();
        sheetItem(R.id.GALLERY);
        // The picker intent that the editor started for a result; it is handed back together with
        // the reply.
        Intent gallery = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // RESULT_OK with a content URI that PipedGallery serves from the cache file written above.
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.example/picked.png")));
        editor.findViewById(R.id.okxl).performClick();
        // Pressing OK closes the editor at once; the upload and the vCard save are checked
        // afterwards by polling.
        assertTrue(editor.isFinishing());
        assertTrue(until(() -> uploaded(me) == 200, 20000));
        assertTrue(until(() -> serverPhoto(me) != null, 20000));
        byte[] saved = serverPhoto(me);
        Bitmap avatar = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        assertEquals(170, avatar.getWidth());
        assertEquals(170, avatar.getHeight());
        // Checks the crop: x 8 of 170 maps to about x 2.8 of the 60-pixel blue square, so the
        // pixel is blue. Had the whole 80-pixel width been scaled, x 8 would map to about 3.8 of
        // the picture, inside the red band.
        int edge = avatar.getPixel(8, 85);
        assertTrue(Integer.toHexString(edge), Color.blue(edge) > 200 && Color.red(edge) < 60);

        // A new editor instance, so the values below come from a fresh load and not from the
        // closed screen.
        ProfailActivitynew again = openEditor(main);
        assertTrue(again != editor);
        for (int i = 0; i < fields.length; i++) {
            assertEquals(values[i], text(again, fields[i]));
        }
        assertEquals("at work", text(again, R.id.statusmsg));
        assertEquals(1, ((Spinner) again.findViewById(R.id.statuss)).getSelectedItemPosition());
        // The status text must also appear in the presence the service last sent.
        assertEquals("at work", MelodyService.getInstance().lastPresence.getStatus());

        again.findViewById(R.id.fab).performClick();
        sheetItem(R.id.delimag);
        AppHost.settle();
        // The sheet's delete item leaves a snackbar whose action is pressed before OK; only after
        // that are the server copy and the local cache expected to be gone.
        again.findViewById(R.id.snackbar_action).performClick();
        again.findViewById(R.id.okxl).performClick();
        assertTrue(until(() -> uploaded(me) == 404 && serverPhoto(me) == null, 20000));
        // The local avatar cache file, named by the jid, must be removed as well.
        assertTrue(!new File(AppPaths.avatarDir, me).exists());
        assertTrue(uploads.toString(), uploads.size() >= 2 && !uploads.contains("http"));
    }

    @Test
    public void aProfileWhoseLoadTimedOutIsNotSavedOverTheServersProfile() throws Exception {
        String me = TestAccounts.create("unloaded");
        XMPPConnection mine = TestAccounts.login(me);
        VCard card = new VCard();
        // The card that the server must still hold at the end is saved first, through a separate
        // connection.
        card.setNickName("Kept Name");
        card.setEmailHome("kept@mail.example");
        card.save(mine);
        mine.disconnect();
        Activity main = SignedIn.as(me, TestAccounts.PASSWORD);
        // The answer to the editor's vCard request is lost, so the load times out.
        XMPPConnection app = MelodyService.getInstance().getConnection(me);
        // Prefixing the packet ID gives the server's reply an ID that matches no pending request,
        // so the editor's vCard load waits until it times out.
        PacketInterceptor lost = packet -> packet.setPacketID("lost" + packet.getPacketID());
        // Only vCard GET requests are altered; all other traffic passes unchanged.
        app.addPacketInterceptor(lost, packet -> packet instanceof VCard && ((IQ) packet).getType() == IQ.Type.GET);
        ProfailActivitynew editor = openEditor(main);
        // Removed once the editor's load is over, so the packets sent by the save are not altered.
        app.removePacketInterceptor(lost);
        editor.findViewById(R.id.vcardsett).performClick();
        ((EditText) editor.findViewById(R.id.namevcard)).setText("New Name");
        // Earlier broadcasts are cleared, so only those caused by this save are searched.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        editor.findViewById(R.id.okxl).performClick();
        // The save must end in the app's ERROR broadcast instead of writing the half-loaded card.
        assertTrue(until(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> "info.fennero.android.ERROR".equals(sent.getAction())), 10000));
        other.melody.xmpp.packet.VCard server = new other.melody.xmpp.packet.VCard();
        server.load(app, me);
        // Both original values survive, so the new name was not written over them.
        assertEquals("kept@mail.example", server.getEmailHome());
        assertEquals("Kept Name", server.getNickName());
    }

    // ---------------------------------------------------------------- J35

    /** The other side answers software version queries (XEP-0092) as "Other 1.0 Linux". */
    private static void answerVersion(XMPPConnection connection) {
        // The filter matches IQ GETs whose XML contains the version namespace. Each one gets a
        // RESULT with the same packet ID, sent back to its sender, which lets the requester match
        // the reply to its request.
        connection.addPacketListener(packet -> {
            IQ reply = new IQ() {
                @Override
                public String getChildElementXML() {
                    return "<query xmlns=\"jabber:iq:version\"><name>Other</name><version>1.0</version><os>Linux</os></query>";
                }
            };
            reply.setType(IQ.Type.RESULT);
            reply.setPacketID(packet.getPacketID());
            reply.setTo(packet.getFrom());
            connection.sendPacket(reply);
        }, packet -> packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.GET && packet.toXML().contains("jabber:iq:version"));
    }

    private static Activity openProfile(String jid) throws Exception {
        // The target jid travels in the "jid" extra; if the wrong screen comes up, the assertion
        // message prints it.
        AppHost.foreground().startActivity(new Intent(AppHost.foreground(), PageProfailShow.class).putExtra("jid", jid));
        Activity profile = AppHost.settle();
        assertTrue(String.valueOf(profile), profile instanceof PageProfailShow);
        return profile;
    }

    @Test
    public void aContactsProfileShowsItsVCardResourcesRosterTypeAndVersion() throws Exception {
        String contact = TestAccounts.create("shown");
        other = TestAccounts.login(contact);
        // accept_all approves the looker's subscription request without a manual answer.
        other.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        answerVersion(other);
        VCard card = new VCard();
        card.setNickName("Shown Nick");
        card.setField("BDAY", "2001-05-06");
        card.setEmailHome("shown@mail.example");
        card.setField("URL", "http://shown.example");
        card.setField("DESC", "Hello there");
        card.setPhoneHome("VOICE", "+963 21 555");
        card.setAddressFieldHome("CTRY", "Lebanon");
        card.setAvatar(photo(Color.GREEN));
        card.save(other);
        // An available presence in dnd mode with a status text; the profile shows both.
        Presence busy = new Presence(Presence.Type.available, "busy coding", 0, Presence.Mode.dnd);
        other.sendPacket(busy);
        String me = TestAccounts.create("looker");
        XMPPConnection mine = TestAccounts.login(me);
        mine.getRoster().createEntry(contact, "Shown", null);
        // Type "to" means the looker's subscription to the contact is in place; the profile later
        // shows it in bouth.
        assertTrue(AppHost.waitFor(() -> mine.getRoster().getEntry(contact) != null
                && mine.getRoster().getEntry(contact).getType() == RosterPacket.ItemType.to, 10000));
        // The looker's direct connection ends before the app signs in as the same account with its
        // own resource.
        mine.disconnect();
        SignedIn.as(me, TestAccounts.PASSWORD);
        // Waits until the app's service has the contact's presence, because the profile reads it.
        assertTrue(AppHost.waitFor(() -> MelodyService.getInstance().getPresence(me, contact) != null, 10000));

        Activity profile = openProfile(contact);
        assertTrue(until(() -> "Other\n1.0\nLinux".equals(text(profile, R.id.version))
                && "Hello there".equals(text(profile, R.id.frommy)), 20000));
        assertEquals("Shown Nick", text(profile, R.id.myname));
        assertEquals("Lebanon", text(profile, R.id.addres));
        assertEquals("+963 21 555", text(profile, R.id.phone));
        assertEquals("2001-05-06", text(profile, R.id.mylad));
        assertEquals("shown@mail.example", text(profile, R.id.mail));
        assertEquals("http://shown.example", text(profile, R.id.wep));
        // The contact's single online resource, followed by a newline.
        assertEquals("test\n", text(profile, R.id.resource));
        assertEquals("to", text(profile, R.id.bouth));
        assertEquals("نص الحالة: busy coding", text(profile, R.id.status_title));
        assertEquals(profile.getString(R.string.do_not_disturb), text(profile, R.id.status_icon));

        profile.findViewById(R.id.copyver).performClick();
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Other\n1.0\nLinux", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("تم نسخ الجهاز", ShadowToast.getTextOfLatestToast());

        // The avatar is cached in a file named by the contact's jid before the full-screen view is
        // opened.
        File cached = new File(AppPaths.avatarDir, contact);
        assertTrue(until(cached::exists, 5000));
        profile.findViewById(R.id.myphoto).performClick();
        Activity full = AppHost.settle();
        assertTrue(full instanceof FullScreenViewActivity);
        Bitmap shown = ((BitmapDrawable) ((ImageView) full.findViewById(R.id.imgDisplay)).getDrawable()).getBitmap();
        assertEquals(Color.GREEN, shown.getPixel(0, 0));

        // With no storage for the avatar folder the profile still shows the vCard.
        String folder = AppPaths.avatarDir;
        // A plain file sits where the avatar folder should be, so nothing can be created inside
        // it; the finally block puts the static path back so later tests use the real folder.
        File unmounted = new File(profile.getCacheDir(), "unmounted");
        assertTrue(unmounted.createNewFile());
        AppPaths.avatarDir = unmounted.getPath();
        try {
            Activity again = openProfile(contact);
            assertTrue(until(() -> "Shown Nick".equals(text(again, R.id.myname)), 20000));
        } finally {
            AppPaths.avatarDir = folder;
        }
    }

    @Test
    public void anOccupantsProfileShowsAffiliationRoleAndRealJid() throws Exception {
        // The nanoTime suffix makes the room name new on each run, so the app's account is the one
        // that creates the room.
        String room = "prof" + System.nanoTime() + "@conference.server.example";
        String me = TestAccounts.create("moderator");
        SignedIn.as(me, TestAccounts.PASSWORD);
        // The app's account makes the room, so it is the moderator who sees real jids.
        new other.melody.xmpp.muc.MultiUserChat(MelodyService.getInstance().getConnection(me), room)
                .join("mod", null, null, 10000, new other.melody.ejabberd.packet.Presence(Presence.Type.available));
        String guest = TestAccounts.create("guest");
        other = TestAccounts.login(guest);
        answerVersion(other);
        // The guest joins by sending a raw presence to room/nick that carries the MUC x element.
        Presence join = new Presence(Presence.Type.available);
        join.setTo(room + "/bob");
        join.addExtension(new DefaultPacketExtension("x", "http://jabber.org/protocol/muc"));
        other.sendPacket(join);
        // The app's service must have the occupant's presence before the profile opens.
        assertTrue(AppHost.waitFor(() -> MelodyService.getInstance().getPresence(me, room + "/bob") != null, 10000));

        Activity profile = openProfile(room + "/bob");
        assertTrue(until(() -> "Other\n1.0\nLinux".equals(text(profile, R.id.version)), 20000));
        // The occupant's real bare jid, which the room reveals to its moderator.
        assertEquals(guest, text(profile, R.id.email));
        assertEquals("test", text(profile, R.id.resource));
        assertEquals(" زائر/مشارك", text(profile, R.id.bouth));
        assertEquals("الرتبة", text(profile, R.id.rtba));
        profile.findViewById(R.id.copyemail).performClick();
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(guest, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
