/*
 * Lets the user set their presence and edit their XMPP vCard profile, including the avatar.
 * onCreate builds the status spinner, restores the saved status from default shared preferences,
 * and posts a VCardLoadTask one second later; that task fetches the vCard over the account's
 * connection and fills the form fields. An image picked from the bottom sheet comes back through
 * onActivityResult, which decodes, shows, caches and stores it, then encodes a 170-pixel square
 * JPEG into scaledAvatar. Save sends the presence and stores the choice. When the vCard panel is
 * open, an avatar was picked or deletion was confirmed, it also fills the vCard on a worker
 * thread, starts an HTTP upload or delete task and saves the vCard. The fields vcardOpen,
 * avatarDeleted, scaledAvatar and imagePath carry state between these steps, and the static
 * accessors reach them from listeners and tasks.
 */
package info.fennero.android.MemberAdapter.profail;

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
import info.fennero.android.nawrs.MelodyService;
import info.fennero.android.nawrs.StatusItem;
import info.fennero.android.nawrs.SpinnerItemAdapter;
import info.fennero.android.BitmapSampler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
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
import other.melody.xmpp.packet.VCard;

public class ProfailActivitynew extends AppCompatActivity {
    /**
     * Set to 1 on the UI thread after save when the panel was open, a new avatar was encoded or
     * deletion was confirmed. The worker thread that saves the vCard sets it back to 0 when the
     * save ends, whether it succeeded or failed.
     */
    public static int avatarUpdated;
    /**
     * Static so confirmAvatarDelete can anchor its Snackbar here; assigned in onCreate from the
     * layout's coordinator.
     */
    private static CoordinatorLayout snackbarContainer;
    private EditText emailField;
    private ImageView avatarView;
    private EditText addressField;
    private EditText descField;
    private EditText birthdayField;
    private EditText nameField;
    private EditText phoneField;
    private EditText urlField;
    private ProgressBar progressBar;
    private LinearLayout vcardLayout;
    /**
     * Stays null until VCardLoadTask loads it. If loading fails, the save thread's calls on it
     * throw NullPointerException, which that thread's catch turns into an error broadcast.
     */
    private VCard vCard = null;
    /**
     * 0 or 1; becomes 1 only when the delete Snackbar action is tapped, and makes save send the
     * delete request and clear the vCard avatar.
     */
    private int avatarDeleted = 0;
    private EditText statusField;
    private MelodyService service = MelodyService.getInstance();
    /**
     * 0 or 1, toggled by the vCard button; 1 means the form is visible and save will push the form
     * into the vCard.
     */
    private int vcardOpen = 0;
    public SpinnerItemAdapter statusAdapter;
    /**
     * Raw bytes of the last picked image or of the avatar found in the loaded vCard, whichever
     * arrived last.
     */
    private byte[] pendingImage = null;
    /**
     * Filesystem path resolved for the picked image; a non-empty value makes save start
     * AvatarUploadTask with it.
     */
    private String imagePath;
    /**
     * JPEG bytes produced by encodeAvatar; non-null means save must store a new avatar in the
     * vCard.
     */
    private byte[] scaledAvatar = null;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_scrolling);
         progressBar = (ProgressBar) findViewById(R.id.progress);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarzz);
        setSupportActionBar(toolbar);
        final Spinner status = (Spinner) findViewById(R.id.statuss);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
            });
        // Toolbar, status bar and title colours are read from default shared preferences, each
        // with a fixed fallback value when the key is missing.
        toolbar.setBackgroundColor(sharedPref.getInt("tollb_arcolorqwd",-14541271));

        int statusBarColor = sharedPref.getInt("tollb_timeqwu",-15198437);
        // setStatusBarColor exists only from API 21, and it only takes effect when the window
        // draws the system bar backgrounds, hence the flag first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);


