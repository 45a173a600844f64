/*
 * Login screen that collects an account name and password, stores them as the enabled account row
 * through MelodyProvider's content URIs, and asks MelodyService to connect or reconnect. Several
 * views and the current activity are kept in static fields so the static callbacks onLoginSuccess
 * and onLoginError can update the progress and OK buttons from outside the instance; these
 * callbacks need onCreate to have run first. onResume refills the fields from the enabled account
 * row, while the register and restore-password buttons start other activities. nawrs3 opens an
 * XMPP connection in the background and passes it to DataFormActivity under the key "tmp".
 */
package info.fennero.android.nawrs;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import info.progress.CircularProgressButton;
import info.fennero.R;
import info.fennero.android.AppSettings;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.jhfss.dsfdsf;

import java.util.Timer;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;

public class rxsem extends AccountAuthenticatorActivity {

    /**
     * Static so that onLoginError can read the typed account name when reporting a failure;
     * assigned in onCreate.
     */
    private static EditText jidField;
    private static Button accountOkButton;
    private static Button restorePasswordButton;
    private EditText passwordField;
    private Button regButton;
    public ImageView logoView;
    private RelativeLayout contentLayout;
    /**
     * First eight hex characters of the MD5 of the device's android_id, set in onCreate and
     * appended to the XMPP resource name.
     */
    public static  String deviceId;

    private static MelodyService melodyService;

    static {
        // The timer is created but never kept
        new Timer();
    }

    /**
     * Static handles used by the static login callbacks; both are assigned in onCreate, so the
     * callbacks must not run before it.
     */
    public static CircularProgressButton loginProgressButton;
    public static Activity currentActivity = null;

    public rxsem() {
        new info.daasuu.library.c_2();
    }

    public static RelativeLayout getContentLayout(final rxsem accountActivity) {
        return accountActivity.contentLayout;
    }


