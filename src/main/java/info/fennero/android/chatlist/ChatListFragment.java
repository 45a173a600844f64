/*
 * Shows the account's conversations as a list with one row per chat, and joins group-chat rooms
 * from that list in the background. LoadChatsTask reads the newest stored message of each jid and
 * merges new rows into TalkHub.chatItems, which the shared adapter wraps. ConnectAndJoinTask and
 * JoinRoomTask join a room over the account's XMPP connection. Their results are shown with action
 * buttons whose ids feed actionCallback, which can rejoin, reconnect or close the app. A long
 * press opens an options sheet that deletes a chat and its stored messages, or writes the chat to
 * a dated text file through ArchiveChatTask. The fragment listens on TalkHub.events only while it
 * is resumed or its view exists, and refreshes the adapter on events 4, 5 and 266.
 */
package info.fennero.android.chatlist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;

import info.fennero.R;
import info.fennero.android.AppCleaner;
import info.fennero.android.AppPaths;
import info.fennero.android.ArchiveEntry;
import info.fennero.android.ContactPresence;
import info.fennero.android.Chats.ActivityChatDetails;
import info.fennero.android.Chats.ChatActionListener;
import info.fennero.android.model.ChatInfo;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.muc.RoomParticipantStatusListener;
import info.fennero.android.nawrs.MelodyService;
import info.fennero.android.room.RoomEntry;
import info.fennero.android.room.RoomListFragment;
import info.fennero.android.talk.ChatEventListener;
import info.fennero.android.talk.TalkHub;
import info.fennero.android.util.TimeFormatter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.DiscussionHistory;
import other.melody.xmpp.muc.MultiUserChat;

import storage.ArchivePaths;

/**
 * Much of the state is static (service, adapter, prefs, the current b_2 instance), so every
 * instance reads and writes the same values, and the last onCreateView to run decides them. Inner
 * tasks and listeners reach the per-instance fields through static accessors that take the
 * fragment as an argument.
 */