// finally change the color
            window.setStatusBarColor(statusBarColor);
        }
        toolbar.setTitleTextColor(sharedPref.getInt("tollb_textqw",Color.WHITE));

        avatarDeleted = 0;
        // The order of these five items matters: save turns the selected position into a presence
        // mode through statusValue, so position 0 must stay "available", 1 "away", 2 "xa", 3 "dnd"
        // and 4 "chat".
        final ArrayList<StatusItem> statusItems = new ArrayList<StatusItem>();
        statusItems.add(new StatusItem("متصل", android.R.drawable.presence_online));
        statusItems.add(new StatusItem("بعيد", android.R.drawable.presence_away));
        statusItems.add(new StatusItem("غير متوفر", R.drawable.ic_status_xa_18dp));
        statusItems.add(new StatusItem("عدم الازعاج", android.R.drawable.presence_busy));
        statusItems.add(new StatusItem("متوفر للدردشة", R.drawable.ic_status_chat_18dp));


        snackbarContainer = (CoordinatorLayout) findViewById(R.id.snackbarPosition);
        // Runs after the preference-based title colour, so the title ends up white whatever that
        // preference holds.
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        statusAdapter = new SpinnerItemAdapter(getApplicationContext(), statusItems);
        status.setDrawingCacheBackgroundColor(Color.WHITE);
        status.setAdapter(statusAdapter);


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImagePicker(ProfailActivitynew.this);

            }
        });
        // Restores the position stored by save under "currentSelection", defaulting to the first
        // item.
        status.setSelection(sharedPref.getInt("currentSelection", 0));
        status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String label = statusLabelOf(position);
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
        vcardLayout.setVisibility(View.GONE);
        statusField = (EditText) findViewById(R.id.statusmsg);
        // Restores the message save stored under "currentStatus"; an empty string when nothing was
        // saved yet.
        statusField.setText(sharedPref.getString("currentStatus", ""));
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(statusField.getWindowToken(), 0, null);


        Button saveButton = (Button) findViewById(R.id.okxl);
        Button vcard = (Button) findViewById(R.id.vcardsett);
        // Handler is created on the main thread, so the runnable and the task's execute call run
        // there one second after onCreate.
        Handler h = new Handler();
        Runnable r = new Runnable() {
            public void run() {

                try {
                    // The catch keeps a runtime failure while starting the task from crashing the
                    // activity; the stack trace is only printed.
                    new VCardLoadTask().execute();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        };
        h.postDelayed(r, 1000);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Save reads the message and spinner position at click time, so later edits before
                // the click are included.
                final String text = getStatusField(ProfailActivitynew.this).getText().toString();
                final int i = status.getSelectedItemPosition();
                // Maps the position to the presence mode, e.g. position 3 gives "dnd"; positions
                // outside 0–5 give null.
                String presenceMode = getStatusValue(i);
                // getJid queries the accounts provider on each call, here on the UI thread; it
                // returns null when no account is enabled.
                getService(ProfailActivitynew.this).setPresence(getJid(), text, presenceMode, 0);
                getService(ProfailActivitynew.this).savePreference("currentSelection",i);
                getService(ProfailActivitynew.this).savePreference("currentMode",presenceMode);
                getService(ProfailActivitynew.this).savePreference("currentStatus",text);
                // The key combines the prefix and the mode, e.g. "lastStatusaway", so a message is
                // remembered for each mode.
                getService(ProfailActivitynew.this).savePreference("lastStatus" + presenceMode, text);
                // Without a connection, presence and preferences are still saved but the vCard is
                // not touched and the activity stays open.
                if (getService(ProfailActivitynew.this).getConnection(getJid())!= null) {
                    try {

                        // Nothing to send to the server: just close the screen
                        if (getVcardOpen(ProfailActivitynew.this) != 1
                                && getScaledAvatar(ProfailActivitynew.this) == null
                                && getAvatarDeleted(ProfailActivitynew.this) != 1) {
                            // Nothing profile-related changed, so only the presence update above
                            // is sent.
                            finish();
                        } else {
                            // vCard save is a network round trip, so it runs on a plain thread
                            // rather than the UI thread.
                            new Thread() {
                                public void run() {
                                    try {
                                        // Each form value is copied only when longer than one
                                        // character, so an empty or single-character field leaves
                                        // the loaded vCard value unchanged; e.g. clearing the
                                        // birthday field keeps the old BDAY.
                                        if (getUrlField(ProfailActivitynew.this).getText().length() > 1) {
                                            getVCard(ProfailActivitynew.this).setField("URL", getUrlField(ProfailActivitynew.this).getText().toString());
                                        }

                                        if (getNameField(ProfailActivitynew.this).getText().length() > 1){
                                            getVCard(ProfailActivitynew.this).setNickName(getNameField(ProfailActivitynew.this).getText().toString());
                                        }
                                        if (getBirthdayField(ProfailActivitynew.this).getText().length()>1){
                                            getVCard(ProfailActivitynew.this).setField("BDAY", getBirthdayField(ProfailActivitynew.this).getText().toString());
                                        }
                                        if (getEmailField(ProfailActivitynew.this).getText().length()>1){
                                            getVCard(ProfailActivitynew.this).setEmailHome(getEmailField(ProfailActivitynew.this).getText().toString());
                                        }
                                        if (getDescField(ProfailActivitynew.this).getText().length()>1){
                                            getVCard(ProfailActivitynew.this).setField("DESC", getDescField(ProfailActivitynew.this).getText().toString());
                                        }
                                        if (getPhoneField(ProfailActivitynew.this).getText().length()>1){
                                            getVCard(ProfailActivitynew.this).setPhoneHome("VOICE", getPhoneField(ProfailActivitynew.this).getText().toString());
                                        }
                                        if (getAddressField(ProfailActivitynew.this).getText().length()>1){
                                            getVCard(ProfailActivitynew.this).setAddressFieldHome("CTRY", getAddressField(ProfailActivitynew.this).getText().toString());
                                        }

                                        // A newly picked image wins over a pending deletion: the
                                        // delete branch below runs only when neither a path nor
                                        // encoded bytes are present.
                                        if (getImagePath(ProfailActivitynew.this)!=null || getScaledAvatar(ProfailActivitynew.this)!=null) {
                                            if (getScaledAvatar(ProfailActivitynew.this)!=null) {
                                                getVCard(ProfailActivitynew.this).setAvatar(getScaledAvatar(ProfailActivitynew.this));
                                            }
                                            if (getImagePath(ProfailActivitynew.this)!=null && getImagePath(ProfailActivitynew.this).length()!=0) {
                                                // The upload sends the prepared image file over
                                                // HTTP, apart from the vCard save; the vCard itself
                                                // carries the scaled JPEG set just above.
                                                new AvatarUploadTask(getImagePath(ProfailActivitynew.this), getJid()).execute();
                                            }
                                        } else if (getAvatarDeleted(ProfailActivitynew.this) == 1) {

                                            // The server-side delete request is sent, and then the
                                            // avatar is removed from the vCard before it is saved.
                                            new AvatarDeleteTask(getJid()).execute();
                                            getVCard(ProfailActivitynew.this).setAvatar((byte[]) null);
                                        }
                                        try {
                                            // Marks the vCard packet as an IQ set. If vCard is
                                            // null this throws and is caught here, and the save
                                            // call below then throws again into the outer catch.
                                            getVCard(ProfailActivitynew.this).setType(IQ.Type.SET);
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                       // On success the same broadcast action used for errors
                                       // carries a fixed confirmation message as its "error"
                                       // extra, so receivers show both cases through one channel.
                                       getVCard(ProfailActivitynew.this).save(getService(ProfailActivitynew.this).getConnection(getJid()));
                                            avatarUpdated = 0;
                                            sendBroadcast(new Intent("info.fennero.android.ERROR").putExtra("error", "تم تحديث الفيزا كارت خاصتك"));


                                    } catch (XMPPException | NullPointerException e) {
                                        // Failure path: the exception's localized message is
                                        // broadcast instead, and the flag is reset like on
                                        // success.
                                        avatarUpdated = 0;
                                        sendBroadcast(new Intent("info.fennero.android.ERROR").putExtra("error", e.getLocalizedMessage()));
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }

                        // The activity closes straight after starting the worker thread; it does
                        // not wait for the vCard save.
                        finish();

                        // Marks that the profile was changed if any of the three conditions that
                        // trigger the worker thread held.
                        if (getVcardOpen(ProfailActivitynew.this) == 1) {
                            avatarUpdated = 1;
                        }else if (getScaledAvatar(ProfailActivitynew.this)!=null) {
                            avatarUpdated = 1;
                        }else if (getAvatarDeleted(ProfailActivitynew.this) == 1) {
                            avatarUpdated = 1;
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        // Toggles the form between visible and gone and keeps vcardOpen in step. Only the state at
        // save time counts, so opening and closing again means the form is not pushed.
        vcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getVcardOpen(ProfailActivitynew.this) == 0) {
                    getVcardLayout(ProfailActivitynew.this).setVisibility(View.VISIBLE);
                    setVcardOpen(ProfailActivitynew.this, 1);
                }else  {
                    getVcardLayout(ProfailActivitynew.this).setVisibility(View.GONE);
                    setVcardOpen(ProfailActivitynew.this, 0);

                }
            }

        });


    }


    /**
     * Turns a bitmap into a square 170-pixel JPEG at quality 90 and stores it in scaledAvatar. The
     * shorter side is scaled to 170 and the longer side is centre-cropped. A null bitmap or a
     * failed compress leaves scaledAvatar null.
     */
    public void encodeAvatar(Bitmap bm) {
        byte[] avatar = null;
        if (bm != null) {
            int width = bm.getWidth();
            int height = bm.getHeight();

            // Ratio of long to short side, e.g. 400x300 gives 1.333…
            double aspectRatio = ((double) Math.max(width, height) / Math.min(
                    width, height));
            int targetSize = 170;
            // For 400x300 this is ceil(170*1.333…) = 227, so the scaled bitmap is 227x170.
            int scaledSize = (int) Math.ceil(targetSize * aspectRatio);
            bm = Bitmap.createScaledBitmap(bm, width > height ? scaledSize : targetSize,
                    width > height ? targetSize : scaledSize, false);
            if (bm != null) {

                // A square source is already 170x170 after scaling, so the crop is skipped.
                if (aspectRatio != 1.0) {
                    int x = 0;
                    int y = 0;
                    width = (bm.getWidth());
                    height = (bm.getHeight());
                    // For the 227x170 case, x = (227-170)/2 = 28 and the width becomes 170,
                    // cutting 28 pixels from the left and 29 from the right.
                    if (targetSize < width) {
                        x = (width - targetSize) / 2;
                        width = targetSize;
                    }
                    if (targetSize < height) {
                        y = (height - targetSize) / 2;
                        height = targetSize;
                    }
                    // Crops the centred 170x170 region out of the scaled bitmap.
                    bm = Bitmap.createBitmap(bm, x, y, width,
                            height);
                }
            }

        }
        if (bm != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (bm.compress(Bitmap.CompressFormat.JPEG, 90, baos)) {
                avatar = baos.toByteArray();

                Log.e("jjjjj", String.valueOf(avatar.length));
            }
            try {
                baos.close();

            } catch (Throwable ignored) {
            }

        }
        // Assigned even when encoding failed, so a failed attempt clears any earlier encoded
        // avatar.
        scaledAvatar = avatar;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent in) {
        Hashtable<String, Bitmap> cache = service.getAvatarCache();
        if (requestCode == 1 && in != null) {
            Bundle b = in.getExtras();
        }

        // 678 is the request code showImagePicker uses for the gallery chooser.
        if (requestCode == 678 && in != null) {
            if (in != null) {

                // The resolved path feeds AvatarUploadTask on save; the bytes read below feed the
                // preview and the vCard avatar.
                Uri selectedImageUri = Uri.parse(in.getDataString());
                imagePath = ChatUtils.getPath(ProfailActivitynew.this,selectedImageUri);

                try {

                    InputStream input=null;
                    // Reads the content through the resolver rather than the path, so content URIs
                    // without a file path still produce bytes.
                    input = getContentResolver().openAssetFileDescriptor(selectedImageUri, "r").createInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    // Copies the stream in 8 KB chunks until read returns -1 at end of stream.
                    for (int n; (n = input.read(chunk)) != -1; ) {
                        bytes.write(chunk, 0, n);
                    }
                    pendingImage = bytes.toByteArray();
                    // An empty result is ignored, so no preview, cache entry or encoded avatar is
                    // made from it. IOException is swallowed, leaving the earlier state in place.
                    if(pendingImage.length > 0){

                        saveAvatar(pendingImage);


                    }
                    input.close();



                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Loads the account's vCard off the UI thread and fills the form. The progress bar is shown
     * before the load and hidden after, whether or not the load worked.
     */
    private class VCardLoadTask extends AsyncTask<String, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(String... arg0) {
            // Skips loading without a connection or when a vCard is already held, so a repeated
            // run reuses the first result.
            if (service.getConnection(getJid()) != null) {
                if (vCard == null) {
                    VCard loaded = new VCard();
                    try {

                        loaded.load(service.getConnection(getJid()), getJid());
                        // Assigned only after load returns, so a failed load leaves vCard null
                        // rather than half filled.
                        vCard = loaded;
                    } catch (IllegalArgumentException | XMPPException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread; the form stays empty when no vCard was loaded.
            if (vCard != null) {
                nameField.setText(vCard.getNickName());
                birthdayField.setText(vCard.getField("BDAY"));
                emailField.setText(vCard.getEmailHome());
                addressField.setText(vCard.getAddressHomex());
                descField.setText(vCard.getField("DESC"));
                phoneField.setText(vCard.getPhoneHomex());
                urlField.setText(vCard.getField("URL"));

                 // Overwrites any image picked earlier with the server avatar, or with null when
                 // the vCard has none.
                 pendingImage = vCard.getAvatar();
                if (pendingImage != null) {
                    showAvatar(pendingImage);

                    try {
                        // Stores the avatar bytes as a file named after the jid in the avatar
                        // directory; any failure is ignored.
                        new File(AppPaths.avatarDir).mkdirs();
                        FileOutputStream fos = null;
                        fos = new FileOutputStream(AppPaths.avatarDir + "/" + getJid());
                        fos.write(pendingImage);
                        fos.close();
                    } catch (Exception e) {
                    }
                }
            }
            progressBar.setVisibility(View.GONE);
        }
    }
    /**
     * Decodes image bytes for display without building a full-size bitmap, shows it, and writes
     * the raw bytes to the avatar file for the jid. A bounds-only pass first reads the size so
     * BitmapSampler can pick a sample size for the screen. Undecodable bytes show nothing and
     * write nothing.
     */
    private void showAvatar(byte[] bytes) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int sw = dm.widthPixels;
        int sh = dm.heightPixels;
        Bitmap bitmap;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        opts.inSampleSize = BitmapSampler.calculateInSampleSize(opts, sw, sh);
        opts.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        if (bitmap != null) {
            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            // Wider than the screen: scaled to screen width with the aspect kept, e.g. 1200x900 on
            // a 1080-pixel screen gives 1080x810. The max keeps very wide images from getting
            // height 0.
            if (bw > sw) {
                bitmap = Bitmap.createScaledBitmap(bitmap, sw, Math.max(1, bh * sw / bw), true);
            } else {
                // Otherwise the pixel size is multiplied by the display density, e.g. 170x170 at
                // density 2.0 becomes 340x340.
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        (int) (bw * getResources().getDisplayMetrics().density),
                        (int) (bh * getResources().getDisplayMetrics().density), true);
            }
            avatarView.setImageBitmap(bitmap);
            try {
                new File(AppPaths.avatarDir).mkdirs();
                FileOutputStream fos = null;
                fos = new FileOutputStream(AppPaths.avatarDir + "/" + getJid());
                fos.write(bytes);
                fos.close();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Does what showAvatar does for a freshly picked image, and also caches the displayed bitmap
     * under the jid in the service's avatar cache. It then builds the vCard JPEG from that bitmap.
     */
    private void saveAvatar(final byte[] avatar) {
        Hashtable<String, Bitmap> cache = service.getAvatarCache();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int sw = dm.widthPixels;
        int sh = dm.heightPixels;
        Bitmap bitmap;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // Bounds-only decode: fills opts with the image size without allocating pixels, so the
        // sample size can be chosen first.
        BitmapFactory.decodeByteArray(avatar, 0, avatar.length, opts);
        opts.inSampleSize = BitmapSampler.calculateInSampleSize(opts, sw, sh);
        opts.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length, opts);
        if (bitmap != null) {
            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            if (bw > sw) {
                bitmap = Bitmap.createScaledBitmap(bitmap, sw, Math.max(1, bh * sw / bw), true);
            } else {
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        (int) (bw * getResources().getDisplayMetrics().density),
                        (int) (bh * getResources().getDisplayMetrics().density), true);
            }
            avatarView.setImageBitmap(bitmap);
            // Keys the shared avatar cache by the current jid, so other screens using that cache
            // get the new bitmap.
            cache.put(getJid(), bitmap);
            try {
                new File(AppPaths.avatarDir).mkdirs();
                FileOutputStream fos = null;
                fos = new FileOutputStream(AppPaths.avatarDir + "/" + getJid());
                fos.write(avatar);
                fos.close();
            } catch (Exception e) {
            }
            // The encoded avatar comes from the screen-scaled bitmap, not the original bytes,
            // before the 170-pixel crop.
            encodeAvatar(bitmap);
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.back, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Both menu ids just close the screen; any other item returns false and is left to
            // default handling.
            case R.id.back:
                finish();
                return true;
            case R.id.home:
                finish();
                return true;

        }
        return false;
    }

    /**
     * Returns the display label for a status index 0–5 and null for anything else. The labels for
     * 0–4 match the spinner item labels built in onCreate.
     */
    private static String statusLabel(int idx) {
        switch (idx) {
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

    /**
     * Presence mode strings sent by setPresence and stored as "currentMode". Index 5 has no
     * spinner item, so the spinner can only produce 0–4.
     */
    private static String statusValue(int idx) {
        switch (idx) {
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
    private void confirmAvatarDelete() {
        // Captured before the Snackbar so the action listener can remove the jid's entry from the
        // same cache later.
        final Hashtable<String, Bitmap> cache = MelodyService.getInstance().getAvatarCache();


        // The Snackbar shows no text, only the confirm action; nothing is deleted unless that
        // action is tapped before it times out.
        Snackbar snackbar = Snackbar
                .make(snackbarContainer, "", Snackbar.LENGTH_LONG)
                .setAction("تأكيد الحذف",  new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirming resets the view to the default contact image and marks the
                        // deletion for save. It removes the cached bitmap and local file for the
                        // jid and broadcasts the UPDATE action so listeners can refresh. The
                        // server is contacted only on save.
                        getAvatarView(ProfailActivitynew.this).setImageResource(R.drawable.avatar_contact);
                        setAvatarDeleted(ProfailActivitynew.this, 1);
                        cache.remove(getJid());
                        final File avatarFile = new File(AppPaths.avatarDir + "/" + getJid().toString());
                        if (avatarFile.exists()) {
                            avatarFile.delete();
                        }
                        Intent broadcastIntent = new Intent("info.fennero.android.UPDATE");
                        sendBroadcast(broadcastIntent);

                    }

                });

        snackbar.setActionTextColor(Color.YELLOW);
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();

    }
    /**
     * Shows a grid bottom sheet built from the menu_dialog menu; the tapped item's id picks the
     * action.
     */
    private void showImagePicker() {
       BottomSheet.Builder p = new BottomSheet.Builder(this);

        p.title("الصورة الشخصية");
        p.sheet(R.menu.menu_dialog);
        p.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case R.id.GALLERY:
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        // Opens a chooser for any image type; its result returns to
                        // onActivityResult under request code 678.
                        startActivityForResult(Intent.createChooser(intent, null), 678);
                        break;
                    case R.id.camira:
                        break;
                    // Routes to the Snackbar confirmation rather than deleting at once.
                    case R.id.delimag:
                        deleteAvatar(ProfailActivitynew.this);

                        break;
                }
            }
        });

        p.grid();
        p.build().show();
    }

    // Static accessors used by the listeners and tasks
    public static int setVcardOpen(ProfailActivitynew inst, int v) { inst.vcardOpen = v; return v; }
    /**
     * Setters return the value they store; listeners and tasks reach private state only through
     * these static methods.
     */
    public static int setAvatarDeleted(ProfailActivitynew inst, int v) { inst.avatarDeleted = v; return v; }
    public static LinearLayout getVcardLayout(ProfailActivitynew inst) { return inst.vcardLayout; }
    public static EditText getNameField(ProfailActivitynew inst) { return inst.nameField; }
    public static EditText getAddressField(ProfailActivitynew inst) { return inst.addressField; }
    public static EditText getUrlField(ProfailActivitynew inst) { return inst.urlField; }
    public static EditText getDescField(ProfailActivitynew inst) { return inst.descField; }
    public static EditText getPhoneField(ProfailActivitynew inst) { return inst.phoneField; }
    public static String getStatusValue(int i) { return statusValue(i); }
    public static EditText getStatusField(ProfailActivitynew inst) { return inst.statusField; }
    public static EditText getBirthdayField(ProfailActivitynew inst) { return inst.birthdayField; }
    public static byte[] getScaledAvatar(ProfailActivitynew inst) { return inst.scaledAvatar; }
    public static String getImagePath(ProfailActivitynew inst) { return inst.imagePath; }
    public static int getVcardOpen(ProfailActivitynew inst) { return inst.vcardOpen; }
    public static EditText getEmailField(ProfailActivitynew inst) { return inst.emailField; }
    public static void openImagePicker(ProfailActivitynew inst) { inst.showImagePicker(); }
    public static MelodyService getService(ProfailActivitynew inst) { return inst.service; }
    public static int getAvatarDeleted(ProfailActivitynew inst) { return inst.avatarDeleted; }
    public static VCard getVCard(ProfailActivitynew inst) { return inst.vCard; }
    public static ProgressBar getProgressBar(ProfailActivitynew inst) { return inst.progressBar; }
    public static byte[] getPendingImage(ProfailActivitynew inst) { return inst.pendingImage; }
    public static String statusLabelOf(int i) { return statusLabel(i); }
    public static void deleteAvatar(ProfailActivitynew inst) { inst.confirmAvatarDelete(); }
    public static void showAvatar(ProfailActivitynew inst, byte[] b) { inst.showAvatar(b); }
    public static ImageView getAvatarView(ProfailActivitynew inst) { return inst.avatarView; }

    // Jid of the enabled account, or null if there is none
    public static String getJid() {
        // Asks the accounts provider for rows with enabled = '1'. With several such rows, the
        // first row returned wins.
        Cursor cursor = MelodyService.getInstance().getContentResolver()
                .query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The stored jid is trimmed, so surrounding whitespace in the database never reaches
            // file names, cache keys or server calls.
            String jid = cursor.getString(cursor.getColumnIndex("jid")).trim();
            cursor.close();
            return jid;
        }
        // A cursor with no rows is still closed before null is returned.
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }
    /**
     * Reads a whole file into one array; throws IOException when the file cannot be opened or
     * read.
     */
    public static byte[] readFileBytes(String filePath) throws IOException {
        byte[] buffer = null;

        RandomAccessFile f = new RandomAccessFile(filePath, "r");
        try {
            long longlength = f.length();
            // A length of 2^31 or more does not survive the cast to int unchanged, so the
            // comparison catches it, e.g. 3,000,000,000 casts to a negative int.
            int length = (int) longlength;
            // Arrays are indexed by int, so such files are rejected before allocation.
            if (length != longlength) throw new IOException("File size >= 2 GB");
            buffer = new byte[length];
            f.readFully(buffer);
        } finally {
            f.close();}
        return buffer;
    }
    public static byte[] setPendingImage(ProfailActivitynew inst, byte[] v) { inst.pendingImage = v; return v; }
    public static VCard setVCard(ProfailActivitynew inst, VCard vc) { inst.vCard = vc; return vc; }
    /**
     * Sends a multipart POST carrying one "file" part named after the jid with an empty body to
     * the delete endpoint. It returns the response body on HTTP 200, "xx" for any other status, or
     * the exception message on failure.
     */
    public static class AvatarDeleteTask extends AsyncTask<String, Integer, String> {
        private String jid;

        public AvatarDeleteTask(String jid) {
            this.jid = jid;
            MelodyService service = MelodyService.getInstance();
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public String doInBackground(String... params) {

    // Returned for any status other than 200.
    String error="xx";

    String serverUrl = "https://chat-service.example/upload/dilet.php";
    // The boundary is unique per request because it embeds the current time in milliseconds.
    String boundary =  "===" + System.currentTimeMillis() + "===";

    String lineEnd = "\r\n";
    String twoHyphens = "--";
    HttpURLConnection connexion = null;
    DataOutputStream output = null;

    // The server is told which avatar through the part's filename, the jid plus ".jpg".
    String headerContentDisposition = "Content-Disposition: form-data; name=\"file\"; filename=\"" + jid + ".jpg" +"\"";
    try {

        connexion = (HttpURLConnection) new URL(serverUrl).openConnection();
        connexion.setDoOutput(true);
        connexion.setDoInput(true);
        connexion.setUseCaches(false);
        connexion.setRequestMethod("POST");
        connexion.setRequestProperty("Connection","Keep-Alive");
        connexion.setRequestProperty("Content-Type", "application/octet-stream");
        // setRequestProperty replaces an earlier value for the same key, so the request goes out
        // as multipart/form-data with this boundary.
        connexion.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        output = new DataOutputStream(connexion.getOutputStream());
        output.writeBytes(twoHyphens + boundary + lineEnd);
        output.writeBytes(headerContentDisposition + lineEnd);
        output.writeBytes("Content-Type: application/octet-stream" + lineEnd);
        // The first CRLF ends the part headers; the second ends the empty part body before the
        // closing boundary.
        output.writeBytes(lineEnd);
        output.writeBytes(lineEnd);
        // The closing delimiter is the boundary with "--" before and after it.
        output.writeBytes(twoHyphens + boundary + twoHyphens);
        output.flush();
        output.close();
        output = null;

        // Response Code and  Message
        int responseCode = connexion.getResponseCode();

        // The body is read only on 200; other codes skip reading and return the fixed marker.
        if(responseCode == HttpURLConnection.HTTP_OK)
        {
            String response;
            // Reads the response
            InputStream input = connexion.getInputStream();
            ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
            int bytesRead;
            byte[] responseChunk = new byte[1024];
            while ((bytesRead = input.read(responseChunk)) != -1)
            {
                outputstream.write(responseChunk, 0, bytesRead);
            }

            byte[] responseOutput = outputstream.toByteArray();
            outputstream.close();
            input.close();
            response = new String(responseOutput);

            return (response) ;
        }
        else {


            return (error);
        }
    } catch (Exception ex) {

        // Any exception, including connection or write failures, becomes the result string instead
        // of propagating.
        return (ex.getMessage()) ;
    } finally {
        // Runs on every path, so the connection is released whether the request worked or not.
        if (connexion != null) {
            connexion.disconnect();
        }
    }
        }

        @Override
        public void onPostExecute(String result) {
            if (result != null && result.isEmpty()){
            }
        }
    }
    /**
     * Uploads the prepared avatar file as a multipart "file" part named after the jid. The result
     * is the server's response body on HTTP 200 and null in every other case.
     */
    public static class AvatarUploadTask extends AsyncTask<String, Integer, String> {
        private String filePath;
        private String jid;

        public AvatarUploadTask(String filePath, String jid) {

            // The path is passed through ChatUtils.prepareImage when the task is built, so that
            // work runs on whichever thread creates the task.
            this.filePath = ChatUtils.prepareImage(filePath, null);
            this.jid = jid;
            MelodyService service = MelodyService.getInstance();
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public String doInBackground(String... params) {
            // A missing prepared path or a file that does not exist ends the task with null before
            // any connection is opened.
            if (filePath == null) return null;
            File imageFile = new File(filePath);
            if (!imageFile.exists()) return null;
            String serverUrl = "https://chat-service.example/upload/avaterUploadz.php";
            String boundary = "===" + System.currentTimeMillis() + "===";
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            HttpURLConnection connexion = null;
            DataOutputStream output = null;
            // Same part layout as the delete request; here the part body holds the file bytes.
            String headerContentDisposition = "Content-Disposition: form-data; name=\"file\"; filename=\"" + jid + ".jpg" +"\"";
            try {
                connexion = (HttpURLConnection) new URL(serverUrl).openConnection();
                connexion.setDoOutput(true);
                connexion.setDoInput(true);
                connexion.setUseCaches(false);
                connexion.setRequestMethod("POST");
                connexion.setRequestProperty("Connection", "Keep-Alive");
                connexion.setRequestProperty("Content-Type", "application/octet-stream");
                connexion.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                output = new DataOutputStream(connexion.getOutputStream());
                output.writeBytes(twoHyphens + boundary + lineEnd);
                output.writeBytes(headerContentDisposition + lineEnd);
                output.writeBytes("Content-Type: application/octet-stream" + lineEnd);
                output.writeBytes(lineEnd);
                // The whole file is loaded into memory; a file of 2 GB or more makes readFileBytes
                // throw, which the catch below turns into null.
                byte[] imageBytes = readFileBytes(filePath);
                output.write(imageBytes, 0, imageBytes.length);
                output.writeBytes(lineEnd);
                // CRLF after the bytes, then the closing delimiter, end the multipart body.
                output.writeBytes(twoHyphens + boundary + twoHyphens);
                output.flush();
                output.close();
                output = null;
                int responseCode = connexion.getResponseCode();
                // Any non-200 status gives null, just as a thrown exception does.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response;
                    InputStream input = connexion.getInputStream();
                    ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
                    int bytesRead;
                    byte[] responseChunk = new byte[1024];
                    while ((bytesRead = input.read(responseChunk)) != -1) {
                        outputstream.write(responseChunk, 0, bytesRead);
                    }
                    byte[] responseOutput = outputstream.toByteArray();
                    outputstream.close();
                    input.close();
                    // The response bytes are decoded with the platform's default charset.
                    response = new String(responseOutput);
                    return (response);
                } else {
                    return null;
                }
            } catch (Exception ex) {
                return null;
            } finally {
                if (connexion != null) {
                    connexion.disconnect();
                }
            }
        }

        @Override
        public void onPostExecute(String result) {
            String logTag = "bbgbg";
            // Logs the server's reply, or "none" when the upload returned nothing or an empty
            // body.
            if (result != null && !result.isEmpty()) {
                Log.e(logTag, result);
            } else {
                Log.e(logTag, "none");
            }


        }
    }
}
