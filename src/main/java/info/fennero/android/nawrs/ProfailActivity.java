/*
 * Runs the user's profile screen, which sets presence and edits the vCard and avatar over the
 * account's XMPP connection. onCreate builds the status spinner and restores the saved status,
 * then starts LoadVCardTask one second later; that task fills the edit fields and shows any stored
 * avatar. Picking a gallery image goes through onActivityResult into savePhoto and compressAvatar,
 * and confirming a deletion sets avatarAction. The OK button sets presence and saves preferences.
 * If the vCard section was opened or the avatar changed, it starts a thread that writes the vCard
 * and starts the HTTP upload or delete task, then finishes the activity.
 */
package info.fennero.android.nawrs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;

import info.fennero.R;
import info.fennero.android.Chats.ChatUtils;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.AppPaths;
import info.fennero.android.BitmapSampler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.xmpp.packet.VCard;

/**
 * The static get and set methods take the activity as an argument and read or write its private
 * fields; the task classes, listeners and the save thread reach the activity's state through them.
 */
public class ProfailActivity extends AppCompatActivity {

    /**
     * Filesystem path of the image picked from the gallery, as resolved by ChatUtils.getPath. When
     * it is non-null, a save uploads that file; a confirmed avatar deletion sets it back to null.
     */
    private String photoPath;
    private EditText statusField;
    private EditText nameField;
    private EditText birthdayField;
    private EditText emailField;
    private EditText addressField;
    private EditText descField;
    private EditText phoneField;
    private EditText urlField;
    private ImageView avatarView;
    private LinearLayout vcardLayout;
    /**
     * Stays null until LoadVCardTask assigns it. That task only loads when the field is null, so
     * each activity instance loads the vCard at most once.
     */
    private VCard vCard = null;
    /**
     * Shared across instances: set to 1 after the OK button finishes the activity with a vCard
     * save under way, and set back to 0 by the save thread on success or failure.
     */
    public static int profileState = 0;
    public SpinnerItemAdapter adapter;
    private ProgressBar progressBar;
    /**
     * 0 means no avatar change is requested and 1 means a deletion was confirmed. onCreate resets
     * it to 0, and the save path then clears the vCard avatar and runs AvatarDeleteTask.
     */
    private int avatarAction = 0;
    /**
     * 0 or 1, toggled by the vCard settings button; a value of 1 makes the OK button save the
     * vCard even when the avatar is unchanged.
     */
    private int vcardShown = 0;
    /**
     * Raw image bytes, taken either from the gallery file or from the avatar in the loaded vCard.
     */
    private byte[] pickedPhoto = null;
    /**
     * A 170 by 170 JPEG produced by compressAvatar; the save thread puts it into the vCard only
     * when a gallery photo path is set.
     */
    private byte[] avatarBytes = null;

    public static VCard getVCard(ProfailActivity profileActivity) {
        return profileActivity.vCard;
    }

    public static int getVcardShown(ProfailActivity profileActivity) {
        return profileActivity.vcardShown;
    }

    public static EditText getUrlField(ProfailActivity profileActivity) {
        return profileActivity.urlField;
    }

    public static EditText getPhoneField(ProfailActivity profileActivity) {
        return profileActivity.phoneField;
    }

    public static ImageView getAvatarView(ProfailActivity profileActivity) {
        return profileActivity.avatarView;
    }

    public static byte[] getPickedPhoto(ProfailActivity profileActivity) {
        return profileActivity.pickedPhoto;
    }

    /**
     * Captured once, when the activity object is constructed.
     */
    private MelodyService service = MelodyService.getInstance();

    /**
     * Returns null for any position outside 0 to 5.
     */
    public static String statusLabel(int statusPosition) {
        return arabicLabel(statusPosition);
    }

    /**
     * Maps a spinner position to the presence mode string sent to the server; for example,
     * position 3 gives "dnd".
     */
    public static String statusMode(int statusPosition) {
        return modeName(statusPosition);
    }

    public static EditText getAddressField(ProfailActivity profileActivity) {
        return profileActivity.addressField;
    }

    /**
     * Cases 0 to 4 match, in order, the texts of the five spinner items added in onCreate. Case 5
     * has no spinner entry, so it is never reached from the spinner.
     */
    private static String arabicLabel(int i) {
        switch (i) {
            case 0:
                return "متصل";
            case 1:
                return "بعيد";
            case 2:
                return "غير متوفر";
            case 3:
                return "عدم الازعاج";
            case 4:
                return "متوفر للدردشة";
            case 5:
                return "غير متصل";
        }
        return null;
    }

