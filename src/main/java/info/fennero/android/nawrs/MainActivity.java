/*
 * Runs the app's main screen: three tabbed lists for friends, chats and rooms, a toolbar with a
 * presence icon, a search box and a menu of account, status and support actions. onCreate starts
 * the background service and builds the pager. onCreateOptionsMenu then fills the static
 * statusItem, which the static helpers need before they can change the icon. onResume registers
 * four broadcast receivers and onPause unregisters the same four, so they only fire while the
 * screen is in front. Presence choices are saved in the default preferences under currentMode,
 * currentStatus and currentSelection, and are read back by updateStatusIcon and JoinRoomTask.
 * JoinRoomTask joins a group chat off the main thread and reports the result through the object
 * held in joinToast.
 */
package info.fennero.android.nawrs;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import info.appeaser.sublimenavigationviewlibrary.h;
import info.fennero.R;
import info.fennero.android.AppCleaner;
import info.fennero.android.AppPaths;
import info.fennero.android.ContactPresence;
import info.fennero.android.CrashHandler;
import info.fennero.android.Chats.ActivityChatDetails;
import info.fennero.android.MemberAdapter.profail.ProfailActivitynew;
import info.fennero.android.model.ChatInfo;
import info.fennero.android.contacts.FriendsFragment;
import info.fennero.android.chatlist.ChatListFragment;
import info.fennero.android.chatlist.ContactItem;
import info.fennero.android.chatlist.ContactListAdapter;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.muc.RoomParticipantStatusListener;
import info.fennero.android.room.RoomListFragment;
import info.fennero.android.talk.MeloDyTalkApp;
import info.fennero.android.talk.TalkHub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import other.melody.ejabberd.RosterEntry;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.DiscussionHistory;
import other.melody.xmpp.muc.MultiUserChat;

