/*
 * Shows the chat rooms the current account can discover, and lets the user join a room, see who is
 * in it, or open a joined room's chat screen. LoadRoomsTask asks the account's connection for the
 * items of a conference service, turns each item into a RoomEntry, sorts them by rank and stores
 * them in the static roomAdapter, which the list view then shows. Tapping a room with no bookmark
 * for the current account opens a dialog that leads to JoinRoomByJidTask or DiscoverVisitorsTask;
 * tapping a bookmarked room opens ActivityChatDetails directly. Both join tasks create the room's
 * ChatInfo if needed, register a MultiUserChat in the service's joined-room map, join, add a
 * bookmark, and then either open the chat screen or report the error through the shared snackbar
 * field. While resumed, the fragment listens on TalkHub.events, so events dispatched elsewhere,
 * such as the one showRoomInfoDialog sends for an unbookmarked room, trigger joins and list
 * refreshes.
 */
package info.fennero.android.room;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ScrollDirectionListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import d.b.a.a.a.a_2;
import d.b.a.a.a.b_2;

import info.fennero.R;
import info.fennero.android.AppPaths;
import info.fennero.android.ContactPresence;
import info.fennero.android.Chats.ActivityChatDetails;
import info.fennero.android.Chats.ChatActionListener;
import info.fennero.android.Chats.ChatUtils;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.model.ChatInfo;
import info.fennero.android.mymenu.CircleTransformation;
import info.fennero.android.nawrs.AddRoomDialog;
import info.fennero.android.nawrs.MelodyService;
import info.fennero.android.talk.ChatEventListener;
import info.fennero.android.talk.MeloDyTalkApp;
import info.fennero.android.talk.TalkHub;
import info.fennero.android.muc.RoomParticipantStatusListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ServiceDiscoveryManager;
import other.melody.xmpp.muc.DiscussionHistory;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.DiscoverItems;