    public static EditText getStatusField(ProfailActivity profileActivity) {
        return profileActivity.statusField;
    }

    /**
     * These are the XMPP presence mode names. The result goes to setPresence, is stored under
     * "currentMode", and forms the suffix of the per-mode key; position 1, for example, writes
     * "lastStatusaway".
     */
    private static String modeName(int i) {
        switch (i) {
            case 0:
                return "available";
            case 1:
                return "away";
            case 2:
                return "xa";
            case 3:
                return "dnd";
            case 4:
                return "chat";
            case 5:
                return "unavailable";
        }
        return null;
    }

    public static EditText getDescField(ProfailActivity profileActivity) {
        return profileActivity.descField;
    }

    public static EditText getEmailField(ProfailActivity profileActivity) {
        return profileActivity.emailField;
    }

    public static LinearLayout getVcardLayout(ProfailActivity profileActivity) {
        return profileActivity.vcardLayout;
    }

    public static EditText getBirthdayField(ProfailActivity profileActivity) {
        return profileActivity.birthdayField;
    }

    public static int getAvatarAction(ProfailActivity profileActivity) {
        return profileActivity.avatarAction;
    }

    public static String getPhotoPath(ProfailActivity profileActivity) {
        return profileActivity.photoPath;
    }

    /**
     * Anchor for the delete-confirmation snackbar, looked up in onCreate.
     */
    private CoordinatorLayout snackbarParent;

    /**
     * Each call runs a fresh query on the accounts provider for rows with enabled = '1' and
     * returns the trimmed jid of the first row. It returns null when the cursor is null or empty,
     * and the cursor is closed on both paths. Many methods here call it again instead of keeping
     * the value.
     */
    public static String currentJid() {
        Cursor accountCursor = MelodyService.getInstance().getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
        if (accountCursor != null && accountCursor.getCount() > 0) {
            accountCursor.moveToFirst();
            String enabledJid = accountCursor.getString(accountCursor.getColumnIndex("jid")).trim();
            accountCursor.close();
            return enabledJid;
        }
        if (accountCursor != null) {
            accountCursor.close();
        }
        return null;
    }

    // The account the app is signed in with (MainActivity sets its presence under it)
    public static String getAccount() {
        return MelodyService.currentAccount;
    }

    /**
     * Used by the bottom sheet's delete entry.
     */
    public static void confirmDeleteAvatar(ProfailActivity profileActivity) {
        profileActivity.showDeleteConfirm();
    }

    public static EditText getNameField(ProfailActivity profileActivity) {
        return profileActivity.nameField;
    }

    public static ProgressBar getProgressBar(ProfailActivity profileActivity) {
        return profileActivity.progressBar;
    }

    public static MelodyService getService(ProfailActivity profileActivity) {
        return profileActivity.service;
    }

    /**
     * Asks the server to remove the avatar by posting a multipart form whose single file part is
     * named jid + ".jpg" and carries no content bytes. doInBackground returns the response body on
     * HTTP 200, "xx" on any other status code, and the exception message on failure.
     */
    public static class AvatarDeleteTask extends AsyncTask<String, Integer, String> {

        private String jid;

        public AvatarDeleteTask(String jid) {
            this.jid = jid;
            MelodyService.getInstance();
        }

        public String doInBackground(String... args) {
            // The boundary wraps a millisecond timestamp in "===", so each request gets its own
            // delimiter.
            final String boundary = "===" + System.currentTimeMillis() + "===";
            String filename = jid + ".jpg";
            DataOutputStream O = null;
            InputStream I = null;
            String twoHyphens = "--";
            String lineEnd = "\r\n";
            String contentDisposition = "Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"";
            HttpURLConnection conn = null;

            try {
                URL url = new URL("https://chat-service.example/upload/dilet.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                // setRequestProperty replaces the earlier value for the same header, so the
                // request goes out as multipart/form-data with this boundary.
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                O = new DataOutputStream(conn.getOutputStream());
                // The body is laid out as the opening delimiter line, the disposition and
                // content-type headers, a blank line, an empty payload, and then CRLF followed by
                // the closing "--boundary--".
                O.writeBytes(twoHyphens + boundary + lineEnd);
                O.writeBytes(contentDisposition + lineEnd);
                O.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);
                O.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens);
                // The body has to be flushed and closed before getResponseCode, because asking for
                // the response completes the request.
                O.flush();
                O.close();

                if (conn.getResponseCode() == 200) {
                    I = conn.getInputStream();
                    ByteArrayOutputStream OS;
                    OS = new ByteArrayOutputStream();
                    byte[] bytes = new byte[1024];
                    int num;
                    while ((num = I.read(bytes)) != -1)
                        OS.write(bytes, 0, num);
                    bytes = OS.toByteArray();
                    OS.close();
                    I.close();
                    // The response is decoded with the platform default charset.
                    String text = new String(bytes);
                    return text;
                }
                return "xx";
            } catch (Exception ex) {
                return ex.getMessage();
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        }