/**
 * The static fields below belong to the class, not to one instance, so they always point at the
 * views of the instance that created its layout and menu most recently.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * onBackPressed reads this flag: while it is true, Back hides ContactListAdapter.rowLayout and
     * clears the flag instead of leaving the screen.
     */
    public static boolean rowLayoutShown = false;
    /**
     * Holds the mode name most recently read from the default preferences, "available" when none
     * is saved. It is compared against mode names to choose the toolbar icon.
     */
    private static String currentMode;
    /**
     * Assigned in onCreate and read by showDisconnected and the receivers as the parent for every
     * snackbar.
     */
    private static CoordinatorLayout snackbarLayout;
    private static Toolbar toolbar;
    /**
     * Stays null until onCreateOptionsMenu has run, which is why updateStatusIcon and
     * showDisconnected check it before use.
     */
    private static MenuItem statusItem;
    /**
     * Assigned and hidden in onCreate. It stays null before then, so showProgress and the status
     * helpers do nothing until the layout exists.
     */
    private static ProgressBar progressBar;
    /**
     * The integer passed to a chooses the action. 1 rejoins the pending room with the saved
     * nickname and password. 2 opens a dialog that asks for a new nickname and rejoins the last
     * room. 3 asks the service to connect again. Any other value does nothing.
     * JoinRoomTask.onPostExecute hands this listener out together with 2 or 3.
     */
    private final d.b.a.a.a.b_2.c_2 toastButtonListener = new d.b.a.a.a.b_2.c_2() {
        @Override
        public void a(View view, int item) {

            if (item == 1) {
                // This private preferences file stores keys of the forms "nick_" + room,
                // "password_" + room and "room_" + room, all read as strings.
                SharedPreferences  chatPrefs = getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
                // The default nickname is the local part of the current account. For example,
                // "user@host" gives "user".
                String nickname = jidToName(MelodyService.currentAccount);
                String password = "";
                // Keys are matched by substring, so any key that contains the prefix plus the room
                // counts. The value itself is always read from the exact key, with "" when that
                // key is absent. A password left at "" joins without one.
                Iterator<String> keyIterator = chatPrefs.getAll().keySet().iterator();
                while (keyIterator.hasNext()) {
                    String prefKey = keyIterator.next();
                    if (prefKey.contains("nick_" + getPendingRoom(MainActivity.this))) {
                        nickname = chatPrefs.getString("nick_" + getPendingRoom(MainActivity.this), "");
                    }
                    if (prefKey.contains("password_" + getPendingRoom(MainActivity.this))) {
                        password = chatPrefs.getString("password_" + getPendingRoom(MainActivity.this), "");
                    }
                }
                // Runs the join on AsyncTask's executor. The result reaches onPostExecute on the
                // main thread, so this listener returns at once.
                new JoinRoomTask(getPendingRoom(MainActivity.this), nickname, password).execute();
            } else if (item == 2) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                LayoutInflater inflater = MainActivity.this.getLayoutInflater();
                // Reuses the add-room layout. The password, auto-join and room-name fields are
                // hidden further down, so only the nickname box is shown.
                final View dialogView = inflater.inflate(R.layout.add_room_dialog, (ViewGroup) MainActivity.this.findViewById(R.id.bookmarks_dialog_linear));
                final EditText password = (EditText) dialogView.findViewById(R.id.pass);
                final EditText roomName = (EditText) dialogView.findViewById(R.id.room_name);
                final EditText nickName = (EditText) dialogView.findViewById(R.id.nick_name);
                final TextView textView = (TextView) dialogView.findViewById(R.id.title);

                final CheckBox autoJoin = (CheckBox) dialogView.findViewById(R.id.auto_join);
                textView.setText(MainActivity.this.getString(R.string.Reentertheroom));
                // Limits the new nickname to 100 characters as it is typed.
                nickName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});


                final Button ok = (Button) dialogView.findViewById(R.id.positive_button);
                Button cancel = (Button) dialogView.findViewById(R.id.close_button);
                builder.setView(dialogView);
                final AlertDialog dialog = builder.create();
                // The window animation must be set on the created dialog before show, or the first
                // appearance is not animated.
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

                password.setVisibility(View.GONE);
                autoJoin.setVisibility(View.GONE);
                roomName.setVisibility(View.GONE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty nickname marks the field with an error and returns, leaving the
                        // dialog open so the user can type again.
                        if (nickName.getText().toString().length() < 1) {
                            nickName.setError("ادخلت اسم خاطئ");
                            nickName.setHintTextColor(Color.parseColor("#110F10"));
                            return;
                        }
                        dialog.cancel();
                        // The rejoin targets lastRoom, which the latest JoinRoomTask set in its
                        // onPostExecute whether or not it succeeded, and it always uses an empty
                        // password.
                        new JoinRoomTask(getLastRoom(MainActivity.this), nickName.getText().toString(), "").execute();
                        SharedPreferences chatPrefs = getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
                        // The nickname is saved only when some key contains "room_" + the last
                        // room, that is, when this file already knows the room. Each matching key
                        // writes the same value again. The task started above already has the
                        // nickname, so saving after it makes no difference to this join.
                        Iterator<String> iterator = chatPrefs.getAll().keySet().iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            if (key.contains("room_" + getLastRoom(MainActivity.this))) {
                                SharedPreferences.Editor editor = chatPrefs.edit();
                                editor.putString("nick_" + getLastRoom(MainActivity.this), nickName.getText().toString());
                                editor.apply();
                            }
                        }

                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });

                dialog.show();
            } else if (item == 3) {
                // Branch 3 is the choice offered after a join fails because no connection exists.
                getService(MainActivity.this).connect();
            }

        }
    };
    /**
     * The default shared preferences, assigned in onCreate. The theme colours, the saved status
     * and the toolbar title key are read from here.
     */
    private SharedPreferences prefs;
    /**
     * Refreshed from MelodyService.getInstance() in onCreate, in onResume and on every update
     * broadcast. It can be null until the service has been created.
     */
    private MelodyService melodyService;
    /**
     * A new set is created in each onResume and unregistered in the following onPause. Each one
     * must exist and be registered before onPause runs.
     */
    private BroadcastReceiver errorReceiver, connectionClosedReceiver, incomingCallReceiver, updateReceiver;
    private TabLayout tabLayout;
    /**
     * Replaced by each JoinRoomTask in onPreExecute, and a is called on it in onPostExecute when
     * it is not null.
     */
    private d.b.a.a.a.b_2 joinToast;
    private ViewPager viewPager;
    /**
     * lastRoom holds the room JID of the join that finished most recently, whether it succeeded or
     * failed. pendingRoom is read by branch 1 of toastButtonListener.
     */
    private String lastRoom = "", pendingRoom = "";
    /**
     * Written by the support dialog's background lookup, then checked right away to decide whether
     * the support contact must be added.
     */
    private RosterEntry supportEntry = null;

    // Plain JIDs give their local part; room occupant JIDs become room_nick
    public static String jidToName(String jid) {
        // A JID outside the conference service gives its local part. For example, "user@host"
        // gives "user".
        if (!jid.contains("conference")) {
            return jid.split("\\@")[0];
        } else if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
            return jid.split("\\@")[0];
        } else {
            // A room occupant JID on the fixed conference host becomes room_nick. For example,
            // "lobby@conference.<host>/bob" gives "lobby_bob". replaceAll takes a regular
            // expression, so each dot in the pattern matches any character. A JID on another
            // conference host comes back unchanged.
            return jid.replaceAll("@conference.server.example/", "_");
        }
    }

    /**
     * Maps a status-dialog position to a presence mode name: 0 available, 1 away, 2 xa, 3 dnd, 4
     * chat, 5 the literal "unavailable". Any other position gives null. These are the same numbers
     * stored as currentSelection.
     */
    private static String modeName(int position) {
        String mode = null;
        switch (position) {
            case 0:
                mode = Presence.Mode.available.name();
                break;
            case 1:
                mode = Presence.Mode.away.name();
                break;
            case 2:
                mode = Presence.Mode.xa.name();
                break;
            case 3:
                mode = Presence.Mode.dnd.name();
                break;
            case 4:
                mode = Presence.Mode.chat.name();
                break;
            case 5:
                mode = "unavailable";
                break;
            default:
                break;
        }
        return mode;
    }

    /**
     * Static so that other components can call it. It acts only after both the menu and the layout
     * exist. When connected, it resends the saved status text, broadcasts UPDATE, which
     * updateReceiver turns into a title and badge refresh, and sets the icon that matches the
     * saved mode. A mode outside the five names checked keeps the icon it already had. When not
     * connected, or with no service, it shows the offline icon.
     */
    public static void updateStatusIcon() {
        final MelodyService service = MelodyService.getInstance();
        if (statusItem != null && progressBar != null) {
            if (service != null && service.isConnected()) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);
                currentMode = settings.getString("currentMode", "available");
                // The saved status is null when none has been stored, and it is passed on to
                // updateStatus as it is.
                String savedStatus = settings.getString("currentStatus", null);
                service.updateStatus(savedStatus);
                Intent intent = new Intent("info.fennero.android.UPDATE");
                service.sendBroadcast(intent);
                if (currentMode.equals("available")) {
                    statusItem.setIcon(R.drawable.status_online);
                } else if (currentMode.equals("chat")) {
                    statusItem.setIcon(R.drawable.status_chat);
                } else if (currentMode.equals("away")) {
                    statusItem.setIcon(R.drawable.status_away);
                } else if (currentMode.equals("xa")) {
                    statusItem.setIcon(R.drawable.status_xa);
                } else if (currentMode.equals("dnd")) {
                    statusItem.setIcon(R.drawable.status_dnd);
                }
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                statusItem.setIcon(R.drawable.status_ofline);
            }
        }
    }

    /**
     * Static accessors that give the anonymous listeners and tasks access to instance fields. Each
     * setter returns the value it has just stored.
     */
    public static SharedPreferences getPrefs(MainActivity mainActivity) {
        return mainActivity.prefs;
    }
    public static MelodyService getService(MainActivity mainActivity) {
        return mainActivity.melodyService;
    }
    public static String getPendingRoom(MainActivity mainActivity) {
        return mainActivity.pendingRoom;
    }
    public static String setLastRoom(MainActivity mainActivity, String room) {
        mainActivity.lastRoom = room;
        return room;
    }
    public static RosterEntry setSupportEntry(MainActivity mainActivity, RosterEntry rosterEntry) {
        mainActivity.supportEntry = rosterEntry;
        return mainActivity.supportEntry;
    }
    public static RosterEntry getSupportEntry(MainActivity mainActivity) {
        return mainActivity.supportEntry;
    }

    public static MenuItem getStatusItem() {
        return statusItem;
    }

    public static CoordinatorLayout getSnackbarLayout() {
        return snackbarLayout;
    }

    public static String getLastRoom(MainActivity mainActivity) {
        return mainActivity.lastRoom;
    }

    public static d.b.a.a.a.b_2 setJoinToast(MainActivity mainActivity, d.b.a.a.a.b_2 toast) {
        mainActivity.joinToast = toast;
        return mainActivity.joinToast;
    }

    public static d.b.a.a.a.b_2 getJoinToast(MainActivity mainActivity) {
        return mainActivity.joinToast;
    }

    public static d.b.a.a.a.b_2.c_2 getToastButtonListener(MainActivity mainActivity) {
        return mainActivity.toastButtonListener;
    }

    public static MelodyService setService(MainActivity mainActivity, MelodyService service) {
        mainActivity.melodyService = service;
        return mainActivity.melodyService;
    }

    /**
     * Adds up the positive unreadCount of every item in the shared chat list, so counts of 3, 0
     * and 2 give 5, and zero or negative counts add nothing. A NullPointerException, for a missing
     * list or a null item, is printed and gives 0.
     */
    public static int getUnreadCount() {
        int unreadMsgs = 0;
        try {
            for (ContactItem contact : TalkHub.chatItems.list) {
                if (contact.unreadCount > 0) {
                    unreadMsgs = unreadMsgs + contact.unreadCount;
                }
            }
            return unreadMsgs;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }


    /**
     * Does nothing until onCreate has assigned the progress bar. A NullPointerException from the
     * call is printed and otherwise ignored.
     */
    public static void showProgress() {
        if (progressBar != null) {
            try {
                progressBar.setVisibility(View.VISIBLE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    // Toasts need the main thread; the support task runs in the background.
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A public entry point to the private position-to-mode table, used by the status dialog's
     * buttons.
     */
    public static String getModeName(int position) {
        return modeName(position);
    }


    /**
     * Shows a disconnected state. A null message becomes an empty one. Nothing happens before
     * onCreate has set the progress bar, and the offline icon is set only once the menu exists.
     * The snackbar stays until it is dismissed, and its action button shows a second, short
     * snackbar.
     */
    public static void showDisconnected(String s) {
        if (s == null) {
            s = "";
        }
        if (progressBar != null) {
            if (statusItem != null) {
                statusItem.setIcon(R.drawable.status_ofline);
            }
            progressBar.setVisibility(View.GONE);
            Snackbar snackbar = Snackbar.make(snackbarLayout, s, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.ok_a, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Snackbar.make(MainActivity.getSnackbarLayout(), "Messenger", Snackbar.LENGTH_SHORT).show();
                }
            });
            snackbar.setActionTextColor(Color.RED);
            // snackbar_text is the support library's id for the snackbar's message view, and it is
            // used here to change the message colour.
            TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.YELLOW);
            snackbar.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the expanded contact row, if one is open, and only leaves the screen
        // when none is.
        if (rowLayoutShown==true){
            rowLayoutShown=false;
            ContactListAdapter.rowLayout.setVisibility(View.GONE);
        }else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MeloDyTalkApp globalVariable = (MeloDyTalkApp) getApplication();

        // Replaces the default uncaught-exception handler for every thread in the process, so a
        // crash on a background task also reaches CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        SharedPreferences  chatPrefs = getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ss.key.menu.1")) {
                h drawer =  savedInstanceState.getParcelable("ss.key.menu.1");
            }
            if (savedInstanceState.containsKey("ss.key.menu.2")) {
                h menu = savedInstanceState.getParcelable("ss.key.menu.2");
            }
        }
        // startService only queues the start, and the service's own callbacks run later on the
        // main thread. getInstance may therefore still return null on a first launch, which
        // onResume and the receivers allow for by reading it again.
        startService(new Intent(this, MelodyService.class));
        melodyService = MelodyService.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        setContentView(R.layout.activity_main);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1x1);
        // Tints the indeterminate spinner with a fixed ARGB colour. It stays hidden until
        // showProgress or a status change makes it visible.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFF96332, PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.GONE);
        snackbarLayout = (CoordinatorLayout) findViewById(R.id.snackbarPosition);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Both flags are cleared, so no home or up arrow appears on this top-level screen.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        viewPager = (ViewPager) findViewById(R.id.viewpagerx);
        // The adapter must be set before setupWithViewPager, because the tabs are built from its
        // page titles.
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabsx);
        // Position 1 is the chats list, the second fragment added in setupViewPager, so the screen
        // opens on chats.
        viewPager.setCurrentItem(1);
        tabLayout.setSelectedTabIndicatorHeight(3);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(0xfffffcfa);
        // The emoticon files are copied only when neither definition file exists. If either one is
        // present, the copy is skipped completely.
        File tableFile = new File(AppPaths.appDir + "/default/table.xml");
        File iconDefFile = new File(AppPaths.appDir + "/default/icondef.xml");
        if (!tableFile.exists() && !iconDefFile.exists()) {
            new CopyAssetsTask().execute();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Runs after onCreate, so progressBar is already set by now. statusItem is assigned here,
        // and from then on the static icon helpers can act.
        getMenuInflater().inflate(R.menu.menu_toolbar2, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_searchv).getActionView();
        statusItem = menu.findItem(R.id.statuszx);
        MenuItem admin = menu.findItem(R.id.admin);
        // Splitting on '@' gives the local part at index 0. This throws if currentAccount is null.
        String[] provider = MelodyService.currentAccount.split("\\@");
        admin.setVisible(true);
        if (melodyService != null && melodyService.isConnected()) {
            // The local part is stored under some_key only once, while the key is empty.
            // updateReceiver later shows it as the toolbar title.
            if (prefs.getString("some_key", "").equals("")) {
                prefs.edit().putString("some_key", provider[0]).apply();
            }
            // Repeats the connected branch of updateStatusIcon, because that method may have run
            // before statusItem existed and done nothing.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(melodyService);
            currentMode = settings.getString("currentMode", "available");
            String savedStatus = settings.getString("currentStatus", null);
            melodyService.updateStatus(savedStatus);
            Intent intent = new Intent("info.fennero.android.UPDATE");
            melodyService.sendBroadcast(intent);
            if (currentMode.equals("available")) {
                statusItem.setIcon(R.drawable.status_online);
            } else if (currentMode.equals("chat")) {
                statusItem.setIcon(R.drawable.status_chat);
            } else if (currentMode.equals("away")) {
                statusItem.setIcon(R.drawable.status_away);
            } else if (currentMode.equals("xa")) {
                statusItem.setIcon(R.drawable.status_xa);
            } else if (currentMode.equals("dnd")) {
                statusItem.setIcon(R.drawable.status_dnd);
            }
            progressBar.setVisibility(View.GONE);
        } else {
            // Without a connected service the icon starts offline. updateStatusIcon changes it
            // once a later update finds the service connected.
            statusItem.setIcon(R.drawable.status_ofline);
        }
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(final String query) {
                    // The adapters redraw their lists: that is done on the main thread.
                    getService(MainActivity.this).post(new Runnable() {
                        @Override
                        public void run() {
                            FriendsFragment.contactsAdapter.getFilter().filter(query);
                            // When the room adapter does not exist yet, or the query is null,
                            // event 7 is sent through TalkHub.events instead of filtering rooms
                            // directly. The friends and chat adapters are always filtered.
                            if (RoomListFragment.roomAdapter != null && query != null) {
                                RoomListFragment.roomAdapter.setFilter(query);
                            } else {
                                Bundle b = new Bundle();
                                TalkHub.events.dispatch(7, "", b, null);
                            }
                            ChatListFragment.chatAdapter.setFilter(query);
                        }
                    });
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false leaves typing to the default behaviour, so the lists are
                    // filtered only when the query is submitted.
                    return false;
                }
            });
        }


        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Unregisters the same four receivers that onResume registered. A single call removes
        // every filter registered for a receiver, which covers the three filters on
        // updateReceiver.
        super.onPause();
        unregisterReceiver(connectionClosedReceiver);
        unregisterReceiver(incomingCallReceiver);
        unregisterReceiver(errorReceiver);
        unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The local part of the account, captured by updateReceiver as the fallback title when
        // some_key is empty.
        final String[] provider = MelodyService.currentAccount.split("\\@");
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        // Looks for accounts whose enabled column is '1'. Without one, app data is cleared, the
        // service is stopped and the process exits, so the cursor.close after this block runs only
        // when an account exists.
        Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
            }
            AppCleaner.clear(this);
            stopService(new Intent(this, MelodyService.class));
            finish();
            System.exit(0);

        }
        cursor.close();
        // A presence change made while this screen was away is sent once. The flag is cleared
        // before sending, so it is not sent again. The service may not be made yet on a cold start.
        melodyService = MelodyService.getInstance();
        if (melodyService != null && melodyService.presenceChanged) {
            melodyService.presenceChanged = false;
            melodyService.sendPresence(melodyService.lastPresence.getStatus(), melodyService.lastPresence.getMode().name(), 0);
        }
        // Theme colours stored as ARGB integers, with built-in defaults for when nothing is saved.
        // One colour is used for the toolbar, one for the tabs and one for the status bar.
        int tollb_arcolorxcgg = prefs.getInt("tollb_arcolorxcgg", 0xFF00796B);
        int taplyot_arcolorcvtr = prefs.getInt("taplyot_arcolorcvtr", 0xFF00796B);
        int tollb_timexd = prefs.getInt("tollb_timexd", 0xFF00695C);
        toolbar.setBackgroundColor(tollb_arcolorxcgg);

        tabLayout.setBackgroundColor(taplyot_arcolorcvtr);
        int tollb_textty = prefs.getInt("tollb_textty", 0xFFFFFFFF);
        toolbar.setTitleTextColor(tollb_textty);
        // The tabs use a single colour for every state, so selected and unselected tab text look
        // the same.
        tabLayout.setTabTextColors(ColorStateList.valueOf(tollb_textty));
        // setStatusBarColor exists only from API 21, and the window must draw system bar
        // backgrounds for the colour to show.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(tollb_timexd);
        }
        // Shows the "error" extra of an ERROR broadcast in a long snackbar. getExtras returns null
        // when the broadcast carries no extras.
        errorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String error = intent.getExtras().getString("error");
                Snackbar errorSnackbar = Snackbar.make(MainActivity.getSnackbarLayout(), error, Snackbar.LENGTH_LONG);
                errorSnackbar.setAction("Action", null);
                errorSnackbar.show();
            }
        };
        // A CONNECTION_CLOSED broadcast switches the screen to the offline state, using the
        // broadcast's "msg" text.
        connectionClosedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showDisconnected(intent.getStringExtra("msg"));

            }
        };
        // Handles UPDATE, NEW_MESSAGE and PRESENCE_CHANGED broadcasts. It refreshes the service
        // reference, sets the title from some_key or the account's local part, and updates the
        // launcher badge with the unread total, or removes the badge at zero. A
        // ConcurrentModificationException while the chat list is being summed is printed, and the
        // badge is left as it was.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                melodyService = MelodyService.getInstance();
                getSupportActionBar().setTitle(prefs.getString("some_key", provider[0]));
                try {
                    if (getUnreadCount() > 0) {
                        me.leolin.shortcutbadger.ShortcutBadger.applyCount(MainActivity.this, getUnreadCount());
                    } else {
                        me.leolin.shortcutbadger.ShortcutBadger.removeCount(MainActivity.this);
                    }
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
            }

        };

        // Empty, but it still has to be registered, because onPause unregisters it and
        // unregisterReceiver throws for a receiver that is not registered.
        incomingCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        // The same receiver is registered under three separate filters, so any of the three
        // actions triggers it.
        registerReceiver(updateReceiver, new IntentFilter("info.fennero.android.UPDATE"));
        registerReceiver(updateReceiver, new IntentFilter("info.fennero.android.NEW_MESSAGE"));
        registerReceiver(updateReceiver, new IntentFilter("info.fennero.android.PRESENCE_CHANGED"));
        registerReceiver(errorReceiver, new IntentFilter("info.fennero.android.ERROR"));

        registerReceiver(connectionClosedReceiver, new IntentFilter(
                "info.fennero.android.CONNECTION_CLOSED"));
        registerReceiver(incomingCallReceiver, new IntentFilter(
                "info.fennero.android.INCOMING_CALL"));
        // The service is looked up again so the calls below reach the current instance, even if
        // onCreate found none.
        melodyService = MelodyService.getInstance();
        if (melodyService != null) {
            melodyService.setActiveChat("me");
            melodyService.refresh();

        }
        // Runs after the receivers are registered, so the UPDATE broadcast it sends while
        // connected also reaches updateReceiver.
        updateStatusIcon();
        final Bundle contactUpdate = new Bundle();
        contactUpdate.putString("jid", "");
        // Event 266 with an empty jid is sent on every resume under CONTACT_UPDATED.
        TalkHub.events
                .dispatch(266, "CONTACT_UPDATED", contactUpdate, null);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences  defaultPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);


        int id = item.getItemId();

        // Exit optionally deletes every stored message, when DeleteHistory is on, then clears app
        // data, stops the service and ends the process. The return after System.exit is never
        // reached.
        if (id == R.id.exit) {
            if (defaultPrefs.getBoolean("DeleteHistory", false)) {
                getContentResolver().delete(MelodyProvider.MESSAGES_URI, null, null);
            }
            AppCleaner.clear(this);
            stopService(new Intent(this, MelodyService.class));
            finish();
            System.exit(0);
            return true;
        }
        if (id == R.id.frinds_search) {
            Toast.makeText(this, "قريباً", Toast.LENGTH_LONG).show();
            return true;
        }
        // Starts the service screen for result with request code 10. The preferences screen below
        // uses 3.
        if (id == R.id.mtgr) {
            Intent i = new Intent(this, service.class);
            startActivityForResult(i, 10);
            return true;
        }
        // The admin item is always shown, because onCreateOptionsMenu makes it visible.
        if (id == R.id.admin) {
            Intent i = new Intent(this, SDiscovery.class);
            startActivity(i);
            return true;
        }
        if (id == R.id.prefs) {
            Intent i = new Intent(this, Preferences.class);
            startActivityForResult(i, 3);
            return true;
        }
        if (id == R.id.accounts) {
            // Each dialog button is set twice. The later call with a listener replaces the earlier
            // one that has none. Confirming disconnects, deletes every stored account and opens
            // the rxsem activity.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("تسجيل الخروج")
                    .setMessage(" هل انت متاكد من تسجيل الخروج")
                    .setPositiveButton("خروج", null)
                    .setNegativeButton(getString(R.string.cancel_a), null)
                    .setPositiveButton("خروج", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            melodyService.disconnect();
                            getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, null, null);
                            Intent i = new Intent(MainActivity.this, rxsem.class);
                            startActivity(i);
                            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            return true;
        }
        if (id == R.id.mProfile) {
            Intent i = new Intent(this, ProfailActivitynew.class);
            startActivity(i);
            return true;
        }
        if (id == R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.add) {
            FriendsFragment.addContact(MainActivity.this, null);
            return true;
        }
        // Opens the data form screen for an admin command. The extras carry the account, a true
        // comndx flag, the target jid, a display name and the command node.
        if (id == R.id.msgsendz) {
            Intent i = new Intent(this, DataFormActivity.class);
            i.putExtra("account", MelodyService.currentAccount);
            i.putExtra("comndx", true);
            i.putExtra("jid", "messenger.example");
            i.putExtra("name", "اعلان خاص");
            i.putExtra("node", "http://jabber.org/protocol/admin#msg-users");
            startActivity(i);
            return true;
        }

        // The status dialog. Its radio buttons are preselected from currentSelection (default 0):
        // 0 online, 1 away, 2 nutav (xa), 3 dnd, 4 chat, and any other value, such as 5, offline.
        // These numbers are the same as the positions in modeName.
        if (id == R.id.statuszx) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.changecolor, (ViewGroup) findViewById(R.id.bookmarks_dialog_linear));
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();
            final RadioButton onlene = (RadioButton) dialogView.findViewById(R.id.onlene);
            final RadioButton dnd = (RadioButton) dialogView.findViewById(R.id.dnd);
            final RadioButton chat = (RadioButton) dialogView.findViewById(R.id.chat);
            final RadioButton nutav = (RadioButton) dialogView.findViewById(R.id.nutav);
            final RadioButton away = (RadioButton) dialogView.findViewById(R.id.away);
            final RadioButton ofline = (RadioButton) dialogView.findViewById(R.id.ofline);
            int selection = defaultPrefs.getInt("currentSelection", 0);
            Log.e("cc", String.valueOf(selection));
            if (selection == 0) {
                onlene.setChecked(true);
                dnd.setChecked(false);
                chat.setChecked(false);
                nutav.setChecked(false);
                away.setChecked(false);
                ofline.setChecked(false);
            } else if (selection == 1) {
                onlene.setChecked(false);
                dnd.setChecked(false);
                chat.setChecked(false);
                nutav.setChecked(false);
                away.setChecked(true);
                ofline.setChecked(false);
            } else if (selection == 2) {
                onlene.setChecked(false);
                dnd.setChecked(false);
                chat.setChecked(false);
                nutav.setChecked(true);
                away.setChecked(false);
                ofline.setChecked(false);
            } else if (selection == 3) {
                onlene.setChecked(false);
                dnd.setChecked(true);
                chat.setChecked(false);
                nutav.setChecked(false);
                away.setChecked(false);
                ofline.setChecked(false);

            } else if (selection == 4) {
                onlene.setChecked(false);
                dnd.setChecked(false);
                chat.setChecked(true);
                nutav.setChecked(false);
                away.setChecked(false);
                ofline.setChecked(false);

            } else {
                onlene.setChecked(false);
                dnd.setChecked(false);
                chat.setChecked(false);
                nutav.setChecked(false);
                away.setChecked(false);
                ofline.setChecked(true);

            }
            // Each mode button keeps the saved status text, sends the new presence, and saves
            // currentSelection, currentMode, currentStatus and a per-mode copy of the text. It
            // then closes the dialog. The choice is saved even while disconnected, so the dialog
            // and updateStatusIcon reflect it later.
            onlene.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String mode = getModeName(0);
                    String savedStatus = getPrefs(MainActivity.this).getString("currentStatus", "");
                    getService(MainActivity.this).setPresence(ProfailActivity.getAccount(), savedStatus, mode, 0);
                    getService(MainActivity.this).savePreference("currentSelection", (Integer) 0);
                    getService(MainActivity.this).savePreference("currentMode", (Object) mode);
                    getService(MainActivity.this).savePreference("currentStatus", (Object) savedStatus);
                    // The per-mode key joins the prefix and the mode name. For example, with mode
                    // "away" the key is "lastStatusaway".
                    getService(MainActivity.this).savePreference("lastStatus" + mode, (Object) savedStatus);
                    dialog.cancel();
                    // Without a connection, the user is offered a connect dialog. Its positive
                    // button asks the service to connect, and either button closes both dialogs.
                    if (!getService(MainActivity.this).isConnected()) {
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                        LayoutInflater inflater = MainActivity.this.getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.alertdialog_custom_view, null);
                        dialogBuilder.setView(dialogView);
                        Button positive_button = (Button) dialogView.findViewById(R.id.positive_button);
                        Button close_button = (Button) dialogView.findViewById(R.id.close_button);
                        android.support.v7.app.AlertDialog show = dialogBuilder.create();
                        positive_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(MainActivity.this, "جاري الاتصال بالخادم", Toast.LENGTH_LONG).show();
                                show.cancel();
                                getService(MainActivity.this).connect();
                                dialog.cancel();
                            }
                        });
                        close_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show.cancel();
                                dialog.cancel();
                            }
                        });
                        show.show();

                    }
                }
            });


            // The same steps as the online button, using position 1, that is away, and saving
            // selection 1.
            away.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String mode = getModeName(1);
                    String savedStatus = getPrefs(MainActivity.this).getString("currentStatus", "");
                    getService(MainActivity.this).setPresence(ProfailActivity.getAccount(), savedStatus, mode, 0);
                    getService(MainActivity.this).savePreference("currentSelection", (Integer) 1);
                    getService(MainActivity.this).savePreference("currentMode", (Object) mode);
                    getService(MainActivity.this).savePreference("currentStatus", (Object) savedStatus);
                    getService(MainActivity.this).savePreference("lastStatus" + mode, (Object) savedStatus);
                    dialog.cancel();
                    if (!getService(MainActivity.this).isConnected()) {
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                        LayoutInflater inflater = MainActivity.this.getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.alertdialog_custom_view, null);
                        dialogBuilder.setView(dialogView);
                        Button positive_button = (Button) dialogView.findViewById(R.id.positive_button);
                        Button close_button = (Button) dialogView.findViewById(R.id.close_button);
                        android.support.v7.app.AlertDialog show = dialogBuilder.create();
                        positive_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(MainActivity.this, "جاري الاتصال بالخادم", Toast.LENGTH_LONG).show();
                                show.cancel();
                                dialog.cancel();
                                getService(MainActivity.this).connect();

                            }
                        });
                        close_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show.cancel();
                                dialog.cancel();
                            }
                        });
                        show.show();

                    }
                }
            });
            // The same steps using position 2, that is xa, which the nutav button stands for.
            nutav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String mode = getModeName(2);
                    String savedStatus = getPrefs(MainActivity.this).getString("currentStatus", "");
                    getService(MainActivity.this).setPresence(ProfailActivity.getAccount(), savedStatus, mode, 0);
                    getService(MainActivity.this).savePreference("currentSelection", (Integer) 2);
                    getService(MainActivity.this).savePreference("currentMode", (Object) mode);
                    getService(MainActivity.this).savePreference("currentStatus", (Object) savedStatus);
                    getService(MainActivity.this).savePreference("lastStatus" + mode, (Object) savedStatus);
                    dialog.cancel();
                    if (!getService(MainActivity.this).isConnected()) {
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                        LayoutInflater inflater = MainActivity.this.getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.alertdialog_custom_view, null);
                        dialogBuilder.setView(dialogView);
                        Button positive_button = (Button) dialogView.findViewById(R.id.positive_button);
                        Button close_button = (Button) dialogView.findViewById(R.id.close_button);
                        android.support.v7.app.AlertDialog show = dialogBuilder.create();
                        positive_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(MainActivity.this, "جاري الاتصال بالخادم", Toast.LENGTH_LONG).show();
                                show.cancel();
                                getService(MainActivity.this).connect();
                                dialog.cancel();

                            }
                        });
                        close_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show.cancel();
                                dialog.cancel();
                            }
                        });
                        show.show();

                    }
                }
            });
            // The same steps using position 3, that is dnd.
            dnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String mode = getModeName(3);
                    String savedStatus = getPrefs(MainActivity.this).getString("currentStatus", "");
                    getService(MainActivity.this).setPresence(ProfailActivity.getAccount(), savedStatus, mode, 0);
                    getService(MainActivity.this).savePreference("currentSelection", (Integer) 3);
                    getService(MainActivity.this).savePreference("currentMode", (Object) mode);
                    getService(MainActivity.this).savePreference("currentStatus", (Object) savedStatus);
                    getService(MainActivity.this).savePreference("lastStatus" + mode, (Object) savedStatus);
                    dialog.cancel();
                    if (!getService(MainActivity.this).isConnected()) {
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                        LayoutInflater inflater = MainActivity.this.getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.alertdialog_custom_view, null);
                        dialogBuilder.setView(dialogView);
                        Button positive_button = (Button) dialogView.findViewById(R.id.positive_button);
                        Button close_button = (Button) dialogView.findViewById(R.id.close_button);
                        android.support.v7.app.AlertDialog show = dialogBuilder.create();
                        positive_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(MainActivity.this, "جاري الاتصال بالخادم", Toast.LENGTH_LONG).show();
                                show.cancel();
                                getService(MainActivity.this).connect();
                                dialog.cancel();
                            }
                        });
                        close_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show.cancel();
                                dialog.cancel();
                            }
                        });
                        show.show();

                    }
                }
            });
            // The same steps using position 4, that is chat.
            chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String mode = getModeName(4);
                    String savedStatus = getPrefs(MainActivity.this).getString("currentStatus", "");
                    getService(MainActivity.this).setPresence(ProfailActivity.getAccount(), savedStatus, mode, 0);
                    getService(MainActivity.this).savePreference("currentSelection", (Integer) 4);
                    getService(MainActivity.this).savePreference("currentMode", (Object) mode);
                    getService(MainActivity.this).savePreference("currentStatus", (Object) savedStatus);
                    getService(MainActivity.this).savePreference("lastStatus" + mode, (Object) savedStatus);
                    dialog.cancel();
                    if (!getService(MainActivity.this).isConnected()) {
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                        LayoutInflater inflater = MainActivity.this.getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.alertdialog_custom_view, null);
                        dialogBuilder.setView(dialogView);
                        Button positive_button = (Button) dialogView.findViewById(R.id.positive_button);
                        Button close_button = (Button) dialogView.findViewById(R.id.close_button);
                        android.support.v7.app.AlertDialog show = dialogBuilder.create();
                        positive_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(MainActivity.this, "جاري الاتصال بالخادم", Toast.LENGTH_LONG).show();
                                show.cancel();
                                getService(MainActivity.this).connect();
                                dialog.cancel();
                            }
                        });
                        close_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show.cancel();
                                dialog.cancel();
                            }
                        });
                        show.show();

                    }
                }
            });
            // Offline saves no preferences. When connected, it asks for confirmation, then
            // disconnects and sets the offline icon directly. When not connected, it offers to
            // connect instead.
            ofline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (getService(MainActivity.this).isConnected()) {
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                        LayoutInflater inflater = MainActivity.this.getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.alertdialog_custom_cancel, null);


                        dialogBuilder.setView(dialogView);

                        Button positive_button = (Button) dialogView.findViewById(R.id.positive_button);
                        Button close_button = (Button) dialogView.findViewById(R.id.close_button);
                        final android.support.v7.app.AlertDialog confirmDialog = dialogBuilder.create();
                        positive_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                confirmDialog.cancel();
                                dialog.cancel();
                                getService(MainActivity.this).disconnect();
                                getStatusItem().setIcon(R.drawable.status_ofline);
                            }
                        });
                        close_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.cancel();
                                dialog.cancel();
                            }
                        });

                        confirmDialog.show();
                    } else {
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                        LayoutInflater inflater = MainActivity.this.getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.alertdialog_custom_view, null);

                        dialogBuilder.setView(dialogView);

                        Button positive_button = (Button) dialogView.findViewById(R.id.positive_button);
                        Button close_button = (Button) dialogView.findViewById(R.id.close_button);
                        android.support.v7.app.AlertDialog show = dialogBuilder.create();
                        positive_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show.cancel();
                                dialog.cancel();
                                getService(MainActivity.this).connect();
                            }
                        });
                        close_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show.cancel();
                                dialog.cancel();
                            }
                        });

                        show.show();
                    }
                }
            });
            dialog.show();
            return true;
        }
        // The support dialog. A click on the contact entry looks up the support account in the
        // roster while connected. Without a connection the click does nothing.
        if (id == R.id.support) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            LayoutInflater inflater = MainActivity.this.getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.tmyz_deal, (ViewGroup) findViewById(R.id.set_affiliate_dialog));
            builder.setView(dialogView);
            TextView jankel = (TextView) dialogView.findViewById(R.id.jankel);
            TextView jankel1 = (TextView) dialogView.findViewById(R.id.jankel);
            TextView titlexz = (TextView) dialogView.findViewById(R.id.titlexz);
            TextView title = (TextView) dialogView.findViewById(R.id.title);
            titlexz.setText("لمراسلة الدعم الفني قم بتواصل مع احد هذه الحسابات");
            title.setText("تنبيه  ");
            final Button positive_button = (Button) dialogView.findViewById(R.id.positive_button);
            Button close_button = (Button) dialogView.findViewById(R.id.close_button);
            AlertDialog dialog = builder.create();
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            final AlertDialog finalDialog = dialog;
            jankel1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getService(MainActivity.this).isConnected()){
                        // The roster lookup and the contact add run on the service's background
                        // runner. Results are reported through showToast, which moves back to the
                        // main thread.
                        getService(MainActivity.this).runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                RosterEntry entry = getService(MainActivity.this).getRoster(MelodyService.currentAccount).getEntry("support@messenger.example");
                                setSupportEntry(MainActivity.this, entry);
                                if (getSupportEntry(MainActivity.this) == null && TalkHub.chatStore.getChat("support@messenger.example") == null) {
                                    getService(MainActivity.this).addContact(MelodyService.currentAccount, "support@messenger.example", "word", "");
                                    ChatInfo chat = new ChatInfo();
                                    chat.jid = "support@messenger.example";
                                    chat.subscription = "none";
                                    chat.name = "support@messenger.example";
                                    chat.status = 6;
                                    chat.statusText = "اضافة جديدة";
                                    TalkHub.chatStore.addChat(chat);
                                    Bundle opts = new Bundle();
                                    opts.putString("jid", "support@messenger.example");
                                    TalkHub.events.dispatch(2, "CONTACT_UPDATED", opts, null);
                                    showToast("تم ارسال طلب الاضافة بنجاح");
                                } else {
                                    showToast("الشخص مضاف لديك سابقا");
                                }
                            }
                        });
                    }


                }
            });
            // The contact is added only when neither the roster nor the local chat store already
            // has it. A placeholder ChatInfo with subscription "none" and status 6 is stored, and
            // event 2 (CONTACT_UPDATED) with the jid tells the lists to redraw it.
            jankel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getService(MainActivity.this).isConnected()){
                        getService(MainActivity.this).runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                RosterEntry entry = getService(MainActivity.this).getRoster(MelodyService.currentAccount).getEntry("support@messenger.example");
                                setSupportEntry(MainActivity.this, entry);
                                if (getSupportEntry(MainActivity.this) == null && TalkHub.chatStore.getChat("support@messenger.example") == null) {
                                    getService(MainActivity.this).addContact(MelodyService.currentAccount, "support@messenger.example", "¦ Support ¦", "");
                                    ChatInfo chat = new ChatInfo();
                                    chat.jid = "support@messenger.example";
                                    chat.subscription = "none";
                                    chat.name = "support@messenger.example";
                                    chat.status = 6;
                                    chat.statusText = "اضافة جديدة";
                                    TalkHub.chatStore.addChat(chat);
                                    Bundle opts = new Bundle();
                                    opts.putString("jid", "support@messenger.example");
                                    TalkHub.events.dispatch(2, "CONTACT_UPDATED", opts, null);
                                    showToast("تم ارسال طلب الاضافة بنجاح");
                                } else {
                                    showToast("الشخص مضاف لديك سابقا");
                                }
                            }
                        });
                    }


                }
            });

            // Both buttons only close the dialog. Adding the contact happens only through the
            // entry's click.
            positive_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    finalDialog.cancel();
                }
            });
            close_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalDialog.cancel();
                }
            });
            dialog.show();

            return true;

        }
        return false;
    }

    /**
     * The order of the calls sets the tab positions: 0 friends, 1 chats, 2 rooms. onCreate depends
     * on this when it selects position 1.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new FriendsFragment(), getString(R.string.friends_a));
        adapter.addFragment(new ChatListFragment(), getString(R.string.Chats_a));
        adapter.addFragment(new RoomListFragment(), getString(R.string.rooms_a));
        viewPager.setAdapter(adapter);
    }

    /**
     * Copies every file in the assets folder "emotion" into the app directory's default folder,
     * one whole file at a time. Any exception stops the loop: files copied before it stay, and the
     * rest are skipped.
     */
    private class CopyAssetsTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        public void onPreExecute() {

        }

        @Override
        public Integer doInBackground(Integer... params) {
            // mkdirs also creates missing parent folders and does nothing when the folder already
            // exists.
            new File(AppPaths.appDir + "/default").mkdirs();
            try {

                AssetManager assetManager = getAssets();
                String files[] = assetManager.list("emotion");
                for (String filename : files) {
                    InputStream in;
                    OutputStream out;
                    in = assetManager.open("emotion/" + filename);
                    int size = in.available();
                    byte[] buffer = new byte[size];
                    in.read(buffer);
                    in.close();
                    out = new FileOutputStream(AppPaths.appDir + "/default/" + filename);
                    out.write(buffer);
                    out.close();
                }

            } catch (Exception e) {
                // copy failures are ignored
            }
            return 0;

        }

        @Override
        public void onPostExecute(Integer n) {

        }

    }

    /**
     * Keeps two parallel lists, so the same position gives a page's fragment and its title.
     * addFragment must be called for every page before the adapter is set on the pager.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        public SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Records the fragment that the FragmentManager actually returned, which can be an
            // earlier instance restored after recreation rather than the one in the list.
            registeredFragments.append(position, fragment);
            return fragment;
        }

    }

    /**
     * Joins a group chat with the given nickname and password. On the main thread it first stores
     * a new notice in joinToast. It joins in the background, then opens the room, or reports the
     * failure on the main thread.
     */
    public class JoinRoomTask extends AsyncTask<Void, Void, String> {

        private String roomJid;
        private String nickname = "";
        private String password;

        public JoinRoomTask(String roomJid, String nickname, String password) {
            super();
            this.roomJid = roomJid;
            this.nickname = nickname;
            this.password = password;
        }

        @Override
        public String doInBackground(Void... arg0) {
            // Uses the current account's connection. With no connection, it returns the
            // not-connected text, which onPostExecute recognises.
            String jid = MelodyService.currentAccount;
            XMPPConnection connection = getService(MainActivity.this).getConnection(jid);
            if (connection != null) {

                // Removes any earlier entry for this room, repeating the removal while the key is
                // still present.
                while (getService(MainActivity.this).getJoinedRooms(jid).containsKey(roomJid)) {
                    getService(MainActivity.this).getJoinedRooms(jid).remove(roomJid);
                }
                DiscussionHistory history = new DiscussionHistory();

                // A maximum of zero stanzas asks the room to send no earlier messages on joining.
                history.setMaxStanzas(0);

                final MultiUserChat muc = new MultiUserChat(connection, roomJid);
                RoomParticipantStatusListener participantListener = new RoomParticipantStatusListener(jid, roomJid);
                muc.addParticipantStatusListener(participantListener);
                // The room object is stored in the joined-rooms map before the join. This task
                // does not remove it if the join then fails.
                getService(MainActivity.this).getJoinedRooms(jid).put(roomJid, muc);
                Presence presence = new Presence(Presence.Type.available);
                presence.setStatus(getPrefs(MainActivity.this).getString("currentStatus", ""));
                // Joins with the saved status text and mode. The mode string must be the name of a
                // Presence.Mode constant, or valueOf throws.
                presence.setMode(Presence.Mode.valueOf(getPrefs(MainActivity.this).getString("currentMode", "available")));
                try {
                    // Waits up to 10000 ms for the server to answer the join.
                    muc.join(nickname, password, history, 10000L, presence);
                    // A bookmark is added only the first time, so a rejoin under a new nickname
                    // keeps the existing entry.
                    if (!getService(MainActivity.this).getRoomBookmarks(jid).containsKey(roomJid)) {
                        ContactPresence contactPresence = new ContactPresence(roomJid, nickname, password);
                        getService(MainActivity.this).getRoomBookmarks(jid).put(roomJid, contactPresence);
                    }
                    return null;
                } catch (Exception e) {

                    // Matches by substring on the exception text: any message containing "400" or
                    // "999" is mapped to the localized text. An exception with no message gives its
                    // class name, since onPostExecute treats null as a successful join.
                    if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("400")) {
                        return MainActivity.this.getString(R.string.Yournameisnotvalidforlogin);
                    } else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("999")) {
                        return MainActivity.this.getString(R.string.Thisnameisintheroom);
                    } else {
                        return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
                    }

                }
            } else {
                // Returned when no connection exists. onPostExecute checks for this text to offer
                // a reconnect instead of a new nickname.
                return MainActivity.this.getString(R.string.notconnectedtotheprogram);
            }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            getJoinToast(MainActivity.this);
            // Creates a new object through b_2.a, stores it in joinToast and configures it with
            // the Joiningtheroom text, a drawable, colours and numbers, all before the background
            // work starts.
            setJoinToast(MainActivity.this, d.b.a.a.a.b_2.a(MainActivity.this, new d.b.a.a.a.a_2(), 3));
            joinToast.e(R.drawable.icon_msg);
            joinToast.f(Color.WHITE);
            joinToast.a(MainActivity.this.getString(R.string.Joiningtheroom));
            joinToast.c(8500);
            joinToast.d(2);
            joinToast.b(d.b.a.a.a.e.d_2.a("9E9E9E"));
            joinToast.a(4);
            joinToast.k();
        }


        @Override
        public void onPostExecute(final String s) {
            // lastRoom is set whatever the outcome, so branch 2 of toastButtonListener rejoins the
            // room tried most recently.
            setLastRoom(MainActivity.this, roomJid);
            if (joinToast != null) {
                joinToast.a();
            }
            // A null result means the join succeeded. Any other value is a message shown to the
            // user.
            if (s != null) {
                // A not-connected result passes toastButtonListener with 3, the reconnect branch.
                // Every other failure passes 2, the branch that asks for a new nickname. The two
                // cases also differ in the label string and the number passed to c.
                if (s.contains(MainActivity.this.getString(R.string.notconnectedtotheprogram))) {
                    getJoinToast(MainActivity.this);
                    d.b.a.a.a.b_2 errorToast = d.b.a.a.a.b_2.a(MainActivity.this, new d.b.a.a.a.a_2(), 2);
                    errorToast.e(R.drawable.icon_msg);
                    errorToast.f(Color.WHITE);
                    errorToast.a("good_tag_name", 3, getToastButtonListener(MainActivity.this));
                    errorToast.b(MainActivity.this.getString(R.string.Contacttheprogram));
                    errorToast.e(R.drawable.ic_undo);
                    errorToast.f(Color.BLUE);
                    errorToast.a(s);
                    errorToast.c(8500);
                    errorToast.d(2);
                    errorToast.b(d.b.a.a.a.e.d_2.a("F44336"));
                    errorToast.a(3);
                    errorToast.k();
                } else {
                    getJoinToast(MainActivity.this);
                    d.b.a.a.a.b_2 errorToast = d.b.a.a.a.b_2.a(MainActivity.this, new d.b.a.a.a.a_2(), 2);
                    errorToast.e(R.drawable.icon_msg);
                    errorToast.f(Color.WHITE);
                    errorToast.a("good_tag_name", 2, getToastButtonListener(MainActivity.this));
                    errorToast.b(MainActivity.this.getString(R.string.Re_enter));
                    errorToast.e(R.drawable.ic_undo);
                    errorToast.f(Color.BLUE);
                    errorToast.a(s);
                    errorToast.c(2750);
                    errorToast.d(2);
                    errorToast.b(d.b.a.a.a.e.d_2.a("F44336"));
                    errorToast.a(3);
                    errorToast.k();
                }
            } else {
                // After a successful join, the room is opened in the chat details screen with the
                // account and the room JID as extras.
                Intent intent = new Intent(MainActivity.this, ActivityChatDetails.class);
                intent.putExtra("account", MelodyService.currentAccount);
                intent.putExtra("jid", roomJid);
                MainActivity.this.startActivity(intent);
            }

        }

    }
}