public class RoomListFragment extends android.support.v4.app.Fragment //
        implements ChatEventListener //
        , SwipeRefreshLayout.OnRefreshListener {
    /**
     * Static, so the adapter outlives any one fragment view. onCreateView attaches whatever is
     * stored here, which is null before the first load. LoadRoomsTask replaces it from its
     * background thread.
     */
    public static RoomListAdapter roomAdapter;
    public FloatingActionButton scrollButton;
    public FloatingActionButton groupAddBt;
    private View rootView;
    private ListView myList;
    /**
     * Set from MelodyService.getInstance() in onCreateView and shared statically. onResume and
     * onTalkEvent post work through it, and the static accessor below exposes it to
     * showRoomInfoDialog.
     */
    private static MelodyService myService;
    /**
     * Static so the scroll listener can reach it through getSwipeRefreshLayout(). It is set in
     * onCreateView, and onRefresh uses it to stop the refresh indicator.
     */
    private static SwipeRefreshLayout swipeLayout;
    private SharedPreferences myPrefs;

    private boolean scrollLocked = false;

    private List<RoomEntry> roomList = new ArrayList<>();
    /**
     * Shared by all three background tasks. Each onPreExecute replaces it. The join tasks'
     * onPostExecute call a() on the current value before reassigning it for errors, and
     * DiscoverVisitorsTask does the same before its try-again message.
     */
    private b_2 snackbar;
    /**
     * JID de la room courante.
     */
    private String currentJid = "";
    /**
     * Built once in the constructor and handed to the error messages of both join tasks, so their
     * action retries the room last recorded in currentJid.
     */
    private final b_2.c_2 snackbarClickListener;

    public RoomListFragment() {
        snackbarClickListener = new b_2.c_2() {

            @Override
            public void a(final View view, final int i) {
                // A retry always goes through JoinRoomTask with currentJid and an empty password,
                // even when the failed attempt was a JoinRoomByJidTask. The retry therefore uses
                // JoinRoomTask's nickname default, which has the trailing hyphen, and no room
                // password.
                new JoinRoomTask(currentJid, "").execute();
            }
        };

    }

    /**
     * Lets the static showRoomInfoDialog and the inner tasks reach the service that onCreateView
     * stored. It returns null until a fragment view has been created.
     */
    public static MelodyService getMelodyService() {
        return myService;
    }

    public static SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeLayout;
    }

    @Override
    public void onDestroyView() {
        // The shared adapter is told to refresh before the view is torn down. A
        // NullPointerException is only logged, so super.onDestroyView() still runs.
        try {
            if(roomAdapter!= null){
                roomAdapter.notifyDataSetChanged();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the addListener calls in onCreateView and onResume, so a paused fragment no
        // longer receives talk events.
        TalkHub.events.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // myService is static and set only in onCreateView(); if it is still null the post throws, and
            // the NullPointerException is caught and logged instead.
            myService.post(new Runnable() {

                @Override
                public void run() {
                    // If no adapter exists yet, as on the first resume after onCreateView attached
                    // a null one, a full reload is started instead of a refresh.
                    if (roomAdapter != null) {
                        roomAdapter.notifyDataSetChanged();
                    } else {
                        new LoadRoomsTask().execute("");
                    }

                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


        // Registered here as well as in onCreateView(); onPause removes this fragment again.
        TalkHub.events.addListener(this, 753);
    }

    /**
     * The argument is ignored; the method always returns this fragment's own list view, which
     * LoadRoomsTask uses to attach the new adapter.
     */
    public ListView getRoomList(RoomListFragment fragment) {
        return myList;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // myService and myPrefs are set first because every task and listener created below reads
        // them: the join tasks read the preferences for nickname, status and mode.
        myService = MelodyService.getInstance();
        myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        TalkHub.events.addListener(this, 753);
        rootView = inflater.inflate(R.layout.page_fragment_group, container, false);
        myList = (ListView)rootView.findViewById(R.id.recyclerView);
        myList.setDividerHeight(0);
        swipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
        swipeLayout.setOnRefreshListener(this);

        groupAddBt = (FloatingActionButton)rootView.findViewById(R.id.fab_1);
        groupAddBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                AddRoomDialog.showAddRoomDialog(getActivity());
            }
        });

        // On the very first creation roomAdapter is still null, so the list stays empty until
        // onResume's LoadRoomsTask stores and attaches an adapter.
        myList.setAdapter(roomAdapter);
        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position,
                                    final long rowId) {
                final RoomEntry room;
                try {
                    // The cast relies on the adapter returning RoomEntry items. Any exception in
                    // this handler, such as a failed cast or a null service, is swallowed by the
                    // catch at the end, so a failed tap does nothing.
                    room = (RoomEntry)adapterView.getItemAtPosition(position);
                    // Not joined yet: offer to join or to list the visitors.
                    // Already joined: open the ActivityChatDetails screen.

                    if (!getMelodyService().getRoomBookmarks(MelodyService.currentAccount).containsKey(
                            room.jid)) {
                        LayoutInflater dialogInflater = getActivity().getLayoutInflater();
                        AlertDialog.Builder roomDialogBuilder = new AlertDialog.Builder(getActivity());
                        // Of the dialog's three buttons, positive_button joins the room,
                        // positive_buttonx lists its visitors and close_button dismisses it.
                        View roomDialogView = dialogInflater.inflate(R.layout.room_dialog_other, null);
                        roomDialogBuilder.setView(roomDialogView);

                        Button joinButton = (Button)roomDialogView.findViewById(R.id.positive_button);
                        Button closeButton = (Button)roomDialogView.findViewById(R.id.close_button);
                        Button discoverButton = (Button)roomDialogView.findViewById(R.id.positive_buttonx);
                        final AlertDialog roomDialog = roomDialogBuilder.create();
                        joinButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View view) {
                                roomDialog.cancel();
                                MelodyService.currentAccount.split("\\@");

                                // The join uses JoinRoomByJidTask, whose nickname default is the
                                // bare local part of the account, and passes the room entry's own
                                // password.
                                new JoinRoomByJidTask(room.jid, room.password).execute();
                            }
                        });
                        discoverButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View view) {

                                try {
                                    // The dialog is cancelled only after the task has started. If
                                    // starting throws a RuntimeException, the dialog stays open
                                    // and a room-not-available toast is shown.
                                    new DiscoverVisitorsTask(room).execute();
                                    roomDialog.cancel();
                                } catch (RuntimeException e) {
                                    Toast.makeText(getActivity(), getString(R.string.Roomnotavailable),
                                            Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
                        closeButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View view) {
                                roomDialog.cancel();
                            }
                        });
                        roomDialog.show();
                    } else {
                        // A bookmarked room opens straight to the chat screen, passing the jid and
                        // whatever TalkHub.chatStore holds for it.
                        final Intent chatDetailIntent = new Intent(getActivity(), ActivityChatDetails.class);
                        chatDetailIntent.putExtra("jid", room.jid);

                        final ChatInfo chat = TalkHub.chatStore.getChat(room.jid);
                        chatDetailIntent.putExtra(ActivityChatDetails.contactExtraKey, chat);

                        startActivity(chatDetailIntent);
                    }
                } catch (Exception e) {
                    /**
                     * Comme ça si ça se passe mal pendant le onItemClick, on fait rien
                     */

                }

            }
        });

        // The add button follows the list's scrolling. Both scroll directions behave the same:
        // when scrollLocked is set, scrollButton is hidden and the flag is cleared.
        groupAddBt.attachToListView(myList, new ScrollDirectionListener() {
            @Override
            public void onScrollDown() {

                Log.d("ListViewFragment", "onScrollDown()");

                if (scrollLocked) {
                    hideScrollButton();
                    scrollLocked = false;
                }
            }

            @Override
            public void onScrollUp() {
                Log.d("ListViewFragment", "onScrollUp()");

                if (scrollLocked) {
                    hideScrollButton();
                    scrollLocked = false;
                }
            }
        }, new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(
                    AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh only when the list is scrolled to the top
                getSwipeRefreshLayout().setEnabled(firstVisibleItem == 0);
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d("ListViewFragment", "onScrollStateChanged()");
            }
        });

        return rootView;

    }

    /**
     * Fallback the join tasks use when MelodyService.currentAccount is empty. It queries the
     * provider's accounts for rows with enabled = '1' and returns the trimmed jid of the first
     * row. It returns null when the query gives null or no rows, and the cursor is closed on both
     * paths.
     */
    public static String findFirstAccountJid() {
        String jid = null;
        final Cursor account = MelodyService.getInstance().getContentResolver().query(
                MelodyProvider.ACCOUNTS_URI, null,
                "enabled = '1'", null, null);
        if (account != null && account.getCount() > 0) {
            account.moveToFirst();
            jid = account.getString(account.getColumnIndex("jid")).trim();
            account.close();
        } else if (account != null) {
            account.close();
        }
        return jid;
    }

    /**
     * Handles three event types and ignores all others. Type 924 expects a "jid" string in extras,
     * as dispatched by showRoomInfoDialog, and joins that room. Type 923 only refreshes the shared
     * adapter. Type 7 schedules a full reload through myService.
     */
    @Override
    public void onTalkEvent(final int type, final String account, final Bundle extras,
            final ChatActionListener acList) {
        switch (type) {
            case 924:
                try {
                    myService.post(new Runnable() {

                        @Override
                        public void run() {
                            if (roomAdapter != null) {
                                roomAdapter.notifyDataSetChanged();
                            }

                        }
                    });
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // For type 924, extras must be non-null. The jid goes to JoinRoomByJidTask with an
                // empty password, after a list refresh has been posted.
                final String jid = extras.getString("jid");
                new JoinRoomByJidTask ( jid, "").execute();
                break;
            case 7:
                // Unlike the other two cases, this post has no NullPointerException guard, so a
                // null myService throws back to the dispatcher.
                myService.post(new Runnable() {

                    @Override
                    public void run() {

                        new LoadRoomsTask().execute("");
                    }
                });

            case 923:

                try {
                    myService.post(new Runnable() {

                        @Override
                        public void run() {
                            if (roomAdapter != null) {
                                roomAdapter.notifyDataSetChanged();
                            }

                        }
                    });
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                break;
            default:

                break;
        }
    }

    @Override
    public void onRefresh() {

        // RoomListAdapter.hiddenRooms is emptied before the reload starts. The refresh indicator
        // is switched off at once rather than when loading ends, because execute() returns
        // immediately.
        RoomListAdapter.hiddenRooms.clear();
        new LoadRoomsTask().execute("");
        swipeLayout.setRefreshing(false);
    }

    /**
     * Rebuilds the room list in three steps. onPreExecute fetches the discovery manager on the
     * calling thread, doInBackground queries and parses, and onPostExecute attaches roomAdapter.
     * The list travels through the static field, not the task result: doInBackground returns null
     * and onPostExecute ignores its argument.
     */
    private class LoadRoomsTask extends AsyncTask<String, Void, List<RoomEntry>> {

        /**
         * Stays null when the current account has no connection. The discovery call then throws
         * inside its try, and the default DiscoverItems below is kept.
         */
        public ServiceDiscoveryManager discoManager;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            final String account = MelodyService.currentAccount;
            final XMPPConnection connection = myService.getConnection(account);
            if (connection != null) {
                discoManager = ServiceDiscoveryManager.getInstanceFor(connection);
            }
        }

        @Override
        public List<RoomEntry> doInBackground(final String... params) {
            List<RoomEntry> tempRoomList = new ArrayList<RoomEntry>();

            // Kept when discoverItems throws, including when discoManager is null, so getItems()
            // below still has an object to iterate.
            DiscoverItems items = new DiscoverItems();
            try {
                items = discoManager
                        .discoverItems("conference.server.example");
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            Iterator<DiscoverItems.Item> iter = items.getItems();

            try {
                while (iter.hasNext()) {
                    DiscoverItems.Item item = iter.next();
                    String jid = item.getEntityID();
                    item.getNode();
                    String name = item.getName();

                    // An item with no name falls back to its jid. For example, a nameless item
                    // "lobby@conf" gets displayName "lobby@conf"; since it contains no " (", it
                    // also gets occupantCount "?".
                    if (name == null || name.length() <= 0) {
                        name = jid;
                    }

                    // The nickname is the jid's local part: "lobby@conf" splits on "@" into
                    // ["lobby", "conf"], and "lobby" is kept.
                    String[] jidParts = jid.split("\\@");
                    // A name like "Lobby (3)" splits on " (" into ["Lobby", "3)"]. displayName
                    // becomes "Lobby", and the second part, with every ")" removed, becomes
                    // occupantCount "3".
                    String[] nameParts = name.split("\\ \\(");

                    RoomEntry newEntry = new RoomEntry();
                    newEntry.jid = jid;
                    newEntry.nickname = jidParts[0];

                    newEntry.displayName = nameParts[0];
                    try {
                        if (nameParts[1] != "") {
                            newEntry.occupantCount = nameParts[1].replaceAll("\\)", "");
                        } else {
                            newEntry.occupantCount = " ";
                        }

                    } catch (final ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                        newEntry.occupantCount = "?";
                    }
                    // rank is the item's number with every space removed: " 12 " becomes "12", and
                    // items with no number get "1". Every rank must parse as an int, or the sort
                    // below throws.
                    newEntry.rank = (item.getNumber() != null) ? item.getNumber().replaceAll(" ", "")
                            : "1";
                    tempRoomList.add(newEntry);
                }
                // Sorting ascending and then reversing gives descending rank. Ranks "3", "10" and
                // "1" sort to 1, 3, 10 and end as 10, 3, 1.
                Collections.sort(tempRoomList, new RoomNumberComparator());
                Collections.reverse(tempRoomList);

                // The shared static adapter is only replaced after the whole loop finishes; an
                // exception part way through, or a number that does not parse in the sort, leaves
                // the previous adapter in place.
                roomAdapter = new RoomListAdapter(getActivity(), tempRoomList);

            } catch (final ArrayIndexOutOfBoundsException | NullPointerException | NumberFormatException ex) {
                ex.printStackTrace();
            }
            // The result is deliberately null; the new list is handed over through roomAdapter
            // instead.
            return null;
        }

        @Override
        public void onPostExecute(final List<RoomEntry> feed) {
            super.onPostExecute(feed);

            // This runs on the UI thread, so the list view is only touched here. When parsing
            // failed, the previous roomAdapter, possibly null, is attached again.
            getRoomList(RoomListFragment.this).setAdapter(roomAdapter);
        }
    }

    /**
     * Joins roomJid as the current account and opens its chat screen on success. The only
     * difference from JoinRoomByJidTask is the nickname default, which here ends with a hyphen.
     * snackbarClickListener uses this task for every retry.
     */
    private class JoinRoomTask extends AsyncTask<Void, Void, String> {

        private String nickname = "";
        private String roomJid;

        private String password;

        public JoinRoomTask(final String roomJid, final String password) {
            super();
            this.roomJid = roomJid;
            // Requires either a non-empty currentAccount or an enabled account for
            // findFirstAccountJid to return, because its result is split without a null check.
            String[] accountJidParts = MelodyService.currentAccount.split("\\@");
            if (MelodyService.currentAccount.equals("")) {
                accountJidParts = findFirstAccountJid().split("\\@");
            }
            // A nickname saved in the preferences wins. Otherwise the default is the account's
            // local part plus "-": "user@host" gives "user-".
            nickname = myPrefs.getString("some_key", accountJidParts[0] + "-");
            this.password = password;
        }

        @Override
        public void onPreExecute() {

            try {
                // If building the progress message throws a NullPointerException, the same text is
                // shown as a long Toast instead.
                snackbar = b_2.a(getActivity(), new a_2(), 3);
                snackbar.e(R.drawable.icon_msg);
                snackbar.f(Color.WHITE);
                snackbar.a(getString(R.string.Joiningtheroom));
                snackbar.c(8500);
                snackbar.d(2);
                snackbar.b(d.b.a.a.a.e.d_2.a("9E9E9E"));
                snackbar.a(4);
                snackbar.k();
            } catch (NullPointerException e) {
                Toast.makeText(getActivity(), getString(R.string.Joiningtheroom), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public String doInBackground(final Void... params) {
            // Makes sure the chat store has an entry for the room before joining, so the chat
            // screen opened on success finds a ChatInfo. Its name is the jid's local part:
            // "lobby@conf" gives "lobby".
            final ChatInfo chat = TalkHub.chatStore.getChat(roomJid);
            final String[] roomJidParts = roomJid.split("\\@");
            if (chat == null) {
                final ChatInfo newChat = new ChatInfo();

                newChat.jid = roomJid;
                newChat.kind = ChatInfo.ContactKind.room;
                newChat.name = roomJidParts[0];

                TalkHub.chatStore.addChat(newChat);
            }

            final String account = MelodyService.currentAccount;
            final XMPPConnection connection = getMelodyService().getConnection(
                    account);

            // A null connection, like a disconnected or unauthenticated one, returns the restart
            // message.
            if (connection == null) {
                // Returning the localized restart text is what lets onPostExecute pick the
                // restart-style message.
                return getString(R.string.Restartthe_program);
            } else if (!connection.isConnected() || !connection.isAuthenticated()) {
                return getString(R.string.Restartthe_program);

            }
            // Any MultiUserChat left over for this jid is dropped before a new one is registered.
            // The loop repeats until containsKey reports false.
            while (getMelodyService().getJoinedRooms(account)
                    .containsKey(roomJid)) {
                getMelodyService().getJoinedRooms(account).remove(
                        roomJid);
            }
            final DiscussionHistory history = new DiscussionHistory();
            // The join asks for a discussion history limited to zero stanzas.
            history.setMaxStanzas(0);

            MultiUserChat muc;
            final Presence presence;
            try {
                // The new MultiUserChat is stored in the joined-room map before join is attempted,
                // so the entry stays there when join throws below.
                muc = new MultiUserChat(connection, roomJid);
                muc.addParticipantStatusListener(new RoomParticipantStatusListener(account, roomJid));
                getMelodyService().getJoinedRooms(account).put(roomJid,
                        muc);
                presence = new Presence(Presence.Type.available);
                // The presence copies the user's saved status text, empty by default, and the
                // saved mode name, which defaults to available. The saved mode must be a valid
                // Presence.Mode name for valueOf.
                presence.setStatus(myPrefs.getString("currentStatus", ""));
                final Presence.Mode mode = Presence.Mode.valueOf(myPrefs.getString("currentMode", Presence.Mode.available.name()));
                presence.setMode(mode);
            } catch (final IllegalStateException e) {
                e.printStackTrace();
                // The exception text becomes the error, so onPostExecute shows it with the
                // Re-enter action.
                return e.toString();
            }
            try {
                // After a successful join, a bookmark with this nickname and password is added
                // only if the room has none, so an existing bookmark keeps its stored values.
                muc.join(nickname, password, history, 10000L, presence);
                if (!getMelodyService().getRoomBookmarks(account)
                        .containsKey(roomJid)) {
                    final ContactPresence roomPresence = new ContactPresence(roomJid,
                            nickname, password);

                    getMelodyService().getRoomBookmarks(account).put(
                            roomJid, roomPresence);
                }
            } catch (final Exception e) {
                // Failure messages are matched by substring in a fixed order: "400" first, then
                // "999", then "Not connected to". A message containing both "400" and "999"
                // therefore maps to the invalid-name text. Any other message is returned
                // unchanged.
                try {
                    if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("400")) {
                        return getString(R.string.Yournameisnotvalidforlogin);
                    } else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("999")) {
                        return getString(R.string.Thisnameisintheroom);

                    } else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Not connected to")) {
                        return getString(R.string.Noconnectioncurrentlyavailable);
                    } else
                        return e.getLocalizedMessage();


                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                }
            }


            // null tells onPostExecute that the join succeeded.
            return null;
        }

        @Override
        public void onPostExecute(final String error) {
            try {
                // Recorded before the error check so that the retry action in
                // snackbarClickListener targets this room.
                currentJid = roomJid;

                if (snackbar != null) {

                    // The value stored by onPreExecute receives a() here, before the field is
                    // reassigned for an error message.
                    snackbar.a();
                }

                if (error != null) {

                    // A missing, disconnected or unauthenticated connection gets the longer 8500 ms
                    // message with a Restart action; any other error gets a 2750 ms message with a
                    // Re-enter action. Both actions run snackbarClickListener.
                    if (error.contains(getString(R.string.Restartthe_program))) {
                        snackbar = b_2.a(getActivity(), new a_2(), 2);
                        snackbar.e(R.drawable.icon_msg);
                        snackbar.f(Color.WHITE);

                        snackbar.a("good_tag_name", 4, snackbarClickListener);
                        snackbar.b(getString(R.string.Restart));
                        snackbar.e(R.drawable.ic_undo);
                        snackbar.f(Color.BLUE);

                        snackbar.a(error);
                        snackbar.c(8500);
                        snackbar.d(2);
                        snackbar.b(d.b.a.a.a.e.d_2.a("F44336"));
                        snackbar.a(3);
                        snackbar.k();
                    } else {
                        snackbar = b_2.a(getActivity(), new a_2(), 2);

                        snackbar.e(R.drawable.icon_msg);
                        snackbar.f(Color.WHITE);

                        snackbar.a("good_tag_name", 8, snackbarClickListener);
                        snackbar.b(getString(R.string.Re_enter));
                        snackbar.e(R.drawable.ic_undo);
                        snackbar.f(Color.BLUE);
                        snackbar.a(error);
                        snackbar.c(2750);
                        snackbar.d(2);
                        snackbar.b(d.b.a.a.a.e.d_2.a("F44336"));
                        snackbar.a(3);
                        snackbar.k();
                    }

                }

                // On success only, the chat screen opens with the jid and the ChatInfo that
                // doInBackground ensured exists.
                if (error == null) {
                    final Intent chatDetailIntent = new Intent(getActivity(), ActivityChatDetails.class);
                    chatDetailIntent.putExtra("jid", roomJid);

                    final ChatInfo room = TalkHub.chatStore.getChat(roomJid);
                    chatDetailIntent.putExtra(ActivityChatDetails.contactExtraKey, room);

                    startActivity(chatDetailIntent);
                }

            } catch (NullPointerException e) {
                // A NullPointerException anywhere in this method is logged, and the remaining
                // steps are skipped.
                e.printStackTrace();
            }

        }
    }

    private void hideScrollButton() {
        scrollButton.setVisibility(View.GONE);
    }

    // Orders rooms by their item number
    public class RoomNumberComparator implements Comparator<RoomEntry> {
        @Override
        public int compare(final RoomEntry o1, final RoomEntry o2) {
            // Compares rank strings as ints, so "12" sorts after "3", unlike a string comparison.
            // A rank that is not an int throws NumberFormatException, which LoadRoomsTask catches.
            final Integer first = Integer.valueOf(o1.rank);
            final Integer second = Integer.valueOf(o2.rank);
            return first.compareTo(second);

        }
    }

    /**
     * Lists the occupants of one room by querying the room's jid for items, then shows them in a
     * dialog whose join button starts JoinRoomByJidTask. A null result shows a try-again message
     * instead.
     */
    private class DiscoverVisitorsTask extends AsyncTask<Void, Void, List<String>> {

        private RoomEntry room;

        public DiscoverVisitorsTask(RoomEntry room) {
            this.room = room;
        }

        @Override
        public void onPreExecute() {
            try {

                snackbar = b_2.a(getActivity(), new a_2(), 4);
                snackbar.e(R.drawable.icon_msg);
                snackbar.f(Color.WHITE);
                snackbar.a(getString(R.string.Discoveringvisitors));
                snackbar.c(8500);
                snackbar.d(2);
                snackbar.b(d.b.a.a.a.e.d_2.a("2196F3"));
                snackbar.a(4);
                snackbar.k();

            } catch (NullPointerException e) {
                Toast.makeText(getActivity(), R.string.Discoveringvisitors, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        public List<String> doInBackground(final Void... params) {
            // The service is read through getInstance() here rather than from the fragment's
            // static field.
            final MelodyService service = MelodyService.getInstance();
            final String roomJid = room.jid;
            final String account = MelodyService.currentAccount;

            // Without a connection, discovery is skipped and null is returned, which onPostExecute
            // turns into the try-again message.
            if (service.getConnection(account) != null) {
                List<String> visitors = null;
                try {
                    visitors = new ArrayList<>();
                    final ServiceDiscoveryManager discoManager = ServiceDiscoveryManager
                            .getInstanceFor(service.getConnection(
                                    account));
                    final DiscoverItems items = discoManager.discoverItems(roomJid);
                    final Iterator<DiscoverItems.Item> iterator = items.getItems();
                    while (iterator.hasNext()) {
                        final DiscoverItems.Item item = iterator.next();
                        // Each visitor is whatever StringUtils.parseResource returns for the
                        // item's entity id. Duplicates are skipped by a contains check, so the
                        // list keeps first-seen order.
                        final String visitorName = StringUtils
                                .parseResource(item.getEntityID());
                        if (!visitors.contains(visitorName)) {
                            visitors.add(visitorName);
                        }

                    }
                    // An empty list is still non-null, so a room with no items shows an empty
                    // dialog rather than the try-again message.
                    return visitors;

                } catch (final XMPPException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(final List<String> visitors) {

            try {
                if (snackbar != null) {

                    snackbar.a();
                }

                // A non-null list, even an empty one, builds the visitors dialog from the
                // room_users layout.
                if (visitors != null) {
                    final ArrayAdapter<String> itemAdapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_list_item_1, visitors);
                    final LayoutInflater dialogInflater = getActivity().getLayoutInflater();
                    final AlertDialog.Builder roomDialogBuilder = new AlertDialog.Builder(getActivity());
                    View roomDialogView = dialogInflater.inflate(R.layout.room_users, null);

                    roomDialogBuilder.setView(roomDialogView);
                    ListView visitorList = (ListView)roomDialogView.findViewById(R.id.listisx);
                    visitorList.setAdapter(itemAdapter);
                    Button joinButton = (Button)roomDialogView.findViewById(R.id.joine_button);
                    Button closeButton = (Button)roomDialogView.findViewById(R.id.close_button);
                    final AlertDialog dialog = roomDialogBuilder.create();
                    // The animation style is set on the window attributes before the dialog is
                    // shown.
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
                    joinButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View view) {

                            MelodyService.currentAccount.split("\\@");

                            // The join reuses the room entry this task was created with, including
                            // its password, and closes the dialog afterwards.
                            new JoinRoomByJidTask(DiscoverVisitorsTask.this.room.jid, room.password).execute();
                            dialog.cancel();
                        }
                    });
                    closeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {

                            dialog.cancel();
                        }
                    });
                    dialog.show();

                } else {

                    try {

                        // If building the try-again message throws a NullPointerException, a long
                        // Toast shows the same text.
                        snackbar = b_2.a(getActivity(), new a_2(), 1);

                        snackbar.e(R.drawable.icon_msg);
                        snackbar.f(Color.WHITE);

                        snackbar.a(getString(R.string.Tryagainlater));
                        snackbar.c(2000);
                        snackbar.d(2);
                        snackbar.b(d.b.a.a.a.e.d_2.a("2196F3"));
                        snackbar.a(4);
                        snackbar.k();
                    } catch (NullPointerException e) {
                        Toast.makeText(getActivity(), R.string.Tryagainlater, Toast.LENGTH_LONG).show();
                    }
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Runs the same join steps as JoinRoomTask and is used for taps in both room dialogs and for
     * event type 924. Its nickname default is the bare local part with no hyphen: "user@host"
     * gives "user".
     */
    private class JoinRoomByJidTask extends AsyncTask<Void, Void, String> {

        private String nickname = "";
        private String roomJid;

        private String password;

        public JoinRoomByJidTask(final String roomJid, final String password) {
            super();
            this.roomJid = roomJid;
            String[] accountJidParts = MelodyService.currentAccount.split("\\@");
            if (MelodyService.currentAccount.equals("")) {
                accountJidParts = findFirstAccountJid().split("\\@");
            }
            // Unlike JoinRoomTask, no "-" is appended to the default nickname.
            nickname = myPrefs.getString("some_key", accountJidParts[0]);
            this.password = password;
        }

        @Override
        public void onPreExecute() {

            try {

                snackbar = b_2.a(getActivity(), new a_2(), 3);
                snackbar.e(R.drawable.icon_msg);
                snackbar.f(Color.WHITE);
                snackbar.a(getString(R.string.Joiningtheroom));
                snackbar.c(8500);
                snackbar.d(2);
                snackbar.b(d.b.a.a.a.e.d_2.a("9E9E9E"));
                snackbar.a(4);
                snackbar.k();
            } catch (NullPointerException e) {
                Toast.makeText(getActivity(), getString(R.string.Joiningtheroom), Toast.LENGTH_LONG).show();
            }

        }

        @Override
        public String doInBackground(final Void... params) {
            final ChatInfo chat = TalkHub.chatStore.getChat(roomJid);
            final String[] roomJidParts = roomJid.split("\\@");
            if (chat == null) {
                final ChatInfo newChat = new ChatInfo();

                newChat.jid = roomJid;
                newChat.kind = ChatInfo.ContactKind.room;
                newChat.name = roomJidParts[0];

                TalkHub.chatStore.addChat(newChat);
            }

            final String account = MelodyService.currentAccount;
            final XMPPConnection connection = getMelodyService().getConnection(
                    account);

            // A null, disconnected or unauthenticated connection returns the localized restart
            // text, which onPostExecute recognises by substring.
            if (connection == null) {
                return getString(R.string.Restartthe_program);
            } else if (!connection.isConnected() || !connection.isAuthenticated()) {
                return getString(R.string.Restartthe_program);

            }
            // The old joined-room entry is cleared before a new MultiUserChat is registered for
            // the jid.
            while (getMelodyService().getJoinedRooms(account)
                    .containsKey(roomJid)) {
                getMelodyService().getJoinedRooms(account).remove(
                        roomJid);
            }
            final DiscussionHistory history = new DiscussionHistory();
            history.setMaxStanzas(0);
            MultiUserChat muc;
            final Presence presence;
            try {
                muc = new MultiUserChat(connection, roomJid);
                muc.addParticipantStatusListener(new RoomParticipantStatusListener(account, roomJid));
                getMelodyService().getJoinedRooms(account).put(roomJid,
                        muc);
                presence = new Presence(Presence.Type.available);
                presence.setStatus(myPrefs.getString("currentStatus", ""));
                final Presence.Mode mode = Presence.Mode.valueOf(myPrefs.getString("currentMode", Presence.Mode.available.name()));
                presence.setMode(mode);
            } catch (final IllegalStateException e) {
                e.printStackTrace();
                return e.toString();
            }
            try {
                // Join failures below are mapped to messages in the same order as in JoinRoomTask.
                muc.join(nickname, password, history, 10000L, presence);
                if (!getMelodyService().getRoomBookmarks(account)
                        .containsKey(roomJid)) {
                    final ContactPresence roomPresence = new ContactPresence(roomJid,
                            nickname, password);

                    getMelodyService().getRoomBookmarks(account).put(
                            roomJid, roomPresence);
                }
            } catch (final Exception e) {
                try {
                    if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("400")) {
                        return getString(R.string.Yournameisnotvalidforlogin);
                    } else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("999")) {
                        return getString(R.string.Thisnameisintheroom);

                    } else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Not connected to")) {
                        return getString(R.string.Noconnectioncurrentlyavailable);
                    } else
                        return e.getLocalizedMessage();


                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                }
            }


            return null;
        }

        @Override
        public void onPostExecute(final String error) {
            try {
                // Setting currentJid here is what makes snackbarClickListener retry this room,
                // through JoinRoomTask.
                currentJid = roomJid;

                if (snackbar != null) {

                    snackbar.a();
                }

                if (error != null) {

                    // The message kind depends on whether the error contains the localized restart
                    // text; any other text gets the Re-enter action.
                    if (error.contains(getString(R.string.Restartthe_program))) {
                        snackbar = b_2.a(getActivity(), new a_2(), 2);
                        snackbar.e(R.drawable.icon_msg);
                        snackbar.f(Color.WHITE);

                        snackbar.a("good_tag_name", 4, snackbarClickListener);
                        snackbar.b(getString(R.string.Restart));
                        snackbar.e(R.drawable.ic_undo);
                        snackbar.f(Color.BLUE);

                        snackbar.a(error);
                        snackbar.c(8500);
                        snackbar.d(2);
                        snackbar.b(d.b.a.a.a.e.d_2.a("F44336"));
                        snackbar.a(3);
                        snackbar.k();
                    } else {
                        snackbar = b_2.a(getActivity(), new a_2(), 2);

                        snackbar.e(R.drawable.icon_msg);
                        snackbar.f(Color.WHITE);

                        snackbar.a("good_tag_name", 8, snackbarClickListener);
                        snackbar.b(getString(R.string.Re_enter));
                        snackbar.e(R.drawable.ic_undo);
                        snackbar.f(Color.BLUE);
                        snackbar.a(error);
                        snackbar.c(2750);
                        snackbar.d(2);
                        snackbar.b(d.b.a.a.a.e.d_2.a("F44336"));
                        snackbar.a(3);
                        snackbar.k();
                    }

                }

                // Only a null error opens the chat screen.
                if (error == null) {
                    final Intent chatDetailIntent = new Intent(getActivity(), ActivityChatDetails.class);
                    chatDetailIntent.putExtra("jid", roomJid);

                    final ChatInfo room = TalkHub.chatStore.getChat(roomJid);
                    chatDetailIntent.putExtra(ActivityChatDetails.contactExtraKey, room);

                    startActivity(chatDetailIntent);
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Downloads a room's avatar to local storage, then 2500 ms after finishing shows it as a 100
     * by 100 circle in the given ImageView and hides progressBar. On any failure it shows the
     * default group avatar. Being static, it works only with what its constructor receives.
     */
    public static class DownloadAvatarTask extends AsyncTask<String, Integer, String> {
        private String roomJid;
        private ImageView avatarView;
        private ProgressBar progressBar;
        private Context context;
        public DownloadAvatarTask(final ImageView image, final ProgressBar progressView, final String roomJid, Context context) {
            super();
            avatarView = image;
            this.roomJid = roomJid;
            this.progressBar = progressView;
            this.context = context;
        }

        @Override
        public String doInBackground(final String... params) {

            final String roomJid = this.roomJid;
            // The remote file name is the room jid passed through ChatUtils.encodeFileName,
            // followed by ".jpg".
            final String src = "http://files.host.example/upload/avaterRoom/" + ChatUtils.encodeFileName(roomJid) + "."
                    + "jpg";
            String localpath = null;
            try {
                MessageDigest d = MessageDigest.getInstance("MD5");
                d.reset();
                d.update(src.getBytes(Charset.forName("UTF8")));
                d.digest();
            } catch (NoSuchAlgorithmException e1) {

            }

            final File folder = new File(AppPaths.storagePath);
            // The storage folder is created on first use so that the FileOutputStream below has a
            // directory to write into.
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // The local file name is the raw jid with each "/" replaced by "%": "lobby@conf/x"
            // becomes "lobby@conf%x". It is appended directly to AppPaths.storagePath, with no
            // separator added here.
            localpath = AppPaths.storagePath + roomJid.replace("/", "%");

            try {
                final URL url = new URL(src);
                url.openConnection();
                final BufferedInputStream in = new BufferedInputStream(new URL(src).openStream());
                final FileOutputStream fout = new FileOutputStream(localpath);
                final byte[] data = new byte[1024];
                int count;
                // Copies in 1024-byte chunks until read returns -1. Only count bytes are written
                // each time, so a short final read is not padded.
                while ((count = in.read(data, 0, 1024)) != -1) {
                    fout.write(data, 0, count);
                }
                in.close();
                fout.close();
            } catch (final Exception e) {
                // Any failure, from building the URL to writing the file, yields the marker
                // "error" instead of a path.
                return "error";

            }
            return localpath;
        }


        @Override
        public void onPostExecute(final String path) {
            super.onPostExecute(path);
            // Created in onPostExecute, which runs on the UI thread, so the delayed Runnable also
            // runs there and may update the views.
            Handler h = new Handler();
            final int delay = 2500;
            h.postDelayed(new Runnable(){

                @Override
                public void run(){
                    progressBar.setVisibility(View.GONE);
                    // A null path, an empty path, or any path containing "error" falls through to
                    // the default avatar.
                    if (path != null && !path.isEmpty()) {
                        if (!path.contains("error")) {
                            try {
                                final File imgFile = new File(path);
                                // The cache entry for this file is invalidated before loading, so
                                // Picasso reads the newly downloaded file rather than a cached
                                // image for the same path.
                                Picasso.with(context).invalidate(imgFile);
                                final RequestCreator picassoImage = Picasso.with(context).load(imgFile);
                                picassoImage.resize(100, 100);
                                picassoImage.transform(new CircleTransformation());
                                picassoImage.into(avatarView);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        } else {

                            try {
                                final RequestCreator defaultAvatar = Picasso.with(context)
                                        .load(R.drawable.avatar_group);
                                defaultAvatar.resize(100, 100);
                                defaultAvatar.transform(new CircleTransformation());
                                defaultAvatar.into(avatarView);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }

                        }
                    } else {
                        try {
                            final RequestCreator defaultAvatar = Picasso.with(context)
                                    .load(R.drawable.avatar_group);
                            defaultAvatar.resize(100, 100);
                            defaultAvatar.transform(new CircleTransformation());
                            defaultAvatar.into(avatarView);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }

                    }


                }
            }, delay);
        }



        @Override
        public void onPreExecute() {

            // The progress bar is shown before the download starts and hidden only inside the
            // delayed Runnable.
            progressBar.setVisibility(View.VISIBLE);
            final com.github.ybq.android.spinkit.g.e_2 spinner = new com.github.ybq.android.spinkit.h.k();
            progressBar.setIndeterminateDrawable(spinner);
            // Passes the colorPrimaryvioe color, read from the context's resources, to the spinner
            // drawable.
            spinner.b(context.getResources().getColor(R.color.colorPrimaryvioe));
            super.onPreExecute();

        }
    }

    /**
     * Shows a dialog with no title containing the room's nickname, its avatar and a button. The
     * avatar comes from a cached file if one exists, and DownloadAvatarTask fetches it anew either
     * way. The button either requests a join through event 924 or opens the chat screen. Being
     * static, it works only through context, the shared service and TalkHub.
     */
    public static void showRoomInfoDialog(RoomEntry room, Context context) {
        // custom dialog

        final Dialog dialog = new Dialog(context);
        MeloDyTalkApp.prepareContext(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_contact_info);
        // lp copies the window's attributes with width and height set to wrap content; they are
        // applied only after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;


        TextView text = (TextView)dialog.findViewById(R.id.name);
        // The name field is hidden, and the room's nickname goes into the address field instead.
        text.setVisibility(View.GONE);
        TextView addressText = (TextView)dialog.findViewById(R.id.address);
        String name = room.nickname;
        addressText.setText(name);
        // The cached avatar is looked up at storagePath plus "/" plus the jid, and it is loaded
        // only if that file exists.
        final String savePath = AppPaths.storagePath + "/" + room.jid;
        final File avatarFile = new File(savePath);
        if (avatarFile.exists()) {
            try {

                final RequestCreator image = Picasso.with(context).load(avatarFile);
                image.resize(100, 100);
                image.transform(new CircleTransformation());
                image.into((ImageView)dialog.findViewById(R.id.image));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
        // The download starts whether or not a cached file was shown, and its result replaces the
        // image in the same view.
        new DownloadAvatarTask((ImageView)dialog.findViewById(R.id.image), (ProgressBar)dialog.findViewById(R.id.progresso), room.jid, context).execute();


        Button buttonView = (Button)dialog.findViewById(R.id.bt_send_message);
        buttonView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {


                // Without a bookmark, the dialog closes and dispatches event type 924 with the
                // jid. A registered RoomListFragment handles it in onTalkEvent by starting
                // JoinRoomByJidTask.
                if (!getMelodyService().getRoomBookmarks(
                        MelodyService.currentAccount).containsKey(
                        room.jid)) {

                    dialog.cancel();

                    final Bundle args = new Bundle();
                    args.putString("jid", room.jid);
                    TalkHub.events.dispatch(924, "CONTACT_REMOVED", args, null);

                } else {
                    dialog.cancel();
                    // With a bookmark, a room ChatInfo named by the full jid is added if the store
                    // has none. The chat screen then opens with the account and jid extras.
                    if (TalkHub.chatStore.getChat(room.jid) == null) {
                        final ChatInfo chat = new ChatInfo();
                        chat.kind =  ChatInfo.ContactKind.room;
                        chat.name = room.jid;
                        chat.jid = room.jid;
                        TalkHub.chatStore.addChat(chat);

                    }

                    final Intent chatDetailIntent = new Intent(context,
                            ActivityChatDetails.class);
                    chatDetailIntent
                            .putExtra("account",
                                    MelodyService.currentAccount);
                    chatDetailIntent.putExtra("jid", room.jid);
                    context.startActivity(chatDetailIntent);

                }
            }
        });



        dialog.show();
        // The wrap-content sizes in lp take effect here, after the dialog has been shown.
        dialog.getWindow().setAttributes(lp);

    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        b_2.a(savedInstanceState);
    }

}