    /**
     * Hashes the platform-default bytes of s and appends Integer.toHexString of each byte's
     * unsigned value, so byte 0xAB adds "ab". Any Throwable during hashing yields an empty string.
     */
    public static String md5(String s) {
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest)
                hexString.append(Integer.toHexString(0xFF & aMessageDigest));
            return hexString.toString();
        } catch (Throwable e) {
            return "";
        }
    }


    /**
     * Resets the progress button, then after 400 ms swaps it for the OK button showing text, and
     * after 600 ms starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes currentActivity.
     * The Handler binds to the calling thread, which therefore needs a Looper.
     */
    public static void onLoginSuccess(Context context, String text) {
        loginProgressButton.setProgress(0);
        loginProgressButton.setText("");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loginProgressButton.setVisibility(View.GONE);
                rxsem.getOkButton().setVisibility(View.VISIBLE);
                rxsem.getOkButton().setText(text);
            }
        }, 400);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentActivity.startActivity(new Intent(currentActivity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                currentActivity.finish();
            }
        }, 600);
    }


    public static Button getRegButton(final rxsem accountActivity) {
        return accountActivity.regButton;
    }

    public static void onLoginEmpty(Context context, String text) {
    }

    public static Button getOkButton() {
        return accountOkButton;
    }

    /**
     * Any message containing "401" is replaced by the incorrect-password string before it is
     * shown.
     */
    public static void onLoginError(Context context, String text) {
        if (text.contains("401"))
            text = loginProgressButton.getContext().getString(R.string.Thepasswordisincorrect);

        loginProgressButton.setProgress(0);
        loginProgressButton.setText("");
        Handler handler = new Handler();
        final String finalText = text;
        // After 400 ms the OK button returns showing the error text; after 1400 ms its label
        // reverts to the login string, so the error stays visible for about one second.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loginProgressButton.setVisibility(View.GONE);
                rxsem.getOkButton().setVisibility(View.VISIBLE);
                rxsem.getOkButton().setText(finalText);
            }
        }, 400);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rxsem.getOkButton().setText(R.string.login_a);
            }
        }, 1400);
        // Reports the failure to MelodyService with the account name exactly as typed in the
        // field.
        MelodyService.getInstance().onLoginFailed(jidField.getText().toString());


    }


    /**
     * Checks the fields, completes the account name, rewrites the accounts table so the entered
     * credentials become the enabled row, then connects or reconnects MelodyService. startService
     * runs before the checks, so the service is started even when the input is rejected.
     */
    public void attemptLogin() {
        final MelodyService melody = MelodyService.getInstance();


        startService(new Intent(this, MelodyService.class));

        String accountJid = getEnabledJid();
        String jid = jidField.getText().toString();
        String password = passwordField.getText().toString();
        // Caps both fields at 100 characters of further input; the values read above were taken
        // before the filter was set.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(100);
        jidField.setFilters(filterArray);
        passwordField.setFilters(filterArray);
        jidField.setLineSpacing(2, 1);
        passwordField.setLineSpacing(2, 1);


        // A name shorter than two characters or an empty password sets an error on that field and
        // stops; nothing is written to the provider.
        if (jid.length() < 2) {
            jidField.setError(getString(R.string.Pleaseaddyouraccount));
            jidField.setHintTextColor(Color.parseColor("#110F10"));
        } else if (password.length() < 1) {
            passwordField.setError(getString(R.string.Enterthepassword));
            passwordField.setHintTextColor(Color.parseColor("#110F10"));
        } else {
            // A name without "@" gets "@" and the server domain appended, so it always passes the
            // next check; a name with another domain fails it and only shows a toast.
            if (!jid.contains("@")) jid += "@messenger.example";

            if (!jid.contains("messenger.example")) {
                Toast.makeText(this, getString(R.string.Youenteredthewrongaccount), Toast.LENGTH_LONG).show();
                return;
            } else {
                // Moves the progress button from idle (0) to 50 and hides the OK button only when
                // no attempt is already showing, so repeated taps leave it as is.
                if (loginProgressButton.getProgress() == 0) {
                    loginProgressButton.setVisibility(View.VISIBLE);
                    accountOkButton.setVisibility(View.GONE);
                    loginProgressButton.setProgress(50);
                }
            }


            // Row for the enabled account: fixed server, port 5222, TLS, SASL and compression
            // flags, empty nick, and a resource name ending in deviceId.
            ContentValues values = new ContentValues();
            values.put("jid", jid);

            values.put("password", password);
            values.put("resource", "Messenger_[2.2.2]_" + deviceId);
            values.put("server", "messenger.example");

            values.put("port", 5222);
            values.put("enabled", "1");
            values.put("tls", "1");
            values.put("sasl", "1");
            values.put("compression", "1");
            values.put("nick", "");
            // With no enabled account, a jid that has no row yet is inserted and registered with
            // MelodyService; a jid that already has a row instead clears all messages and replaces
            // the enabled rows.
            if (accountJid.length() < 2) {

                // sqlEscapeString quotes the jid so it can be embedded directly in the selection
                // string.
                String selection = "jid = " + DatabaseUtils.sqlEscapeString(jid);
                Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, selection, null, null);
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null) {
                        cursor.close();
                    }

                    getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, values);


                    MelodyService.getInstance().addAccount(jid);
                    MelodyService.loginState = 1;

                } else {
                    cursor.close();

                    getContentResolver().delete(MelodyProvider.MESSAGES_URI, null, null);
                    getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, "enabled = '1'", null);
                    getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, values);
                }


            } else {
                // Switching to a different account clears messages, chats and roster; re-entering
                // the same jid keeps them and only replaces the account row.
                if (!accountJid.equals(jid)) {
                    getContentResolver().delete(MelodyProvider.MESSAGES_URI, null, null);
                    getContentResolver().delete(MelodyProvider.CHATS_URI, null, null);
                    getContentResolver().delete(MelodyProvider.ROSTER_URI, null, null);
                }
                // Every enabled row is deleted before the insert, so the new row takes their place
                // rather than adding alongside them.
                getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, "enabled = '1'", null);
                getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, values);

            }
            // Hides the soft keyboard for both fields before the connection attempt.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0, null);
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(jidField.getWindowToken(), 0, null);
            MelodyService.loginState = 1;

            // A live connection is reconnected rather than opened again; otherwise a fresh connect
            // is started.
            if (melody.isConnected()) melody.reconnect();
            else melody.connect();
        }

    }

    /**
     * Concatenates column 1 of every enabled account row; with no rows it returns an empty string,
     * which callers treat as no account through their length checks (under 2 in attemptLogin, over
     * 5 in onResume).
     */
    public String getEnabledJid() {
        final Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
        StringBuffer jid = new StringBuffer();
        while (cursor.moveToNext()) {
            jid.append(cursor.getString(1));


        }
        cursor.close();
        return jid.toString();
    }

    /**
     * Button handler that starts a ConnectTask against the fixed server host; the View argument is
     * unused.
     */
    public void nawrs3(View v) {
        new ConnectTask("messenger.example").execute();
    }
    private class ConnectTask extends AsyncTask<String, Void, Void> {

        private String serverHost;

        public ConnectTask(String serverHost) {
            this.serverHost = serverHost;
        }

        @Override
        public Void doInBackground(String... params) {
            // Connects on the background thread; an XMPPException shows a fixed toast via
            // runOnUiThread and ends the task with nothing stored.
            XMPPConnection connection = new XMPPConnection(serverHost);
            try {
                connection.connect();
            } catch (XMPPException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(rxsem.this, "لا يمكن الاتصال بلخادم حاليا", Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }

            // The connection is stored in MelodyService under "tmp", and that same key is passed
            // to DataFormActivity with regnew set, opened for result with request code 10 from the
            // background thread.
            MelodyService.getInstance().putConnection("tmp", connection);

            Intent i = new Intent(rxsem.this, DataFormActivity.class);
            i.putExtra("account", "tmp");
            i.putExtra("regnew", true);
            i.putExtra("jid", serverHost);

            startActivityForResult(i, 10);
            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the slide-out transition after the default back handling; the accounts query
        // that follows only opens and closes a cursor.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

        Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
        if (cursor != null) {
            cursor.close();
        }
        finish();

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service instance is cached before the views are set up so the animation runnable
        // below can be posted through it.
        melodyService = MelodyService.getInstance();
        final String androidId = Settings.Secure.getString(getContentResolver(), "android_id");
        // deviceId is the first eight characters of the MD5 hex of android_id, later part of the
        // resource name in attemptLogin.
        deviceId = md5(androidId).substring(0, 8);
        boolean useDarkTheme = AppSettings.useDarkTheme;
        // Recorded so the static callbacks can start MainActivity from this screen and finish it.
        rxsem.currentActivity = this;
        setTheme(R.style.AppTheme);


        setContentView(R.layout.account);

        // The logo fades from 20% to full opacity over 5 s, repeating indefinitely and keeping its
        // final state.
        AlphaAnimation anim = new AlphaAnimation(0.2f, 1);
        anim.setDuration(5000); //You can manage the time of the blink with this parameter
        anim.setRepeatCount(Animation.INFINITE);
        anim.setFillAfter(true);
        final Animation outBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.out_bottom);
        final Animation inTopAnimation = AnimationUtils.loadAnimation(this, R.anim.in_top2);
        contentLayout = (RelativeLayout) findViewById(R.id.hh);
        this.logoView = (ImageView) super.findViewById(R.id.imgLogo);
        accountOkButton = (Button) super.findViewById(R.id.account_ok);
        restorePasswordButton = (Button) super.findViewById(R.id.restpass);
        // The restore-password button is hidden here, though its click listener is still attached
        // below.
        restorePasswordButton.setVisibility(View.GONE);
        this.regButton = (Button) super.findViewById(R.id.reg);
        this.jidField = (EditText) super.findViewById(R.id.account_jid);
        this.passwordField = (EditText) super.findViewById(R.id.account_password);

        loginProgressButton = (CircularProgressButton) super.findViewById(R.id.login);

        loginProgressButton.setIndeterminateProgressMode(true);
        accountOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                rxsem.this.attemptLogin();

            }
        });

        // Tapping the progress button cycles states: idle 0 moves to 50, 100 resets to idle with
        // OK labelled "ok", and any other value sets 100 and shows OK with the login label.
        loginProgressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View paramView) {
                if (rxsem.loginProgressButton.getProgress() == 0) {
                    rxsem.loginProgressButton.setVisibility(View.VISIBLE);
                    rxsem.getOkButton().setVisibility(View.GONE);
                    rxsem.loginProgressButton.setProgress(50);
                } else if (rxsem.loginProgressButton.getProgress() == 100) {
                    rxsem.loginProgressButton.setProgress(0);

                    rxsem.loginProgressButton.setVisibility(View.GONE);
                    rxsem.getOkButton().setVisibility(View.VISIBLE);
                    rxsem.getOkButton().setText("ok");

                } else {
                    rxsem.loginProgressButton.setProgress(100);
                    rxsem.loginProgressButton.setVisibility(View.GONE);
                    rxsem.getOkButton().setVisibility(View.VISIBLE);

                    rxsem.getOkButton().setText(R.string.login_a);
                }


            }
        });
        // Opens restpas, finishes this screen and applies the left-push transition.
        restorePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent i = new Intent(getApplicationContext(), restpas.class);
                rxsem.this.startActivity(i);
                rxsem.this.finish();
                rxsem.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });


        // One outBottomAnimation instance drives both the OK and register buttons, while the
        // content layout slides in and the logo starts pulsing.
        melodyService.post(new Runnable() {
            @Override
            public void run() {
                rxsem.getContentLayout(rxsem.this).startAnimation(inTopAnimation);
                rxsem.this.logoView.startAnimation(anim);

                rxsem.getOkButton().startAnimation(outBottomAnimation);
                rxsem.getRegButton(rxsem.this).startAnimation(outBottomAnimation);
            }
        });
        // Starts dsfdsf, finishes this screen and applies the left-push transition.
        this.regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View paramView) {
                Intent i = new Intent(getApplicationContext(), dsfdsf.class);
                rxsem.this.startActivity(i);
                rxsem.this.finish();
                rxsem.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.back, menu);
        return true;
    }

    /**
     * The back and home items each query enabled accounts, close the cursor and finish; any other
     * item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Cursor cursor;

        switch (item.getItemId()) {
            case R.id.back:
                cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
                if (cursor != null) {
                    cursor.getCount();
                    cursor.close();
                }
                finish();
                return true;

            case R.id.home:
                cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
                if (cursor != null) {
                    cursor.getCount();
                    cursor.close();
                }
                finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Only an enabled account longer than five characters refills the fields; jid and password
        // come from the first enabled row, looked up by column name.
        String account = getEnabledJid();
        if (account.length() > 5) {
            setTitle("diiitttt");
            String savedJid = "";
            String password = "";
            Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null,
                    "enabled = '1'", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                savedJid = cursor.getString(cursor.getColumnIndex("jid"));
                password = cursor.getString(cursor.getColumnIndex("password"));
            }

            cursor.close();
            jidField.setText(savedJid);
            passwordField.setText(password);
        }
        // melodyService is refreshed from MelodyService.getInstance() on every resume.
        melodyService = MelodyService.getInstance();
    }
}