        /**
         * Does nothing before the request starts.
         */
        public void onPreExecute() {
        }

        public void onPostExecute(String s) {
            if (s != null && s.isEmpty()) {
            }
        }
    }


    /**
     * Shows a long snackbar with empty text. Nothing is deleted unless the user taps the confirm
     * action before the snackbar times out. The cache is fetched up front as a final local so the
     * click listener can use it.
     */
    private void showDeleteConfirm() {

        final Hashtable<String, Bitmap> avatarCache = MelodyService.getInstance().getAvatarCache();

        Snackbar snackbar = Snackbar.make(snackbarParent, "", Snackbar.LENGTH_LONG);
        snackbar.setAction("تأكيد الحذف", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Puts the default contact image in place at once, before anything is saved.
                getAvatarView(ProfailActivity.this).setImageResource(R.drawable.avatar_contact);
                // With avatarAction at 1, pressing OK saves the vCard with a null avatar and runs
                // AvatarDeleteTask, provided no photo path is set.
                ProfailActivity.setAvatarAction(ProfailActivity.this, 1);
                // A photo picked before is not uploaded in place of the deletion.
                ProfailActivity.this.photoPath = null;
                // Uses the same jid key under which savePhoto caches the scaled bitmap.
                avatarCache.remove(currentJid());
                // Uses the jid with no extension as the file name, the same path that savePhoto,
                // showPhoto and LoadVCardTask write to.
                File avatarFile = new File(AppPaths.avatarDir + "/" + currentJid());
                if (avatarFile.exists()) {
                    avatarFile.delete();
                }
                // The UPDATE broadcast is sent only after the cache entry and the file are both
                // gone.
                sendBroadcast(new Intent("info.fennero.android.UPDATE"));

            }
        });
        snackbar.setActionTextColor(Color.YELLOW);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        snackbar.show();
    }

    public static int setAvatarAction(ProfailActivity profileActivity, int i) {
        profileActivity.avatarAction = i;
        return i;
    }

    public static void displayPhoto(ProfailActivity profileActivity, byte[] photo) {
        profileActivity.showPhoto(photo);
    }

    /**
     * Builds a grid bottom sheet from menu_dialog. The gallery entry launches a chooser for any
     * image type under request code 678, and onActivityResult matches that code to load the chosen
     * file.
     */
    private void showPhotoMenu() {
        BottomSheet.Builder sheetBuilder = new BottomSheet.Builder(ProfailActivity.this);
        sheetBuilder.title("الصورة الشخصية");
        sheetBuilder.sheet(R.menu.menu_dialog);
        sheetBuilder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.GALLERY:
                        Intent pickContactIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        pickContactIntent.setType("image/*");
                        startActivityForResult(Intent.createChooser(pickContactIntent, null), 678);
                    // The gallery case has no break of its own and runs into this case's break
                    // after starting the chooser.
                    case R.id.camira:
                        break;
                    case R.id.delimag:
                        confirmDeleteAvatar(ProfailActivity.this);
                        break;
                }
            }

        });
        sheetBuilder.grid();
        sheetBuilder.build().show();
    }

    public static void openPhotoMenu(ProfailActivity profileActivity) {

        profileActivity.showPhotoMenu();
    }

    public static byte[] getAvatarBytes(ProfailActivity profileActivity) {
        return profileActivity.avatarBytes;
    }

    /**
     * These setters return the value they store so callers can use it inline.
     */
    public static VCard setVCard(ProfailActivity profileActivity, VCard vCard) {
        profileActivity.vCard = vCard;
        return profileActivity.vCard;
    }

    public static byte[] setPickedPhoto(ProfailActivity profileActivity, byte[] pickedPhoto) {
        profileActivity.pickedPhoto = pickedPhoto;
        return profileActivity.pickedPhoto;
    }

    public static int setVcardShown(ProfailActivity profileActivity, int vcardShown) {
        profileActivity.vcardShown = vcardShown;
        return profileActivity.vcardShown;
    }

    /**
     * Loads the user's vCard off the main thread. The progress bar is shown in onPreExecute and
     * hidden in onPostExecute.
     */
    private class LoadVCardTask extends AsyncTask<String, Void, Void> {

        @Override
        public Void doInBackground(String... params) {

            // Skips the load when there is no connection for the current jid or when a vCard is
            // already held.
            if (getService(ProfailActivity.this).getConnection(currentJid()) != null && getVCard(ProfailActivity.this) == null) {
                // The empty vCard is stored before load runs, so the failure handling below can
                // decide whether to keep it.
                setVCard(ProfailActivity.this, new VCard());

                try {
                    getVCard(ProfailActivity.this).load(getService(ProfailActivity.this).getConnection(currentJid()), currentJid());
                } catch (IllegalArgumentException | XMPPException e) {
                    e.printStackTrace();
                    // Only a server with no vCard stored yet gives the empty one to start from; after any
                    // other failure a save would overwrite the stored vCard with blank fields.
                    if (!(e instanceof XMPPException) || ((XMPPException) e).getXMPPError() == null
                            || !"item-not-found".equals(((XMPPException) e).getXMPPError().getCondition())) {
                        setVCard(ProfailActivity.this, null);
                    }
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void ignoredResult) {
            super.onPostExecute(ignoredResult);

            Message unusedMessage = new Message("server.example", Message.Type.chat);
            unusedMessage.setBody("nkatsaddnew");

            // Runs on the main thread. When the vCard is null, the fields stay as onCreate left
            // them and only the progress bar changes.
            if (getVCard(ProfailActivity.this) != null) {

                getNameField(ProfailActivity.this).setText(getVCard(ProfailActivity.this).getNickName());
                // BDAY, DESC and URL are the same keys the save thread writes with setField.
                getBirthdayField(ProfailActivity.this).setText(getVCard(ProfailActivity.this).getField("BDAY"));
                getEmailField(ProfailActivity.this).setText(getVCard(ProfailActivity.this).getEmailHome());
                getAddressField(ProfailActivity.this).setText(getVCard(ProfailActivity.this).getAddressHomex());
                getDescField(ProfailActivity.this).setText(getVCard(ProfailActivity.this).getField("DESC"));
                getPhoneField(ProfailActivity.this).setText(getVCard(ProfailActivity.this).getPhoneHomex());
                getUrlField(ProfailActivity.this).setText(getVCard(ProfailActivity.this).getField("URL"));

                // The vCard's avatar becomes pickedPhoto. When it is null, nothing is shown and
                // the view keeps its layout image.
                setPickedPhoto(ProfailActivity.this, getVCard(ProfailActivity.this).getAvatar());

                if (getPickedPhoto(ProfailActivity.this) != null) {
                    displayPhoto(ProfailActivity.this, getPickedPhoto(ProfailActivity.this));
                    try {
                        new File(AppPaths.avatarDir).mkdirs();
                        // Writes the avatar to the jid-named file in avatarDir, which showPhoto
                        // has just written as well; failures are ignored.
                        FileOutputStream O = new FileOutputStream(AppPaths.avatarDir + "/" + currentJid());
                        O.write(getPickedPhoto(ProfailActivity.this));
                        O.close();
                    } catch (Exception ignored) {
                    }
                }


            }
            // Hidden in every case, including when the vCard is null.
            getProgressBar(ProfailActivity.this).setVisibility(View.GONE);

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            getProgressBar(ProfailActivity.this).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Turns the displayed bitmap into the small JPEG stored in the vCard. The bitmap is scaled to
     * a square with sides of 170 times the integer long-to-short ratio, then centre-cropped to 170
     * by 170. For 1000 by 400, 1000/400 is 2, so the square is 340 and the crop starts at
     * (340-170)/2 = 85 on each axis. For 400 by 300, 400/300 is 1, so the image is squeezed to 170
     * by 170 with no crop.
     */
    public void compressAvatar(Bitmap source) {

        Bitmap bitmap = source;

        if (bitmap != null) {
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            // whole-number ratio of the longer side to the shorter one
            double ratio = Math.max(width, height) / Math.min(width, height);
            // Both the width and the height get this same value, so the scaled bitmap is always
            // square whatever the source's aspect ratio.
            double k = 170 * ratio;
            width = (int) Math.ceil(k);
            height = (int) Math.ceil(k);
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            // With a ratio of 1, the scaled bitmap is already 170 by 170 and needs no crop.
            if (bitmap != null && ratio != 1) {
                int scaledWidth = bitmap.getWidth();
                int scaledHeight = bitmap.getHeight();
                // Each offset is half the excess over 170, or 0 when that side is 170 or less, and
                // each size is capped at 170.
                bitmap = Bitmap.createBitmap(bitmap, 170 < scaledWidth ? (scaledWidth - 170) / 2 : 0, 170 < scaledHeight ? (scaledHeight - 170) / 2 : 0, 170 < scaledWidth ? 170 : scaledWidth, 170 < scaledHeight ? 170 : scaledHeight);
            }
        }
        byte[] bytes = null;
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG at quality 90; if compress returns false, bytes stays null.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                bytes = stream.toByteArray();
                Log.e("jjjjj", String.valueOf(bytes.length));
            }
            try {
                stream.close();
            } catch (Throwable throwable) {
            }
        }
        // Null when the source bitmap is null or compression fails, which leaves the vCard avatar
        // untouched on save.
        this.avatarBytes = bytes;
    }

    /**
     * Uploads the avatar image as a multipart form with a file part named jid + ".jpg" holding the
     * file's bytes. doInBackground returns the response body on HTTP 200 and null otherwise.
     */
    public static class AvatarUploadTask extends AsyncTask<String, Integer, String> {

        private String path;
        private String jid;

        public AvatarUploadTask(String path, String jid) {
            // ChatUtils.prepareImage runs on the thread that builds the task, which is the vCard
            // save thread. A null result makes doInBackground return null without connecting.
            this.path = ChatUtils.prepareImage(path, null);
            this.jid = jid;
            MelodyService.getInstance();
        }

        public String doInBackground(String... args) {

            if (path == null) {
                return null;
            }
            File file = new File(path);

            // A path that no longer exists also ends the task with null before any connection is
            // opened.
            if (!file.exists()) {
                return null;
            }

            final String boundary = "===" + System.currentTimeMillis() + "===";

            String filename = jid + ".jpg";
            DataOutputStream O = null;
            InputStream I = null;
            String twoHyphens = "--";
            String lineEnd = "\r\n";
            String contentDisposition = "Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"";
            HttpURLConnection conn = null;

            try {
                URL url = new URL("https://chat-service.example/upload/avaterUploadz.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                // As in the delete task, this replaces the octet-stream value set on the line
                // before.
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                O = new DataOutputStream(conn.getOutputStream());
                O.writeBytes(twoHyphens + boundary + lineEnd);
                O.writeBytes(contentDisposition + lineEnd);
                O.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);

                // The whole file is read into memory and written as the part's content, between
                // the part headers and the closing delimiter.
                byte[] fileBytes = readFile(path);

                O.write(fileBytes, 0, fileBytes.length);

                O.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens);
                O.flush();
                O.close();

                // Any status other than 200, and any exception, produce null, which onPostExecute
                // logs as "none".
                if (conn.getResponseCode() == 200) {

                    I = conn.getInputStream();
                    ByteArrayOutputStream OS = new ByteArrayOutputStream();
                    byte[] bits = new byte[1024];
                    int num;
                    while ((num = I.read(bits)) != -1) {
                        OS.write(bits, 0, num);
                    }

                    bits = OS.toByteArray();
                    OS.close();
                    I.close();
                    return new String(bits);
                }
                return null;
            } catch (Exception ex) {
                return null;
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        }

        public void onPreExecute() {
        }

        /**
         * Runs on the main thread and only logs the outcome.
         */
        public void onPostExecute(String s) {
            if (s != null && !s.isEmpty()) {

                Log.e("bbgbg", s);

            } else {
                Log.e("bbgbg", "none");
            }

        }
    }

    /**
     * Reads a whole file into a new array. The long length is cast to int, and a mismatch means
     * the file is 2^31 bytes or more; 3,000,000,000, for example, wraps to a negative int and
     * triggers the IOException. The file is closed in finally on every path.
     */
    public static byte[] readFile(String fileName) throws IOException {
        RandomAccessFile f = new RandomAccessFile(fileName, "r");
        try {
            long longlength = f.length();
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            byte[] data = new byte[length];
            // readFully either fills the whole array or throws, so a partial array is never
            // returned.
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    /**
     * Shows and stores a newly picked image. It decodes the image sampled down to about screen
     * size, scales it, puts it in the view and the avatar cache, writes the original bytes to the
     * jid-named file, and then derives avatarBytes through compressAvatar.
     */
    private void savePhoto(byte[] bytes) {

        Hashtable<String, Bitmap> avatarCache = service.getAvatarCache();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // This first pass only fills the options' outWidth and outHeight; no pixels are decoded.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

        // The sample size comes from the bounds read above and the screen's pixel size, and it
        // keeps the real decode from loading a full-resolution image.
        opts.inSampleSize = BitmapSampler.calculateInSampleSize(opts, width, height);
        opts.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        if (bitmap != null) {
            Bitmap scaledBitmap;
            // A bitmap wider than the screen becomes a square with sides of the screen width; for
            // example, 1500 by 1000 on a 1080-pixel-wide screen becomes 1080 by 1080. A narrower
            // bitmap is multiplied by the density, so 400 by 300 at density 2.0 becomes 800 by
            // 600.
            if (bitmap.getWidth() > width) {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, width, true);
            } else {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * getResources().getDisplayMetrics().density), (int) (bitmap.getHeight() * getResources().getDisplayMetrics().density), true);
            }

            avatarView.setImageBitmap(scaledBitmap);
            // Cached under the current jid, the same key the delete confirmation removes.
            avatarCache.put(currentJid(), scaledBitmap);

            try {
                new File(AppPaths.avatarDir).mkdirs();
                FileOutputStream O = new FileOutputStream(AppPaths.avatarDir + "/" + currentJid());
                // The file receives the original picked bytes, not the scaled bitmap.
                O.write(bytes);
                O.close();
            } catch (Exception ignored) {
            }
            // Compressed from the scaled bitmap, not the original, so the 170-pixel avatar is
            // derived from the display-sized image.
            compressAvatar(scaledBitmap);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        service.getAvatarCache();
        if (requestCode == 1) {
            if (data != null) {

                data.getExtras();

            }

        }
        if (requestCode == 678)
            if (data != null) {
                if (data != null) {
                    // Get the Uri of the selected file
                    Uri uri = Uri.parse(data.getDataString());
                    // The upload later reads this resolved path, while the bytes below are read
                    // through the content resolver from the Uri itself.
                    this.photoPath = ChatUtils.getPath(this, uri);
                    try {
                        // Any IOException, including a Uri that cannot be opened, is caught below
                        // and leaves the previous photo state in place.
                        FileInputStream pickedStream = getContentResolver().openAssetFileDescriptor(uri, "r").createInputStream();
                        ByteArrayOutputStream OS = new ByteArrayOutputStream();
                        byte[] bytes = new byte[1024];
                        int num;
                        while ((num = pickedStream.read(bytes)) != -1)
                            OS.write(bytes, 0, num);
                        this.pickedPhoto = OS.toByteArray();
                        // An empty read skips savePhoto, so nothing is shown or cached.
                        if (this.pickedPhoto.length > 0) {
                            this.savePhoto(this.pickedPhoto);
                        }
                        pickedStream.close();

                    } catch (IOException ignored) {
                    }
                }
            }
    }

    /**
     * Handles an avatar that came with the loaded vCard and follows the same decode and scale
     * steps as savePhoto. It does not cache the bitmap and does not run compressAvatar, so showing
     * it leaves avatarBytes null and does not by itself trigger a vCard save.
     */
    private void showPhoto(byte[] bytes) {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

        opts.inSampleSize = BitmapSampler.calculateInSampleSize(opts, width, height);
        opts.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        if (bitmap != null) {
            Bitmap scaledBitmap;
            if (bitmap.getWidth() > width) {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, width, true);
            } else {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * getResources().getDisplayMetrics().density), (int) (bitmap.getHeight() * getResources().getDisplayMetrics().density), true);
            }

            avatarView.setImageBitmap(scaledBitmap);

            try {
                new File(AppPaths.avatarDir).mkdirs();
                FileOutputStream O = new FileOutputStream(AppPaths.avatarDir + "/" + currentJid());
                O.write(bytes);
                O.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds the screen and wires the status spinner, the photo button, the OK button and the
     * vCard toggle. It then schedules the vCard load one second later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_scrolling);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarzz);
        setSupportActionBar(toolbar);
        final Spinner statusSpinner = (Spinner) findViewById(R.id.statuss);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfailActivity.this.finish();
            }
        });

        // The toolbar and status bar colours come from preferences, with built-in defaults when a
        // key is absent.
        toolbar.setBackgroundColor(shared.getInt("tollb_arcolorxcgg", 0xFF00796B));
        int statusBarColor = shared.getInt("tollb_timexd", 0xFF00695C);

        // setStatusBarColor only exists from API 21, so older devices keep the system colour.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        }

        toolbar.setTitleTextColor(shared.getInt("tollb_textty", 0xFFFFFFFF));

        // Each new screen starts with no pending avatar deletion.
        avatarAction = 0;

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The position that the OK button saved under "currentSelection" last time.
        final int currentSelection = shared.getInt("currentSelection", 0);
        ArrayList<StatusItem> item = new ArrayList<>();

        // These five items must stay in the order of positions 0 to 4 in arabicLabel and modeName,
        // because the OK button turns the spinner position into a mode through modeName.
        item.add(new StatusItem("متصل", android.R.drawable.presence_online));
        item.add(new StatusItem("بعيد", android.R.drawable.presence_away));
        item.add(new StatusItem("غير متوفر", R.drawable.ic_status_xa_18dp));
        item.add(new StatusItem("عدم الازعاج", android.R.drawable.presence_busy));
        item.add(new StatusItem("متوفر للدردشة", R.drawable.ic_status_chat_18dp));

        snackbarParent = (CoordinatorLayout) findViewById(R.id.snackbarPosition);

        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));

        adapter = new SpinnerItemAdapter(getApplicationContext(), item);
        statusSpinner.setDrawingCacheBackgroundColor(Color.WHITE);
        statusSpinner.setAdapter(adapter);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ProfailActivity.this.openPhotoMenu(ProfailActivity.this);
            }
        });

        // Restores the previously saved status position.
        statusSpinner.setSelection(currentSelection);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position,
                                       long id) {

                // The label is computed and not used; the spinner's choice only matters when OK
                // reads the selected position.
                ProfailActivity.statusLabel(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        avatarView = (ImageView) findViewById(R.id.avaterme);
        vcardLayout = (LinearLayout) findViewById(R.id.vcardlinearc);


        nameField = (EditText) findViewById(R.id.namevcard);
        birthdayField = (EditText) findViewById(R.id.aedvcard);
        emailField = (EditText) findViewById(R.id.emailcvard);
        addressField = (EditText) findViewById(R.id.addresvcard);
        descField = (EditText) findViewById(R.id.ohtervcard);
        phoneField = (EditText) findViewById(R.id.phonevcard);
        urlField = (EditText) findViewById(R.id.urlvcard);

        // The vCard fields stay hidden until the vCard settings button toggles them.
        vcardLayout.setVisibility(View.GONE);

        statusField = (EditText) findViewById(R.id.statusmsg);

        // The status text saved by the OK button, or an empty string the first time.
        String currentStatus = shared.getString("currentStatus", "");

        statusField.setText(currentStatus);

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(statusField.getWindowToken(), 0, null);

        Button statusOkButton = (Button) findViewById(R.id.okxl);
        Button vcardsett = (Button) findViewById(R.id.vcardsett);

        // The load starts one second after onCreate through a Handler on the main thread, which is
        // where AsyncTask.execute has to be called. A RuntimeException from execute is logged
        // rather than crashing the screen.
        int delay = 1000;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    new LoadVCardTask().execute();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, delay);

        // Applies the chosen status, then decides whether a vCard save is needed before closing.
        statusOkButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                final String statusText = getStatusField(ProfailActivity.this).getText().toString();
                final int statusSelection = statusSpinner.getSelectedItemPosition();
                final String modeName = ProfailActivity.this.statusMode(statusSelection);
                // The presence is set for the current jid with the chosen text and mode.
                getService(ProfailActivity.this).setPresence(currentJid(), statusText, modeName, 0);
                getService(ProfailActivity.this).savePreference("currentSelection", statusSelection);
                getService(ProfailActivity.this).savePreference("currentMode", modeName);
                getService(ProfailActivity.this).savePreference("currentStatus", statusText);
                // The text is also kept per mode, for example under "lastStatusdnd" for position
                // 3.
                getService(ProfailActivity.this).savePreference("lastStatus" + modeName, statusText);
                // Without a connection, the presence and preferences are handled but the activity
                // stays open and no vCard is written.
                if (getService(ProfailActivity.this).getConnection(currentJid()) == null) {
                    return;
                }

                try {
                    // When the vCard section was never opened, no compressed avatar exists and no
                    // deletion was confirmed, the activity simply finishes.
                    if (getVcardShown(ProfailActivity.this) != 1 && getAvatarBytes(ProfailActivity.this) == null && getAvatarAction(ProfailActivity.this) != 1) {

                        ProfailActivity.this.finish();

                    } else {

                        // save the vCard in the background
                        Thread vcardSaver = new Thread() {
                            public void run() {

                                try {

                                    // Only fields with more than one character are copied. An
                                    // empty or one-character field, such as "A", leaves the vCard
                                    // value as it was loaded, so clearing a field does not clear
                                    // it on the server.
                                    if (getUrlField(ProfailActivity.this).getText().length() > 1) {
                                        getVCard(ProfailActivity.this).setField("URL", getUrlField(ProfailActivity.this).getText().toString());
                                    }

                                    if (getNameField(ProfailActivity.this).getText().length() > 1) {
                                        getVCard(ProfailActivity.this).setNickName(getNameField(ProfailActivity.this).getText().toString());
                                    }

                                    if (getBirthdayField(ProfailActivity.this).getText().length() > 1) {
                                        getVCard(ProfailActivity.this).setField("BDAY", getBirthdayField(ProfailActivity.this).getText().toString());
                                    }

                                    if (getEmailField(ProfailActivity.this).getText().length() > 1) {
                                        getVCard(ProfailActivity.this).setEmailHome(getEmailField(ProfailActivity.this).getText().toString());
                                    }

                                    if (getDescField(ProfailActivity.this).getText().length() > 1) {
                                        getVCard(ProfailActivity.this).setField("DESC", getDescField(ProfailActivity.this).getText().toString());
                                    }

                                    if (getPhoneField(ProfailActivity.this).getText().length() > 1) {
                                        // The phone is stored as the home VOICE number and the
                                        // address as the CTRY part of the home address, matching
                                        // the getters used when loading.
                                        getVCard(ProfailActivity.this).setPhoneHome("VOICE", getPhoneField(ProfailActivity.this).getText().toString());
                                    }
                                    if (getAddressField(ProfailActivity.this).getText().length() > 1) {
                                        getVCard(ProfailActivity.this).setAddressFieldHome("CTRY", getAddressField(ProfailActivity.this).getText().toString());
                                    }
                                    // A picked photo takes precedence over a confirmed deletion.
                                    // The compressed bytes go into the vCard only if
                                    // compressAvatar produced them, and the file upload starts
                                    // only for a non-empty path.
                                    if (getPhotoPath(ProfailActivity.this) != null) {
                                        if (getAvatarBytes(ProfailActivity.this) != null)
                                            getVCard(ProfailActivity.this).setAvatar(getAvatarBytes(ProfailActivity.this));
                                        if (getPhotoPath(ProfailActivity.this).length() != 0)
                                            new AvatarUploadTask(getPhotoPath(ProfailActivity.this), currentJid()).execute();
                                    } else if (getAvatarAction(ProfailActivity.this) == 1) {
                                        // The deletion request goes to the HTTP endpoint, and the
                                        // vCard's own avatar is cleared before the save.
                                        new AvatarDeleteTask(currentJid()).execute();
                                        getVCard(ProfailActivity.this).setAvatar((byte[]) null);


                                    }

                                    try {
                                        // The vCard is sent as an IQ of type SET.
                                        getVCard(ProfailActivity.this).setType(IQ.Type.SET);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }

                                    // Stores the vCard over the current jid's connection. If the
                                    // vCard never loaded, the resulting NullPointerException is
                                    // caught below and reported.
                                    getVCard(ProfailActivity.this).save(getService(ProfailActivity.this).getConnection(currentJid()));

                                    profileState = 0;

                                    // Success is reported through the same ERROR broadcast action
                                    // as failures, with the message in the "error" extra.
                                    sendBroadcast(new Intent("info.fennero.android.ERROR").putExtra("error", "تم تحديث الفيزا كارت خاصتك"));


                                } catch (XMPPException | NullPointerException e) {
                                    // On failure, profileState is reset and the exception's
                                    // message is broadcast.
                                    profileState = 0;
                                    sendBroadcast(new Intent("info.fennero.android.ERROR").putExtra("error", e.getLocalizedMessage()));
                                    e.printStackTrace();
                                }

                            }
                        };

                        vcardSaver.start();

                    }

                    // The activity finishes right after the thread starts; the thread keeps
                    // running and reads the fields of the finished activity through the accessors.
                    finish();

                    // This repeats the save condition above so profileState marks that a save was
                    // started.
                    if (getVcardShown(ProfailActivity.this) == 1 || getAvatarBytes(ProfailActivity.this) != null || getAvatarAction(ProfailActivity.this) == 1) {
                        profileState = 1;
                    }

                } catch (IllegalArgumentException invalidArgument) {

                    invalidArgument.printStackTrace();
                }
            }
        });

        // Flips the vCard section between visible and gone and keeps vcardShown in step, so OK
        // knows whether the user opened it.
        vcardsett.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVcardShown(ProfailActivity.this) == 0) {
                    getVcardLayout(ProfailActivity.this).setVisibility(View.VISIBLE);
                    setVcardShown(ProfailActivity.this, 1);
                } else {
                    getVcardLayout(ProfailActivity.this).setVisibility(View.GONE);
                    setVcardShown(ProfailActivity.this, 0);

                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the back menu, whose back item finishes the activity in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.back, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int i = item.getItemId();
        // Both the back item and the home item simply finish the activity; any other item returns
        // false so the default handling runs.
        if (i == R.id.back) {
            this.finish();
            return true;
        } else if (i == R.id.home) {
            this.finish();
            return true;
        }
        return false;
    }
}