public class ChatListFragment extends Fragment
        implements ChatEventListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in onCreateView and again before most service work, from MelodyService.getInstance();
     * getAccountJid and every posted refresh read it, so they need onCreateView to have run first.
     */
    private static MelodyService service;
    public static ContactListAdapter chatAdapter;
    private static d.b.a.a.a.b_2 snackbar;
    private static SharedPreferences sharedPrefs;
    public CoordinatorLayout coordinatorLayout;
    private ArrayList<ContactPresence> listContact = new ArrayList<>();
    /**
     * Written at the start of each join task's onPostExecute; action 2 of actionCallback rejoins
     * whatever jid this holds.
     */
    private String selectedJid = "";
    /**
     * Written when a row for an unbookmarked room is clicked; action 1 of actionCallback joins
     * this jid again.
     */
    private String roomJid = "";
    private SwipeRefreshLayout refreshLayout;
    private ListView chatList;
    private ContactItem selectedChat;
    /**
     * Receives the action id that the join tasks' onPostExecute passes in with this callback: 2
     * for other errors, 3 for not connected and 4 for restart.
     */
    private final d.b.a.a.a.b_2.c_2 actionCallback =
      new d.b.a.a.a.b_2.c_2() {
        @Override public void a(View view, int actionId) {
          if (actionId == 1) {
            // The room name worked out here is not passed on; only getRoomJid's value reaches
            // ConnectAndJoinTask below.
            RoomEntry room = TalkHub.rooms.find(getRoomJid(ChatListFragment.this));
            String roomName;
            if (room != null) {
              roomName = room.name;
            } else {
              roomName = jidToRoomName(MelodyService.currentAccount);
            }
            new ConnectAndJoinTask(getRoomJid(ChatListFragment.this), "").execute();
          } else if (actionId == 2) {
            // Rejoins through JoinRoomTask, which first sends an unavailable presence to the room
            // and then joins it again as "<local part>.".
            new JoinRoomTask(getSelectedJid(ChatListFragment.this), "").execute();
          } else if (actionId == 3) {
            getService().reconnect();
          } else if (actionId == 4) {
            // App data is cleared, then the service is stopped, then the activity is finished, and
            // only then does the process exit; in that order the background service does not
            // outlive the cleanup.
            AppCleaner.clear(ChatListFragment.this.getActivity());

            ChatListFragment.this.getActivity().stopService(new Intent(ChatListFragment.this.getActivity(), MelodyService.class));
            ChatListFragment.this.getActivity().finish();
            System.exit(0);
          }
        }
      };

  public ChatListFragment() {}

  /**
   * Static accessors for the instance fields, used by the inner tasks and anonymous listeners
   * below; each setter returns the value it stored.
   */
  public static SwipeRefreshLayout getRefreshLayout(ChatListFragment chatListFragment) {
    return chatListFragment.refreshLayout;
  }

  public static d.b.a.a.a.b_2 setSnackbar(d.b.a.a.a.b_2 snackbar) {
    return ChatListFragment.snackbar = snackbar;
  }

  public static ContactItem setSelectedChat(
    ChatListFragment chatListFragment, ContactItem selectedChat) {
    return chatListFragment.selectedChat = selectedChat;
  }

  public static MelodyService setService(MelodyService service) {
    return ChatListFragment.service = service;
  }

  public static String setRoomJid(ChatListFragment chatListFragment, String roomJid) {
    return chatListFragment.roomJid = roomJid;
  }

  public static void showChatMenu(ChatListFragment chatListFragment, String jid, String account, String name) {
    chatListFragment.showChatOptions(jid, account, name);
  }

  /**
   * Builds the long-press sheet for one chat. Only jid is used in the click handling, and it picks
   * between deleting the chat and archiving it.
   */
  private void showChatOptions(final String jid, final String senderJid, String contactName) {
    BottomSheet.Builder sheetBuilder = new BottomSheet.Builder(getActivity(), R.style.BottomSheet_StyleDialog);
    sheetBuilder.title(R.string.Chatoptions);
    sheetBuilder.sheet(R.menu.menu_dialog_chatnew);
    sheetBuilder.listener(
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (which != R.id.archiv) {
            try {
              // Deletion runs in four steps: drop the row from the in-memory list, tell the
              // service to delete the chat, empty the service's message list, then remove the
              // stored rows. A NullPointerException anywhere in these steps is caught, so later
              // steps are skipped without a crash.
              if (which == R.id.delusers && jid != null) {
                ContactItem item = TalkHub.chatItems.get(jid);
                TalkHub.chatItems.remove(item);
                getService().deleteChat(getAccountJid(), jid);

                getService()
                  .setMessages(getAccountJid(), jid, new ArrayList<>());

                // The thread only hands the ContentResolver delete back to the UI thread, so the
                // rows for this jid are removed there and not on the new thread.
                Thread delThread =
                  new Thread() {
                    public void run() {
                      ChatListFragment.this.getActivity()
                        .runOnUiThread(
                          new Runnable() {
                            public void run() {
                              ChatListFragment.this.getActivity()
                                .getContentResolver()
                                .delete(MelodyProvider.MESSAGES_URI, "jid = ?", new String[] {jid});
                            }
                          });
                    }
                  };

                delThread.start();

                if (jid.contains("conference")) {
                  if (StringUtils.parseResource(jid) == "") {
                    getService().leaveRoom(getAccountJid(), jid);
                  }
                }
                // Event 4 reaches every listener on TalkHub.events, this fragment included, whose
                // onTalkEvent then refreshes the adapter so the deleted row disappears.
                Bundle bundle = new Bundle();
                TalkHub.events.dispatch(4, "", bundle, null);
              }
            } catch (NullPointerException e) {
              e.printStackTrace();
            }
          } else {
            // Passes coordinatorLayout so the task can show its result, with an undo action,
            // inside this fragment's layout.
            new ChatListFragment.ArchiveChatTask(ChatListFragment.this.getActivity(), jid, coordinatorLayout)
              .execute();
          }
        }
      });
    sheetBuilder.build().show();
  }

  public static ContactItem getSelectedChat(ChatListFragment chatListFragment) {
    return chatListFragment.selectedChat;
  }

  public static String setSelectedJid(ChatListFragment chatListFragment, String selectedJid) {
    return chatListFragment.selectedJid = selectedJid;
  }

  /**
   * Builds a file-name-friendly name from a jid. A jid without "conference" keeps only the part
   * before "@", so "alice@host/phone" gives "alice".
   */
  public static String jidToRoomName(String jid) {
    String roomName;
    if (!jid.contains("conference")) {
      roomName = jid.split("\\@")[0];
    } else if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
      roomName = jid.split("\\@")[0];
    } else {
      roomName = jid.replaceAll("@conference.server.example/", "_");
    }
    return roomName;
  }

  public static String getRoomJid(ChatListFragment chatListFragment) {
    return chatListFragment.roomJid;
  }

  public static String getSelectedJid(ChatListFragment chatListFragment) {
    return chatListFragment.selectedJid;
  }

  public static MelodyService getService() {
    return service;
  }

  public static d.b.a.a.a.b_2.c_2 getActionCallback(ChatListFragment chatListFragment) {
    return chatListFragment.actionCallback;
  }

  public static SharedPreferences getPrefs() {
    return sharedPrefs;
  }

  public static d.b.a.a.a.b_2 getSnackbar() {
    return snackbar;
  }

  /**
   * Writes every stored message of one jid to a text file named after that jid and dated by day
   * and month. It returns null on success or the IOException message, and onPostExecute branches
   * on that.
   */
  public static class ArchiveChatTask extends AsyncTask<Void, Void, String> {
    private String jid;
    private CoordinatorLayout coordinatorLayout;
    private Activity activity;

    public ArchiveChatTask(Activity activity, String jid, CoordinatorLayout coordinatorLayout) {
      this.jid = jid;
      this.activity = activity;
      this.coordinatorLayout = coordinatorLayout;
    }

    /**
     * Lets the anonymous undo listener in onPostExecute read the jid of the task it belongs to.
     */
    public static String getJid(ChatListFragment.ArchiveChatTask archiveChatTask) {
      return archiveChatTask.jid;
    }

    @Override public void onPreExecute() {
      super.onPreExecute();
      Toast.makeText(
        activity, "جاري ارشفة المحادثة: " + jid, Toast.LENGTH_LONG).show();
    }

    @Override public String doInBackground(Void... params) {
      StringBuffer fileData = new StringBuffer();

      // Rows come back ordered by _id, so the file lists messages in the order they were stored.
      Cursor ci =
        activity.getContentResolver().query(MelodyProvider.MESSAGES_URI, null, "jid = ?",
          new String[] {jid}, "_id");
      if (ci != null && ci.getCount() > 0) {
        ci.moveToFirst();
        do {
          // This local jid shadows the field; the entry is keyed by the field (this.jid), while
          // the row's jid becomes the sender of incoming messages.
          String jid = ci.getString(ci.getColumnIndex("jid"));
          String time = ci.getString(ci.getColumnIndex("stamp"));
          String body = ci.getString(ci.getColumnIndex("body"));
          boolean me = Boolean.valueOf(ci.getString(ci.getColumnIndex("me")));
          Log.e("nnn", body);
          ArchiveEntry entry = new ArchiveEntry(getAccountJid(), this.jid);

          // The "me" column is parsed with Boolean.valueOf, so only the text "true" (any case)
          // marks an own message. Own messages get an empty sender and a time ending in "/me";
          // others end in "/" and carry the row's jid.
          if (me) {
            entry.setSender("");
            entry.setTime(time + "/me");
          } else {
            entry.setTime(time + "/");
            entry.setSender(jid);
          }

          entry.setBody(body);
          fileData.append(entry.toString());
        } while (ci.moveToNext());
        ci.close();
      } else if (ci != null) {
        ci.close();
      }

      // "dd_MM/" always formats to six characters (for example "07_03/"), so the substring keeps
      // all of it. The file lands at baseDir + "07_03/" + jidToRoomName(jid) + ".txt", and mkdirs
      // creates the day folder first.
      Date date = new Date();
      SimpleDateFormat sdf = new SimpleDateFormat("dd_MM/");
      String formattedDate = sdf.format(date);
      formattedDate = formattedDate.substring(0, 6);
      String folderPath = ArchivePaths.baseDir + formattedDate;
      String fileName = folderPath + jidToRoomName(jid) + ".txt";

      File folder = new File(folderPath);
      folder.mkdirs();

      // A new FileWriter replaces any archive of the same jid written earlier that day. On an
      // IOException the writer is not closed and the message goes back to onPostExecute.
      try {
        FileWriter archiveWriter = new FileWriter(fileName);
        archiveWriter.write(fileData.toString());
        archiveWriter.close();

        return null;
      } catch (IOException e) {
        return e.getLocalizedMessage();
      }
    }

    /**
     * A null result means the file was written. The undo action deletes it again; any other result
     * is shown as a toast.
     */
    @Override public void onPostExecute(String result) {
      if (result == null) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.Successfullysupervised, Snackbar.LENGTH_LONG);
        snackbar.setAction(
          R.string.cancel_a, new View.OnClickListener() {
            @Override public void onClick(View v) {
              Date date = new Date();
              SimpleDateFormat sdf = new SimpleDateFormat("dd_MM/");
              String formattedDate = sdf.format(date);
              formattedDate = formattedDate.substring(0, 6);
              String folderPath = ArchivePaths.baseDir + formattedDate;
              // Rebuilds the path from the date at the moment undo is pressed and from this task's
              // jid, using the same steps as doInBackground.
              String fileName = folderPath + jidToRoomName(ArchiveChatTask.getJid(ArchiveChatTask.this)) + ".txt";

              File file = new File(fileName);
              file.delete();
            }
          });
        snackbar.setActionTextColor(Color.YELLOW);
        View view = snackbar.getView();
        TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
      } else {
        Toast.makeText(activity, "Error: " + result, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Makes sure a ChatInfo exists for the room, joins it under the account's nickname, and on
   * success opens the chat screen. Error strings from doInBackground select what onPostExecute
   * offers next. Being an inner class, it needs a live fragment for getString and startActivity.
   */
  public class ConnectAndJoinTask extends AsyncTask<Void, Void, String> {
    private String password;
    private String nickname = "";
    private String jid;

    /**
     * Replaces the shared static b_2 field with a new instance before the work starts;
     * onPostExecute later calls a() on whatever that field then holds.
     */
    @Override public void onPreExecute() {
      getSnackbar();
      ChatListFragment.setSnackbar(
        d.b.a.a.a.b_2.a(ChatListFragment.this.getActivity(), new d.b.a.a.a.a_2(), 3));
      if (getSnackbar() != null) {
        d.b.a.a.a.b_2 mSnackbar = getSnackbar();
        mSnackbar.e(R.drawable.icon_msg);
        mSnackbar.f(Color.WHITE);
        mSnackbar.a(getString(R.string.Joiningtheroom));
        mSnackbar.c(8500);
        mSnackbar.d(2);
        mSnackbar.b(d.b.a.a.a.e.d_2.a("9E9E9E"));
        mSnackbar.a(4);
        mSnackbar.k();
      }
    }

    /**
     * The account is currentAccount, or the first account from RoomListFragment when
     * currentAccount is empty. The nickname is the "some_key" preference, with the part before "@"
     * as the default, so "bob@host" gives "bob".
     */
    public ConnectAndJoinTask(String jid, String password) {
      this.jid = jid;
      String[] accountParts =
        (MelodyService.currentAccount.equals("") ? RoomListFragment
          .findFirstAccountJid() : MelodyService.currentAccount).split("\\@");
      nickname = getPrefs().getString("some_key", accountParts[0]);
    }

    @Override public String doInBackground(Void... params) {
      // A room not yet in chatStore gets a ChatInfo named after the part before "@", so that
      // onPostExecute can pass a ChatInfo to ActivityChatDetails.
      ChatInfo chatInfo = TalkHub.chatStore.getChat(jid);

      String[] parts = jid.split("\\@");
      if (chatInfo == null) {

        ChatInfo newChatInfo = new ChatInfo();

        newChatInfo.jid = jid;
        newChatInfo.kind = ChatInfo.ContactKind.room;
        newChatInfo.name = parts[0];
        TalkHub.chatStore.addChat(newChatInfo);
      }

      String account = MelodyService.currentAccount;

      XMPPConnection connection = getService().getConnection(account);
      MultiUserChat muc;
      // A missing connection returns the not-connected message, for which onPostExecute offers
      // to reconnect.
      if (connection == null) return getString(R.string.notconnectedtotheprogram);

      // A connection that exists but is not connected or not authenticated returns the restart
      // message, which onPostExecute answers with action 4.
      if (!connection.isConnected() || !connection.isAuthenticated()) {

        return getString(R.string.Restartthe_program);
      } else {
        // Clears any earlier MultiUserChat for this jid so that the new one put below replaces it.
        while (getService().getJoinedRooms(account).containsKey(jid)) {
          getService().getJoinedRooms(account).remove(jid);
        }

        // The history request is capped at zero stanzas and passed to join below.
        DiscussionHistory history = new DiscussionHistory();
        history.setMaxStanzas(0);

        Presence presence;
        try {
          // The MultiUserChat is stored in the joined-rooms map before join is attempted, and it
          // stays there when join throws.
          muc = new MultiUserChat(connection, jid);
          muc.addParticipantStatusListener(new RoomParticipantStatusListener(account, jid));
          getService().getJoinedRooms(account).put(jid, muc);

          presence = new Presence(Presence.Type.available);
          presence.setStatus(getPrefs().getString("currentStatus", ""));
          presence.setMode(
            Presence.Mode.valueOf(getPrefs().getString("currentMode", "available")));
        } catch (IllegalStateException iException) {
          iException.printStackTrace();
          return iException.toString();
        }

        try {
          muc.join(nickname, password, history, 10000, presence);
          // A bookmark is added only after join returns, and only when none exists for the jid, so
          // an existing bookmark and its password are kept.
          if (!getService().getRoomBookmarks(account).containsKey(jid)) {
            ContactPresence member = new ContactPresence(jid, nickname, password);

            getService().getRoomBookmarks(account).put(jid, member);
          }
        } catch (Exception xmppException) {
          // The exception text is matched in order: "400" gives the invalid-name message, "999"
          // the name-in-use message, "Not connected to" the not-connected message; anything else
          // is returned as is. A null message falls to the last branch and returns null, which
          // onPostExecute handles as success.
          try {
            if (xmppException.getLocalizedMessage() != null
              && xmppException.getLocalizedMessage().contains("400")) {
              return getString(R.string.Yournameisnotvalidforlogin);
            } else if (xmppException.getLocalizedMessage() != null
              && xmppException.getLocalizedMessage().contains("999")) {
              return getString(R.string.Thisnameisintheroom);
            } else if (xmppException.getLocalizedMessage() != null
              && xmppException.getLocalizedMessage()
              .contains("Not connected to")) {
              return getString(R.string.notconnectedtotheprogram);
            } else {
              return xmppException.getLocalizedMessage();
            }
          } catch (IllegalStateException iException) {
            iException.printStackTrace();
          }
        }
      }

      return null;
    }

    @Override public void onPostExecute(String result) {
      // Stored first, so that action 2 of actionCallback, offered below for general errors,
      // rejoins this same jid.
      setSelectedJid(ChatListFragment.this, jid);
      try {
        if (ChatListFragment.getSnackbar() != null) {
          ChatListFragment.getSnackbar().a();
        }

        if (result != null) {
          // Checked with contains and in this order: the restart text gets action 4, the
          // not-connected text gets action 3, and any other text falls through to action 2. Each
          // of these shows something only while the shared b_2 field is non-null.
          if (result.contains(getString(R.string.Restartthe_program))) {
            if (ChatListFragment.getSnackbar() != null) {
              getSnackbar();
              d.b.a.a.a.b_2 mSnackbar =
                d.b.a.a.a.b_2.a(ChatListFragment.this.getActivity(), new d.b.a.a.a.a_2(), 2);
              mSnackbar.e(R.drawable.icon_msg);
              mSnackbar.f(Color.WHITE);
              mSnackbar.a("good_tag_name", 4, getActionCallback(ChatListFragment.this));
              mSnackbar.b(getString(R.string.Restart));
              mSnackbar.e(R.drawable.ic_undo);
              mSnackbar.f(Color.BLUE);
              mSnackbar.a(result);
              mSnackbar.c(8500);
              mSnackbar.d(2);
              mSnackbar.b(d.b.a.a.a.e.d_2.a("F44336"));
              mSnackbar.a(3);
              mSnackbar.k();
            }
            return;
          } else if (result.contains(getString(R.string.notconnectedtotheprogram))) {
            if (ChatListFragment.getSnackbar() != null) {
              getSnackbar();
              d.b.a.a.a.b_2 mSnackbar =
                d.b.a.a.a.b_2.a(ChatListFragment.this.getActivity(), new d.b.a.a.a.a_2(), 2);
              mSnackbar.e(R.drawable.icon_msg);
              mSnackbar.f(Color.WHITE);
              mSnackbar.a("good_tag_name", 3, getActionCallback(ChatListFragment.this));
              mSnackbar.b(getString(R.string.Contacttheprogram));
              mSnackbar.e(R.drawable.ic_undo);
              mSnackbar.f(Color.BLUE);
              mSnackbar.a(result);
              mSnackbar.c(8500);
              mSnackbar.d(2);
              mSnackbar.b(d.b.a.a.a.e.d_2.a("F44336"));
              mSnackbar.a(3);
              mSnackbar.k();
            }
            return;
          }

          if (ChatListFragment.getSnackbar() != null) {
            getSnackbar();
            d.b.a.a.a.b_2 mSnackbar =
              d.b.a.a.a.b_2.a(ChatListFragment.this.getActivity(), new d.b.a.a.a.a_2(), 2);
            mSnackbar.e(R.drawable.icon_msg);
            mSnackbar.f(Color.WHITE);
            mSnackbar.a("good_tag_name", 2, getActionCallback(ChatListFragment.this));
            mSnackbar.b(getString(R.string.Re_enter));
            mSnackbar.e(R.drawable.ic_undo);
            mSnackbar.f(Color.BLUE);
            mSnackbar.a(result);
            // Other errors use 2750 in c() where the two branches above use 8500; the action id
            // passed with the callback is 2.
            mSnackbar.c(2750);
            mSnackbar.d(2);
            mSnackbar.b(d.b.a.a.a.e.d_2.a("F44336"));
            mSnackbar.a(3);
            mSnackbar.k();
          }
          return;
        } else {
          // On success the chat screen gets the ChatInfo made or found in doInBackground, plus the
          // jid.
          Intent intent = new Intent(ChatListFragment.this.getActivity(), ActivityChatDetails.class);
          intent.putExtra(ActivityChatDetails.contactExtraKey,
            TalkHub.chatStore.getChat(jid));
          intent.putExtra("jid", jid);
          startActivity(intent);
        }
      } catch (NullPointerException e) {
        e.printStackTrace();
      }

    }
  }

  /**
   * Rejoins a room by first sending it an unavailable presence, then joining again with a fresh
   * MultiUserChat. It follows the same error mapping as ConnectAndJoinTask, but always uses
   * currentAccount for the connection and the maps.
   */
  public class JoinRoomTask extends AsyncTask<Void, Void, String> {
    private String nickname = "";
    private String jid;
    private String password;

    @Override public void onPreExecute() {
      getSnackbar();
      ChatListFragment.setSnackbar(
        d.b.a.a.a.b_2.a(ChatListFragment.this.getActivity(), new d.b.a.a.a.a_2(), 3));
      if (getSnackbar() != null) {
        d.b.a.a.a.b_2 mSnackbar = getSnackbar();
        mSnackbar.e(R.drawable.icon_msg);
        mSnackbar.f(Color.WHITE);
        mSnackbar.a(getString(R.string.Joiningtheroom));
        mSnackbar.c(8500);
        mSnackbar.d(2);
        mSnackbar.b(d.b.a.a.a.e.d_2.a("9E9E9E"));
        mSnackbar.a(4);
        mSnackbar.k();
      }
    }

    public JoinRoomTask(String jid, String password) {
      this.jid = jid;
      String myAccount =
        MelodyService.currentAccount.equals("") ? RoomListFragment
          .findFirstAccountJid() : MelodyService.currentAccount;

      // The nickname is the local part with a trailing dot, so "bob@host" joins as "bob.".
      nickname = myAccount.split("\\@")[0] + ".";
      this.password = password;
    }

    @Override public String doInBackground(Void... params) {
      MultiUserChat muc;
      XMPPConnection connection = getService().getConnection(MelodyService.currentAccount);

      // Unlike ConnectAndJoinTask, a missing connection here returns the restart message, so
      // onPostExecute offers action 4.
      if (connection == null) {

        return getString(R.string.Restartthe_program);
      }
      // The unavailable presence is sent before the joined-rooms entry is cleared and the room is
      // rejoined.
      Presence presence = new Presence(Presence.Type.unavailable);
      presence.setTo(jid);
      connection.sendPacket(presence);

      while (getService().getJoinedRooms(MelodyService.currentAccount).containsKey(jid)) {
        getService().getJoinedRooms(MelodyService.currentAccount).remove(jid);
      }

      DiscussionHistory history = new DiscussionHistory();
      history.setMaxStanzas(0);
      try {
        muc = new MultiUserChat(connection, jid);
        muc.addParticipantStatusListener(new RoomParticipantStatusListener(MelodyService.currentAccount, jid));

        getService().getJoinedRooms(MelodyService.currentAccount).put(jid, muc);

        presence = new Presence(Presence.Type.available);
        presence.setStatus(getPrefs().getString("currentStatus", ""));
        presence.setMode(
          Presence.Mode.valueOf(getPrefs().getString("currentMode",
            "available")));
      } catch (IllegalStateException iException) {
        iException.printStackTrace();
        return iException.toString();
      }

      try {
        muc.join(nickname, password, history, 10000, presence);
        if (!getService().getRoomBookmarks(MelodyService.currentAccount).containsKey(jid)) {

          ContactPresence member = new ContactPresence(jid, nickname, password);

          getService().getRoomBookmarks(MelodyService.currentAccount).put(jid, member);
        }
      } catch (Exception xmppException) {
        try {
          if (xmppException.getLocalizedMessage() != null
            && xmppException.getLocalizedMessage().contains("400")) {
            return getString(R.string.Yournameisnotvalidforlogin);
          } else if (xmppException.getLocalizedMessage() != null
            && xmppException.getLocalizedMessage().contains("999")) {
            return getString(R.string.Thisnameisintheroom);
          } else if (xmppException.getLocalizedMessage() != null
            && xmppException.getLocalizedMessage().contains("Not connected to")) {
            return getString(R.string.notconnectedtotheprogram);
          } else {
            return xmppException.getLocalizedMessage();
          }
        } catch (IllegalStateException iException) {
          iException.printStackTrace();
        }
      }
      return null;
    }

    @Override public void onPostExecute(String result) {
      // Stored first, so that action 2 of actionCallback rejoins this jid.
      setSelectedJid(ChatListFragment.this, jid);
      try {
        if (ChatListFragment.getSnackbar() != null) {
          ChatListFragment.getSnackbar().a();
        }

        if (result != null) {
          if (result.contains(getString(R.string.Restartthe_program))) {
            if (ChatListFragment.getSnackbar() != null) {
              getSnackbar();
              d.b.a.a.a.b_2 mSnackbar =
                d.b.a.a.a.b_2.a(ChatListFragment.this.getActivity(), new d.b.a.a.a.a_2(), 2);
              mSnackbar.e(R.drawable.icon_msg);
              mSnackbar.f(Color.WHITE);
              mSnackbar.a("good_tag_name", 4, getActionCallback(ChatListFragment.this));
              mSnackbar.b(getString(R.string.Restart));
              mSnackbar.e(R.drawable.ic_undo);
              mSnackbar.f(Color.BLUE);
              mSnackbar.a(result);
              mSnackbar.c(8500);
              mSnackbar.d(2);
              mSnackbar.b(d.b.a.a.a.e.d_2.a("F44336"));
              mSnackbar.a(3);
              mSnackbar.k();
            }
            return;
          } else if (result.contains(getString(R.string.notconnectedtotheprogram))) {
            if (ChatListFragment.getSnackbar() != null) {
              getSnackbar();
              d.b.a.a.a.b_2 mSnackbar =
                d.b.a.a.a.b_2.a(ChatListFragment.this.getActivity(), new d.b.a.a.a.a_2(), 2);
              mSnackbar.e(R.drawable.icon_msg);
              mSnackbar.f(Color.WHITE);
              mSnackbar.a("good_tag_name", 3, getActionCallback(ChatListFragment.this));
              mSnackbar.b(getString(R.string.Contacttheprogram));
              mSnackbar.e(R.drawable.ic_undo);
              mSnackbar.f(Color.BLUE);
              mSnackbar.a(result);
              mSnackbar.c(8500);
              mSnackbar.d(2);
              mSnackbar.b(d.b.a.a.a.e.d_2.a("F44336"));
              mSnackbar.a(3);
              mSnackbar.k();
            }
            return;
          }

          if (ChatListFragment.getSnackbar() != null) {
            ChatListFragment.getSnackbar();
            d.b.a.a.a.b_2 mSnackbar =
              d.b.a.a.a.b_2.a(ChatListFragment.this.getActivity(), new d.b.a.a.a.a_2(), 2);
            mSnackbar.e(R.drawable.icon_msg);
            mSnackbar.f(Color.WHITE);
            mSnackbar.a("good_tag_name", 2, getActionCallback(ChatListFragment.this));
            mSnackbar.b(getString(R.string.Re_enter));
            mSnackbar.e(R.drawable.ic_undo);
            mSnackbar.f(Color.BLUE);
            mSnackbar.a(result);
            mSnackbar.c(2750);
            mSnackbar.d(2);
            mSnackbar.b(d.b.a.a.a.e.d_2.a("F44336"));
            mSnackbar.a(3);
            mSnackbar.k();
          }
          return;
        } else {
          // On success the chat screen gets the account and the jid, not a ChatInfo.
          Intent intent = new Intent(ChatListFragment.this.getActivity(), ActivityChatDetails.class);
          intent.putExtra("account", getAccountJid());
          intent.putExtra("jid", jid);
          startActivity(intent);
        }
      } catch (NullPointerException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Rebuilds the chat list from the message table when the user swipes to refresh. Rows are built
   * in the background, then merged into TalkHub.chatItems inside a runnable handed to
   * service.post.
   */
  public class LoadChatsTask extends AsyncTask<String, Void, Void> {
    @Override public Void doInBackground(String... params) {
      try {
        ChatListFragment.setService(MelodyService.getInstance());

        // The subquery keeps only the row with the highest _id for each jid, so each conversation
        // yields one row: its latest message.
        Cursor ci = ChatListFragment.this.getActivity().getContentResolver()
          .query(MelodyProvider.MESSAGES_URI,
            null, "_id IN (SELECT MAX(_id)\n" +
              "                 FROM msg\n" +
              "                 GROUP BY jid)", null, "id");

        final List<ContactItem> items = new ArrayList<>();
        if (ci != null && ci.getCount() > 0) {

          ci.moveToFirst();
          do {
            String jid = ci.getString(ci.getColumnIndex("jid"));
            String body = ci.getString(ci.getColumnIndex("body"));
            String time = ci.getString(ci.getColumnIndex("stamp"));
            int unreadCount = ci.getInt(ci.getColumnIndex("cot"));
            ci.getString(ci.getColumnIndex("received"));

            // Only jids not yet in chatItems become rows, so refreshing never replaces a row
            // already in the list.
            if (TalkHub.chatItems.get(jid) == null) {
              final ContactItem item = new ContactItem();

              String roomName;
              // Each jid is put in one of three groups: room rows are named by parseName, user
              // rows show the whole jid, and chatroom rows are named from parseResource.
              if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
                roomName = StringUtils.parseName(jid);

                String currentRoomPath = AppPaths.roomsDir + "/" + jid.replace("/", "%");
                File folder = new File(currentRoomPath);
                boolean success = folder.exists();
                item.type = ContactItem.ContactType.room;
              } else if (!jid.contains("conference") || StringUtils.parseResource(jid) == "") {
                roomName = jid;
                item.type = ContactItem.ContactType.user;
              } else {
                roomName = StringUtils.parseResource(jid + "/" + StringUtils.parseName(jid));
                item.type = ContactItem.ContactType.chatroom;
              }

              // The unread count comes from the "cot" column, the status line is the latest
              // message body, and lastSeen is its formatted stamp.
              item.unreadCount = unreadCount;
              item.jid = jid;
              item.name = roomName;
              item.statusText = body;
              item.lastSeen = TimeFormatter.format(time);
              items.add(item);
            }
          } while (ci.moveToNext());
        }
        ci.close();

        // list and byJid are updated together in this posted runnable, and the byJid check skips
        // jids added after the background scan. The adapter refresh is posted again after the
        // merge.
        service.post(new Runnable() {
          @Override public void run() {
            for (ContactItem item : items) {
              if (TalkHub.chatItems.byJid.containsKey(item.jid)) {
                continue;
              }

              TalkHub.chatItems.list.add(item);
              TalkHub.chatItems.byJid.put(item.jid, item);
            }

            service.post(new Runnable() {
              @Override public void run() {
                chatAdapter.notifyDataSetChanged();
              }
            });
          }
        });
      } catch (NullPointerException | IllegalStateException e) {
        e.printStackTrace();
      }
      return null;
    }

    /**
     * Runs once doInBackground returns, which can happen before the posted merge has run; it only
     * stops the refresh indicator.
     */
    @Override public void onPostExecute(Void result) {
      super.onPostExecute(result);
      if (getRefreshLayout(ChatListFragment.this) != null) {
        getRefreshLayout(ChatListFragment.this).setRefreshing(false);
      }
    }

    @Override public void onPreExecute() {
      super.onPreExecute();
    }
  }

  /**
   * Uses currentAccount when it is longer than three characters, so an empty value ("" has length
   * 0) falls back to the first row whose enabled column is '1'. It returns null when no such row
   * exists, and it relies on the static service already being set.
   */
  public static String getAccountJid() {
    String account;
    if (MelodyService.currentAccount.length() > 3) {
      account = MelodyService.currentAccount;
    } else {
      Cursor accountCursor = service.getContentResolver()
        .query(MelodyProvider.ACCOUNTS_URI,
        null, "enabled = '1'", null, null);
      if (accountCursor != null && accountCursor.getCount() > 0) {

        accountCursor.moveToFirst();
        account = accountCursor.getString(accountCursor.getColumnIndex("jid")).trim();
        accountCursor.close();
      } else {
        account = null;
        if (accountCursor != null) accountCursor.close();
      }
    }
    return account;
  }

  /**
   * Drops this fragment from TalkHub.events. onResume and onCreateView register it again with 1230.
   */
  @Override public void onDestroyView() {
    super.onDestroyView();
    TalkHub.events.removeListener(this);
  }

  /**
   * Events stop reaching this fragment while it is paused; onResume registers it again.
   */
  @Override public void onPause() {
    super.onPause();
    TalkHub.events.removeListener(this);
  }

  /**
   * The posted refresh shows changes that were made to TalkHub.chatItems while the fragment was
   * paused.
   */
  @Override public void onResume() {
    super.onResume();
    service.post(new Runnable() {
      @Override public void run() {
        chatAdapter.notifyDataSetChanged();
      }
    });

    TalkHub.events.addListener(this, 1230);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {

    // The static service, prefs and adapter are set here before anything else uses them. Many
    // static methods and tasks in this class depend on that.
    service = MelodyService.getInstance();

    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

    // The adapter wraps TalkHub.chatItems.list itself, so rows added by LoadChatsTask or removed
    // by the delete option appear after notifyDataSetChanged without a new adapter.
    chatAdapter = new ContactListAdapter(TalkHub.chatItems.list, getActivity(), true, true);

    View rootView = inflater.inflate(R.layout.chatsnew, null);

    chatList = (ListView) rootView.findViewById(R.id.users_chats);

    chatAdapter.notifyDataSetChanged();
    coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.snackbarCoordinatorLayout);
    chatList.setCacheColorHint(0xFFFF1C1A);

    refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
    refreshLayout.setOnRefreshListener(this);
    refreshLayout.setColorScheme(R.color.blue, R.color.blue2, R.color.blue3, R.color.blue3);

    chatList.setDividerHeight(1);

    chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
        setSelectedChat(ChatListFragment.this, (ContactItem) parent.getItemAtPosition(position));
        String jid = getSelectedChat(ChatListFragment.this).jid;

        ChatInfo chatInfo;
        Intent intent;
        // A room row with no bookmark for currentAccount is joined first through
        // ConnectAndJoinTask, which opens the chat on success; all other rows open
        // ActivityChatDetails straight away.
        if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {

          ChatListFragment.setService(MelodyService.getInstance());
          if (!getService().getRoomBookmarks(MelodyService.currentAccount).containsKey(jid)) {

            setRoomJid(ChatListFragment.this, jid);
            new ConnectAndJoinTask(getRoomJid(ChatListFragment.this), "").execute();
            return;
          }

          chatInfo = TalkHub.chatStore.getChat(getSelectedChat(ChatListFragment.this).jid);
          intent = new Intent(ChatListFragment.this.getActivity(), ActivityChatDetails.class);
        } else {
          chatInfo = TalkHub.chatStore.getChat(getSelectedChat(ChatListFragment.this).jid);
          intent = new Intent(ChatListFragment.this.getActivity(), ActivityChatDetails.class);
        }

        intent.putExtra(ActivityChatDetails.contactExtraKey, chatInfo);
        intent.putExtra("jid", getSelectedChat(ChatListFragment.this).jid);
        startActivity(intent);
      }
    });

    // Stores the pressed item as selectedChat, then opens the options sheet for its jid; returning
    // true stops the press from also counting as a click.
    chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override public boolean onItemLongClick(AdapterView<?> parent, View view,
        int position, long id) {
        ChatListFragment.setService(MelodyService.getInstance());
        setSelectedChat(ChatListFragment.this, (ContactItem) parent.getItemAtPosition(position));

        showChatMenu(ChatListFragment.this, getSelectedChat(ChatListFragment.this).jid, MelodyService.currentAccount, getSelectedChat(ChatListFragment.this).name);
        return true;
      }
    });
    chatList.setAdapter(chatAdapter);
    chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {}

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                           int totalItemCount) {}
    });

    TalkHub.events.addListener(this, 1230);
    return rootView;
  }

  /**
   * Each handled event posts an adapter refresh; event 4 comes from the delete option in
   * showChatOptions, and other event numbers are ignored.
   */
  @Override public void onTalkEvent(int event, String realJid, Bundle arg,
    ChatActionListener chatActionListener) {
    Log.e("eventevent111", String.valueOf(event));
    switch (event) {
      case 5:
        service.post(new Runnable() {
          @Override public void run() {
            chatAdapter.notifyDataSetChanged();
          }
        });
        // event 5 falls through and refreshes a second time
      case 266:
        service.post(new Runnable() {
          @Override public void run() {
            chatAdapter.notifyDataSetChanged();
          }
        });
        break;
      case 4:
        service.post(new Runnable() {
          @Override public void run() {
            chatAdapter.notifyDataSetChanged();
          }
        });
        break;
    }
  }

  /**
   * Every swipe starts a new LoadChatsTask, whose onPostExecute turns the refresh indicator off.
   */
  @Override public void onRefresh() {
    new ChatListFragment.LoadChatsTask().execute();
  }

  @Override public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    d.b.a.a.a.b_2.a(bundle);
  }
}
