/*
 * Keeps the enabled account logged in: it reads the account row from MelodyProvider, logs in on a
 * single worker thread, and registers listeners that route the connection's messages, presences,
 * version queries and file offers. Messages received or sent pass through store, which writes a
 * msg row and then, on the main thread, extends the open chat's list, refreshes the
 * TalkHub.chatItems row and dispatches event 4. Screens reach the running service through
 * getInstance, which is set in onCreate and cleared in onDestroy. Most per-account state lives in
 * concurrent maps keyed by the bare account jid, and close or disconnect forget the rooms and
 * bookmarks of the accounts they end.
 */
package info.fennero.android.nawrs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import info.fennero.R;
import info.fennero.android.AvatarHelper;
import info.fennero.android.ContactPresence;
import info.fennero.android.MessageSender;
import info.fennero.android.Chats.ActivityChatDetails;
import info.fennero.android.Chats.ChatActionListener;
import info.fennero.android.Chats.ChatUtils;
import info.fennero.android.AppPaths;
import info.fennero.android.activity.filetransfer.ReceiveFileActivity;
import info.fennero.android.chatlist.ContactItem;
import info.fennero.android.connection.ConnectionListener;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.model.ChatInfo;
import info.fennero.android.session.UserInfo;
import info.fennero.android.talk.ChatEventListener;
import info.fennero.android.talk.MeloDyTalkApp;
import info.fennero.android.talk.TalkHub;
import info.fennero.android.util.TimeFormatter;
import other.melody.ejabberd.Roster;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.filetransfer.FileTransferListener;
import other.melody.xmpp.filetransfer.FileTransferManager;
import other.melody.xmpp.filetransfer.FileTransferRequest;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.Version;

/**
 * The connection service: logs the enabled account in, keeps its roster, presences, rooms and chats, stores
 * messages in MelodyProvider's msg table and tells the screens through broadcasts and TalkHub.events
 * (4 = a chat's messages changed, 5 = presence / chat state, 64 = error text).
 */
public class MelodyService extends Service {
	/**
	 * Broadcast action sent after a login and after disconnect, so screens re-read the connection
	 * state.
	 */
	public static final String UPDATE = "info.fennero.android.UPDATE";
	/**
	 * Broadcast action sent for each received message, with the chat's jid.
	 */
	public static final String NEW_MESSAGE = "info.fennero.android.NEW_MESSAGE";
	public static final String PRESENCE_CHANGED = "info.fennero.android.PRESENCE_CHANGED";
	/**
	 * Broadcast action for a failed login that no login screen waits for; the text is in the
	 * "error" extra.
	 */
	public static final String ERROR = "info.fennero.android.ERROR";
	public static final String CONNECTION_CLOSED = "info.fennero.android.CONNECTION_CLOSED";
	/**
	 * Broadcast action for a taken SIP call; see handleIncomingCall for its extras.
	 */
	public static final String INCOMING_CALL = "info.fennero.android.INCOMING_CALL";

	/**
	 * Namespace of chat state elements; also the key onMessage uses to spot a bodyless state
	 * message.
	 */
	private static final String CHAT_STATES = "http://jabber.org/protocol/chatstates";
	/**
	 * Namespace of delivery receipts: the "request" sent with each message and the "received"
	 * answer with its id.
	 */
	private static final String RECEIPTS = "urn:xmpp:receipts";
	private static final String CAPS = "http://jabber.org/protocol/caps";
	/**
	 * Node announced in this client's own caps element on every presence it builds.
	 */
	private static final String CAPS_NODE = "http://app.example/caps";
	/**
	 * Id of the notification channel all message notifications use.
	 */
	private static final String CHANNEL = "messages";

	/**
	 * Set in onCreate and cleared in onDestroy only when it still points at this service, so a
	 * newer instance is not erased.
	 */
	private static MelodyService instance;

	/** Bare jid of the enabled account; "" when there is none. */
	public static String currentAccount = "";
	/** 1 while a login started from the login screen waits for its result. */
	public static int loginState;

	/** Set when a presence could not be sent; the screens send lastPresence again on resume. */
	public boolean presenceChanged;
	/**
	 * The last presence built by setPresence, sent or not; its type and mode decide whether the
	 * next one counts as a mode change.
	 */
	public Presence lastPresence = new Presence(Presence.Type.available);

	/**
	 * Live connections by bare account jid; an entry is added only after a successful login.
	 */
	public final Map<String, XMPPConnection> connections = new ConcurrentHashMap<String, XMPPConnection>();
	/**
	 * The ConnectionListener of each account, kept so close and drop can detach it from the
	 * connection.
	 */
	private final Map<String, ConnectionListener> connectionListeners = new ConcurrentHashMap<String, ConnectionListener>();
	/**
	 * Per account, the rooms joined or being joined, by room jid.
	 */
	private final Map<String, Map<String, MultiUserChat>> joinedRooms = new ConcurrentHashMap<String, Map<String, MultiUserChat>>();
	private final Map<String, Map<String, ContactPresence>> roomBookmarks = new ConcurrentHashMap<String, Map<String, ContactPresence>>();
	/**
	 * Chat message lists by key(account, jid); store appends to a list only when the chat is open
	 * or its list is already filled.
	 */
	private final Map<String, List<ChatActionListener>> messages = new ConcurrentHashMap<String, List<ChatActionListener>>();
	private final Map<String, Set<String>> openChats = new ConcurrentHashMap<String, Set<String>>();
	/**
	 * Drafts keyed by chat jid alone, without the account.
	 */
	private final Map<String, String> drafts = new ConcurrentHashMap<String, String>();
	/**
	 * Caps nodes by the full jid that announced them; dropped when that resource goes unavailable.
	 */
	private final Map<String, String> capsNodes = new ConcurrentHashMap<String, String>();
	/**
	 * When each bare jid was last seen going unavailable, in epoch milliseconds.
	 */
	private final Map<String, Long> lastSeen = new ConcurrentHashMap<String, Long>();
	private final Map<String, SipManager> sipManagers = new ConcurrentHashMap<String, SipManager>();
	private final Hashtable<String, Bitmap> avatarCache = new Hashtable<String, Bitmap>();
	private final List<String> selectedItems = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * One thread, so logins, reconnects, closes and room leaves run one after another and never
	 * overlap.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * "me" stands for no chat on screen; received messages whose jid equals this value count as
	 * seen.
	 */
	private String activeChat = "me";
	/** Set by disconnect() until the next login, while the closed connections shut down. */
	private volatile boolean offline;
	/** Set while a connect() waits for its login. */
	private volatile boolean connecting;
	private FileTransferRequest fileTransferRequest;
	private AvatarHelper avatarHelper;

	static {
		// Registered in the static initializer, before any connection exists, so the first parsed
		// packet already uses these providers.
		ProviderManager providers = ProviderManager.getInstance();
		providers.addExtensionProvider("received", RECEIPTS, new AttributeExtension.Provider());
		providers.addExtensionProvider("request", RECEIPTS, new AttributeExtension.Provider());
		providers.addExtensionProvider("c", CAPS, new AttributeExtension.Provider());
	}

	public static MelodyService getInstance() {
		return instance;
	}

	/** Registered for the service's life; the sticky broadcast delivered at registration is the one it skips. */
	private final info.fennero.android.receivers.NetworkStateReceiver networkReceiver =
			new info.fennero.android.receivers.NetworkStateReceiver();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		MeloDyTalkApp.prepareContext(this);
		String account = readAccount("jid");
		// The stored jid may carry a resource; only the bare part becomes currentAccount, and ""
		// means no enabled account.
		currentAccount = account == null ? "" : StringUtils.parseBareAddress(account);
		// The chat list is filled from the database before any login.
		refresh();
		registerReceiver(networkReceiver, new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start request checks the connection, and START_STICKY has the system restart the
		// service after it is killed.
		checkState();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Disconnect first: it queues the closing on the worker, which shutdown then lets finish
		// before the thread ends.
		disconnect();
		worker.shutdown();
		if (instance == this) {
			instance = null;
		}
		// The network receiver registered in onCreate is removed here.
		unregisterReceiver(networkReceiver);
		super.onDestroy();
	}

	// ---------------------------------------------------------------- threads

	/** Runs the task on the main thread. */
	public void post(Runnable task) {
		mainHandler.post(task);
	}

	/** Runs the task on the service's worker thread, one task after the other. */
	public void runInBackground(Runnable task) {
		worker.execute(task);
	}

	// ---------------------------------------------------------------- account and connection

	/** A column of the enabled account row, or null when there is no such row. */
	private String readAccount(String column) {
		Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// Only the first enabled row is read; a missing column makes getColumnIndex return -1
			// and getString fail.
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
		} finally {
			cursor.close();
		}
	}

	public void addAccount(String jid) {
		currentAccount = StringUtils.parseBareAddress(jid);
	}

	public boolean isConnected() {
		XMPPConnection connection = getConnection(currentAccount);
		// The offline flag makes this false at once after disconnect, while the worker is still
		// closing the connection.
		return !offline && connection != null && connection.isConnected() && connection.isAuthenticated();
	}

	public XMPPConnection getConnection(String account) {
		return account == null ? null : connections.get(account);
	}

	public Collection<XMPPConnection> getConnections() {
		return connections.values();
	}

	public void putConnection(String key, XMPPConnection connection) {
		connections.put(key, connection);
	}

	public ConnectionListener getConnectionListener(String account) {
		return account == null ? null : connectionListeners.get(account);
	}

	/** Connects and logs in the enabled account, off the main thread. */
	public void connect() {
		// The flag is raised before queueing, so a checkState arriving meanwhile does not queue a
		// second login; the finally clears it even when login throws.
		connecting = true;
		runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					login();
				} finally {
					connecting = false;
				}
			}
		});
	}

	/** Drops the current connection and logs in the enabled account again. */
	public void reconnect() {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				// Close and login run in the same task, so no other worker task can slip between
				// them.
				close(currentAccount);
				login();
			}
		});
	}

	/** Checks the connection and connects again when it is gone. */
	public void checkState() {
		// A new login starts only when none is pending, the account is not connected and an
		// enabled account row exists.
		if (!connecting && !isConnected() && readAccount("jid") != null) {
			connect();
		}
	}

	private void login() {
		String jid = readAccount("jid");
		if (jid == null) {
			return;
		}
		final String account = StringUtils.parseBareAddress(jid.trim());
		currentAccount = account;
		XMPPConnection old = connections.get(account);
		// A live, logged-in connection is reused: the login screen gets success and nothing is
		// rebuilt.
		if (old != null && !offline && old.isConnected() && old.isAuthenticated()) {
			loginResult(true, account);
			return;
		}
		// Any stale connection, its listener, rooms and bookmarks are dropped before the new one
		// is built.
		close(account);
		String server = readAccount("server");
		String port = readAccount("port");
		String resource = readAccount("resource");
		// An empty server falls back to the account's domain and an empty port to 5222; the
		// service name is always the account's domain.
		ConnectionConfiguration config = new ConnectionConfiguration(
				server == null || server.length() == 0 ? StringUtils.parseServer(account) : server,
				port == null || port.length() == 0 ? 5222 : Integer.parseInt(port), StringUtils.parseServer(account));
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setSASLAuthenticationEnabled(true);
		config.setCompressionEnabled(false);
		// The library does not reconnect by itself; checkState and reconnect are the way back
		// after a drop.
		config.setReconnectionAllowed(false);
		// No automatic presence at login; sendPresence below sends one built from the stored
		// status and mode with the caps element.
		config.setSendPresence(false);
		XMPPConnection connection = new XMPPConnection(config);
		try {
			connection.connect();
			// Listeners are added before login, so no packet arriving just after authentication is
			// missed.
			listen(account, connection);
			connection.login(StringUtils.parseName(account), readAccount("password"), resource);
		} catch (XMPPException e) {
			// drop, not close: the new connection is not in connections yet.
			drop(account, connection);
			loginResult(false, errorText(e));
			return;
		} catch (RuntimeException e) {
			drop(account, connection);
			loginResult(false, String.valueOf(e.getMessage()));
			return;
		}
		// The connection becomes visible to getConnection only after a login that succeeded.
		connections.put(account, connection);
		offline = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored status and mode are sent with priority 0; an unknown mode name sends
		// unavailable.
		sendPresence(prefs.getString("currentStatus", ""), prefs.getString("currentMode", "available"), 0);
		loginResult(true, account);
		sendBroadcast(new Intent(UPDATE));
		updateStatusIconSoon();
	}

	/**
	 * The main screen's status icon follows a login and a mode change sent (its resend of the same mode does not).
	 * A login that also changes the mode asks twice before the main thread runs it: it runs once.
	 */
	private void updateStatusIconSoon() {
		mainHandler.removeCallbacks(statusIconUpdate);
		post(statusIconUpdate);
	}

	private final Runnable statusIconUpdate = new Runnable() {
		@Override
		public void run() {
			// A runnable queued by a service that has since been destroyed does nothing.
			if (instance == MelodyService.this) {
				MainActivity.updateStatusIcon();
			}
		}
	};

	/** Closes a connection whose login failed, without telling the screens. */
	private void drop(String account, XMPPConnection connection) {
		ConnectionListener listener = connectionListeners.get(account);
		if (listener != null) {
			connection.removeConnectionListener(listener);
		}
		if (connection.isConnected()) {
			// Only a connection that is still open is disconnected; the account's maps are left
			// untouched.
			connection.disconnect();
		}
	}

	/** The text of a failed login; a refused SASL login carries the not-authorized code (401). */
	private static String errorText(XMPPException e) {
		if (e.getXMPPError() != null) {
			// A server error condition wins; otherwise the exception message decides.
			return e.getXMPPError().toString();
		}
		String message = e.getMessage() == null ? "" : e.getMessage();
		// A message starting with "SASL authentication" gets the not-authorized error text put in
		// front, so the screens can tell a refused password from other failures.
		if (message.startsWith("SASL authentication")) {
			return new XMPPError(XMPPError.Condition.not_authorized).toString() + " " + message;
		}
		return message;
	}

	private void loginResult(final boolean success, final String text) {
		// Without a waiting login screen, only failures are reported, as the ERROR broadcast;
		// successes are silent.
		if (loginState != 1) {
			if (!success) {
				Intent intent = new Intent(ERROR);
				intent.putExtra("error", text);
				sendBroadcast(intent);
			}
			return;
		}
		// The state is reset before posting, so exactly one callback reaches the login screen for
		// this login.
		loginState = 0;
		post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					rxsem.onLoginSuccess(MelodyService.this, text);
				} else {
					rxsem.onLoginError(MelodyService.this, text);
				}
			}
		});
	}

	/** Forgets the connection of an account whose login failed. */
	public void onLoginFailed(String jid) {
		// A name without "@" gets a fixed domain appended before the bare jid is taken.
		final String account = StringUtils.parseBareAddress(jid.contains("@") ? jid : jid + "@messenger.example");
		runInBackground(new Runnable() {
			@Override
			public void run() {
				close(account);
			}
		});
	}

	/** Closes an account's connection without telling the screens. */
	private void close(String account) {
		// The maps are emptied first, so getters report no connection even while the disconnect
		// runs.
		XMPPConnection connection = connections.remove(account);
		ConnectionListener listener = connectionListeners.get(account);
		joinedRooms.remove(account);
		roomBookmarks.remove(account);
		if (connection != null) {
			if (listener != null) {
				connection.removeConnectionListener(listener);
			}
			if (connection.isConnected()) {
				// An unavailable presence goes out with the disconnect, so contacts see the
				// account leave.
				connection.disconnect(new Presence(Presence.Type.unavailable));
			}
		}
	}

	/**
	 * Logs out every account and tells the screens the connection is closed. The closed connections stay known
	 * (getConnection), so a later connect() can bring them back.
	 */
	public void disconnect() {
		// Offline is set first, so isConnected is false immediately and checkState will reconnect
		// on its next call.
		offline = true;
		final List<XMPPConnection> closing = new ArrayList<XMPPConnection>();
		for (Map.Entry<String, XMPPConnection> entry : connections.entrySet()) {
			joinedRooms.remove(entry.getKey());
			roomBookmarks.remove(entry.getKey());
			ConnectionListener listener = connectionListeners.get(entry.getKey());
			if (listener != null) {
				// Detaching the listener keeps these intentional closes from reaching it.
				entry.getValue().removeConnectionListener(listener);
			}
			closing.add(entry.getValue());
		}
		// After onDestroy shuts the worker down, execute would throw, so no closing task is queued
		// then.
		if (!worker.isShutdown()) {
			runInBackground(new Runnable() {
				@Override
				public void run() {
					for (XMPPConnection connection : closing) {
						if (connection.isConnected()) {
							connection.disconnect(new Presence(Presence.Type.unavailable));
						}
					}
				}
			});
		}
		Intent closed = new Intent(CONNECTION_CLOSED);
		closed.putExtra("msg", "");
		// Both broadcasts go out at once, before the connections have actually closed on the
		// worker.
		sendBroadcast(closed);
		sendBroadcast(new Intent(UPDATE));
	}

	/** Registers the listeners of a freshly connected account. */
	private void listen(final String account, final XMPPConnection connection) {
		ConnectionListener listener = new ConnectionListener(this);
		// Stored under the account so drop and close can detach it later.
		connectionListeners.put(account, listener);
		connection.addConnectionListener(listener);
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				// The type filter guarantees the cast; the account rides along so rooms and chats
				// are looked up per account.
				onMessage(account, (Message) packet);
			}
		}, new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				onPresence(account, (Presence) packet);
			}
		}, new PacketTypeFilter(org.jivesoftware.smack.packet.Presence.class));
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				answerVersion(connection, (Version) packet);
			}
		}, new PacketTypeFilter(Version.class));
		new FileTransferManager(connection).addFileTransferListener(new FileTransferListener() {
			@Override
			public void fileTransferRequest(FileTransferRequest request) {
				// Only the latest offer is kept; a newer one replaces it before
				// ReceiveFileActivity reads it.
				fileTransferRequest = request;
				Intent intent = new Intent(MelodyService.this, ReceiveFileActivity.class);
				// A new task flag is needed to start an activity from a service context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	/** Answers a software version query (XEP-0092). */
	private void answerVersion(XMPPConnection connection, Version query) {
		// Only queries are answered; results and errors of version IQs are ignored.
		if (query.getType() != IQ.Type.GET) {
			return;
		}
		IQ reply = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns=\"jabber:iq:version\"><name>" + getString(R.string.app_name)
						+ "</name><version>2.2.2</version><os>Android</os></query>";
			}
		};
		reply.setType(IQ.Type.RESULT);
		// The reply reuses the query's packet id and goes back to its sender, so the asker can
		// match it.
		reply.setPacketID(query.getPacketID());
		reply.setTo(query.getFrom());
		connection.sendPacket(reply);
	}

	// ---------------------------------------------------------------- roster and presence

	public Roster getRoster(String account) {
		XMPPConnection connection = getConnection(account);
		return connection == null ? null : new Roster(connection);
	}

	/** Adds the contact to the roster with the name and group given, which asks for its presence. */
	public void addContact(String account, final String jid, final String name, final String group) {
		final XMPPConnection connection = getConnection(account);
		if (connection == null) {
			return;
		}
		runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// An empty or null group adds the entry with no group.
					connection.getRoster().createEntry(jid, name,
							group == null || group.length() == 0 ? null : new String[]{group});
				} catch (Exception e) {
					// Failures go to the bus as event 64, since this runs on the worker thread
					// with no screen to show them.
					error(e.getMessage());
				}
			}
		});
	}

	/** The presence of a full jid, or the best presence of a bare jid; null when none is known. */
	public Presence getPresence(String account, String jid) {
		Roster roster = getRoster(account);
		if (roster == null || jid == null) {
			return null;
		}
		String bare = StringUtils.parseBareAddress(jid);
		Presence best = null;
		for (Iterator<Presence> i = roster.getPresences(bare); i.hasNext(); ) {
			Presence presence = i.next();
			// For a full jid only the exact resource's presence is returned; when it is absent the
			// result is null.
			if (!bare.equals(jid)) {
				if (jid.equals(presence.getFrom())) {
					return presence;
				}
			} else if (best == null || (presence.isAvailable() && (!best.isAvailable()
					|| presence.getPriority() > best.getPriority()))) {
				best = presence;
			}
		}
		return best;
	}

	/** The status text of a contact; when it went offline while we watched, "last seen" with the time. */
	public String getStatusText(String account, String jid) {
		Presence presence = getPresence(account, jid);
		// An available contact shows its status text, or "" when it has none.
		if (presence != null && presence.isAvailable()) {
			return presence.getStatus() == null ? "" : presence.getStatus();
		}
		// The last-seen time is recorded only while the service watches presences, so it is
		// missing after a restart.
		Long time = jid == null ? null : lastSeen.get(StringUtils.parseBareAddress(jid));
		if (time != null) {
			return getString(R.string.Thelasttimetheclockappeared) + " "
					+ new SimpleDateFormat("HH:mm", Locale.US).format(new Date(time));
		}
		// Offline with no recorded time falls back to the unavailable presence's own status.
		return presence == null || presence.getStatus() == null ? "" : presence.getStatus();
	}

	/** The entity caps node the contact announced (full jid, or any resource of a bare jid). */
	public String getCapsNode(String account, String jid) {
		if (jid == null) {
			return null;
		}
		String node = capsNodes.get(jid);
		// A full jid is looked up exactly; a bare jid falls back to the first stored resource of
		// that address, in map order.
		if (node != null || jid.contains("/")) {
			return node;
		}
		for (Map.Entry<String, String> entry : capsNodes.entrySet()) {
			if (StringUtils.parseBareAddress(entry.getKey()).equals(jid)) {
				return entry.getValue();
			}
		}
		return null;
	}

	public AvatarHelper getAvatarHelper() {
		// Created on first use and reused after.
		if (avatarHelper == null) {
			avatarHelper = new AvatarHelper(this);
		}
		return avatarHelper;
	}

	public Hashtable<String, Bitmap> getAvatarCache() {
		return avatarCache;
	}

	private void onPresence(String account, Presence presence) {
		String from = presence.getFrom();
		if (from == null) {
			return;
		}
		String bare = StringUtils.parseBareAddress(from);
		PacketExtension caps = presence.getExtension("c", CAPS);
		// Only a caps element carrying a node attribute is stored, under the full sending jid.
		if (caps instanceof AttributeExtension && ((AttributeExtension) caps).get("node") != null) {
			capsNodes.put(from, ((AttributeExtension) caps).get("node"));
		}
		if (presence.getType() == Presence.Type.unavailable) {
			// Going unavailable drops that resource's caps node and records the time for
			// getStatusText.
			capsNodes.remove(from);
			lastSeen.put(bare, System.currentTimeMillis());
		}
		Bundle extras = new Bundle();
		extras.putString("jid", bare);
		// Screens hear the change twice: as event 5 on the bus and as the PRESENCE_CHANGED
		// broadcast, both with the bare jid.
		TalkHub.events.dispatch(5, "PRESENCE_CHANGED", extras, null);
		Intent intent = new Intent(PRESENCE_CHANGED);
		intent.putExtra("jid", bare);
		sendBroadcast(intent);
	}

	/** Sends the current account's presence (mode by name; a name that is no mode sends unavailable). */
	public void sendPresence(String status, String mode, int priority) {
		setPresence(currentAccount, status, mode, priority);
	}

	public void setPresence(String account, String status, String mode, int priority) {
		Presence presence;
		try {
			presence = new Presence(Presence.Type.available);
			// valueOf throws IllegalArgumentException for an unknown name and NullPointerException
			// for null; both turn the presence into unavailable.
			presence.setMode(Presence.Mode.valueOf(mode));
		} catch (IllegalArgumentException | NullPointerException e) {
			presence = new Presence(Presence.Type.unavailable);
		}
		presence.setStatus(status);
		presence.setPriority(priority);
		presence.addExtension(new AttributeExtension("c", CAPS, "node", CAPS_NODE, "ver", "2.2.2"));
		// Compared before lastPresence is replaced; a resend of the same type and mode is no
		// change and leaves the icon alone.
		boolean modeChanged = presence.getType() != lastPresence.getType() || presence.getMode() != lastPresence.getMode();
		lastPresence = presence;
		XMPPConnection connection = getConnection(account);
		// Without an authenticated connection the presence is kept in lastPresence and flagged, so
		// the screens can send it again later.
		if (connection == null || !connection.isAuthenticated()) {
			presenceChanged = true;
			return;
		}
		presenceChanged = false;
		connection.sendPacket(presence);
		for (MultiUserChat chat : getJoinedRooms(account).values()) {
			if (chat.isJoined()) {
				// Each joined room gets its own presence, addressed to the room and our nickname,
				// with type, mode and status but without priority or caps.
				Presence roomPresence = new Presence(presence.getType());
				roomPresence.setMode(presence.getMode());
				roomPresence.setStatus(status);
				roomPresence.setTo(chat.getRoom() + "/" + chat.getNickname());
				connection.sendPacket(roomPresence);
			}
		}
		if (modeChanged) {
			updateStatusIconSoon();
		}
	}

	/** Sends the status text again with the stored mode. */
	public void updateStatus(String status) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		sendPresence(status, prefs.getString("currentMode", "available"), 0);
	}

	/** Stores a value in the default preferences under its own type. */
	public void savePreference(String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// The runtime type picks the editor method; any other object is stored as its string, and
		// null removes nothing but stores a null string.
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			editor.putString(key, value == null ? null : value.toString());
		}
		editor.apply();
	}

	// ---------------------------------------------------------------- rooms

	/** The rooms (MultiUserChat by room jid) the account has joined or is joining. */
	public Map<String, MultiUserChat> getJoinedRooms(String account) {
		// A null account maps to the "" key; the map is created on first request, so this never
		// returns null.
		String key = account == null ? "" : account;
		Map<String, MultiUserChat> rooms = joinedRooms.get(key);
		if (rooms == null) {
			rooms = new ConcurrentHashMap<String, MultiUserChat>();
			joinedRooms.put(key, rooms);
		}
		return rooms;
	}

	/** The rooms joined with success: room jid, nickname and password. */
	public Map<String, ContactPresence> getRoomBookmarks(String account) {
		String key = account == null ? "" : account;
		Map<String, ContactPresence> rooms = roomBookmarks.get(key);
		if (rooms == null) {
			rooms = new ConcurrentHashMap<String, ContactPresence>();
			roomBookmarks.put(key, rooms);
		}
		return rooms;
	}

	/** Leaves the room and forgets it. */
	public void leaveRoom(String account, final String roomJid) {
		// The room and its bookmark are forgotten at once, even when the leave presence cannot be
		// sent.
		final MultiUserChat chat = getJoinedRooms(account).remove(roomJid);
		getRoomBookmarks(account).remove(roomJid);
		final XMPPConnection connection = getConnection(account);
		if (chat != null && connection != null && connection.isConnected()) {
			runInBackground(new Runnable() {
				@Override
				public void run() {
					Presence leave = new Presence(Presence.Type.unavailable);
					// Leaving is an unavailable presence to our occupant jid, sent on the worker
					// thread.
					leave.setTo(roomJid + "/" + chat.getNickname());
					connection.sendPacket(leave);
				}
			});
		}
		// Event 923 goes out whether or not the room was joined.
		TalkHub.events.dispatch(923, "ROOM_LEFT", null, null);
	}

	// ---------------------------------------------------------------- chats and messages

	private static String key(String account, String jid) {
		// Account and chat jid separated by a space: "a@x" and "b@y" give "a@x b@y".
		return account + " " + jid;
	}

	/** The chat's messages as listed on the chat screen; never null. */
	public List<ChatActionListener> getMessages(String account, String jid) {
		String key = key(account, jid);
		List<ChatActionListener> list = messages.get(key);
		if (list == null) {
			// A missing list is created and stored, so callers always get one they can add to.
			list = new ArrayList<ChatActionListener>();
			messages.put(key, list);
		}
		return list;
	}

	public void setMessages(String account, String jid, List<ChatActionListener> list) {
		messages.put(key(account, jid), list == null ? new ArrayList<ChatActionListener>() : list);
	}

	public Collection<String> getOpenChats(String account) {
		Set<String> chats = openChats.get(account);
		if (chats == null) {
			// A synchronized set, since the main thread and listener threads both touch it.
			chats = Collections.synchronizedSet(new HashSet<String>());
			openChats.put(account, chats);
		}
		return chats;
	}

	public void openChat(String account, String jid) {
		getOpenChats(account).add(jid);
	}

	/** Forgets a chat: its open state, its listed messages and its chats row. */
	public void deleteChat(String account, String jid) {
		getOpenChats(account).remove(jid);
		messages.remove(key(account, jid));
		drafts.remove(jid);
		// The chats row goes too; the chat's msg rows are not deleted here.
		getContentResolver().delete(MelodyProvider.CHATS_URI, "jid = ?", new String[]{jid});
	}

	public void saveDraft(String jid, String text) {
		if (jid != null) {
			drafts.put(jid, text == null ? "" : text);
		}
	}

	public String getDraft(String jid) {
		String draft = jid == null ? null : drafts.get(jid);
		return draft == null ? "" : draft;
	}

	/** The chat shown on screen ("me" = none); its messages raise no notification and no unread count. */
	public void setActiveChat(String jid) {
		// A null jid resets to "me", meaning no chat on screen.
		activeChat = jid == null ? "me" : jid;
	}

	public void setActiveChat(String account, String jid) {
		setActiveChat(jid);
	}

	public void setCurrentChat(String jid) {
		setActiveChat(jid);
	}

	/** The chat screen's listener also gets the chat events of the bus. */
	public void addChatListener(String account, String jid, ChatEventListener listener) {
		TalkHub.events.addListener(listener, 1500);
	}

	/** Clears the unread count of a chat, in its rows and its chat-list row. */
	public void markChatSeen(String account, final String jid) {
		ContentValues values = new ContentValues();
		// The cot column holds the unread count; every msg row of the chat is set to 0.
		values.put("cot", 0);
		getContentResolver().update(MelodyProvider.MESSAGES_URI, values, "jid = ?", new String[]{jid});
		post(new Runnable() {
			@Override
			public void run() {
				// The chat-list row is changed on the main thread, where the list screens read it.
				ContactItem item = TalkHub.chatItems.get(jid);
				if (item != null) {
					item.unreadCount = 0;
				}
			}
		});
	}

	public void clearChatNotification(String account, String jid) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null && jid != null) {
			// Uses the same id as notifyMessage, the jid's hash, so it removes that chat's
			// notification.
			manager.cancel(jid.hashCode());
		}
	}

	/** Fills the chat list with the chats stored in the database that it does not show yet. */
	public void refresh() {
		// One row per chat: the newest msg row of each jid (highest _id), oldest chat first.
		Cursor cursor = getContentResolver().query(MelodyProvider.MESSAGES_URI, null,
				"_id IN (SELECT MAX(_id) FROM msg GROUP BY jid)", null, "_id");
		if (cursor == null) {
			return;
		}
		final List<ContactItem> items = new ArrayList<ContactItem>();
		while (cursor.moveToNext()) {
			ContactItem item = new ContactItem();
			item.jid = cursor.getString(cursor.getColumnIndex("jid"));
			fillItem(item, cursor.getString(cursor.getColumnIndex("body")),
					cursor.getString(cursor.getColumnIndex("stamp")), cursor.getInt(cursor.getColumnIndex("cot")));
			items.add(item);
		}
		cursor.close();
		post(new Runnable() {
			@Override
			public void run() {
				for (ContactItem item : items) {
					// Chats already listed keep their live rows; only missing ones are added.
					if (TalkHub.chatItems.get(item.jid) == null) {
						TalkHub.chatItems.add(item);
					}
				}
			}
		});
	}

	private static void fillItem(ContactItem item, String body, String stamp, int unread) {
		String jid = item.jid;
		// A jid holding "@conference." with no resource is a room named by its local part; with a
		// resource it is an occupant named by that nickname; anything else is a user named by its
		// whole jid.
		boolean room = jid.contains("@conference.");
		String nick = StringUtils.parseResource(jid);
		if (room && nick.length() == 0) {
			item.type = ContactItem.ContactType.room;
			item.name = StringUtils.parseName(jid);
		} else if (room) {
			item.type = ContactItem.ContactType.chatroom;
			item.name = nick;
		} else {
			item.type = ContactItem.ContactType.user;
			item.name = jid;
		}
		item.statusText = body;
		item.lastSeen = TimeFormatter.format(stamp);
		item.unreadCount = unread;
	}

	/** The ChatInfo of a chat, made and stored when there is none. */
	private static ChatInfo chatInfo(String jid, ChatInfo.ContactKind kind) {
		// Looks in TalkHub.chatStore first; only a missing chat is created, named by resource for
		// occupants and by local part otherwise, and stored.
		ChatInfo chat = TalkHub.chatStore.getChat(jid);
		if (chat == null) {
			chat = new ChatInfo();
			chat.jid = jid;
			chat.kind = kind;
			chat.name = kind == ChatInfo.ContactKind.chatroom ? StringUtils.parseResource(jid) : StringUtils.parseName(jid);
			TalkHub.chatStore.addChat(chat);
		}
		return chat;
	}

	/** Sends a text to a contact as a chat message. */
	public void sendMessage(String to, String body) {
		// A jid with "/" is treated as a room occupant, any other as a user.
		ChatInfo chat = chatInfo(to, to.contains("/") ? ChatInfo.ContactKind.chatroom : ChatInfo.ContactKind.user);
		// The entry id is the current time in milliseconds; it also becomes the packet id, so a
		// receipt can find it.
		sendMessage(new ChatActionListener("" + System.currentTimeMillis(), ChatUtils.now(), chat, body, true, "msg",
				ChatActionListener.ReceiptState.send, false, false, null, null, null, 0));
	}

	/** Sends a one-to-one text message (asking for a receipt), stores it and lists it. */
	public void sendMessage(final ChatActionListener entry) {
		String jid = entry.getContact().jid;
		// Always the current account, whatever account the chat came from.
		XMPPConnection connection = getConnection(currentAccount);
		if (connection != null && connection.isAuthenticated()) {
			Message message = new Message(jid, Message.Type.chat);
			message.setPacketID(entry.getId());
			message.setBody(entry.getBody());
			// Each message asks for a delivery receipt and carries the active chat state.
			message.addExtension(new AttributeExtension("request", RECEIPTS));
			message.addExtension(new AttributeExtension("active", CHAT_STATES));
			connection.sendPacket(message);
		} else {
			error(getString(R.string.notconnectedtotheprogram));
		}
		// The message is stored and listed even when it could not be sent; the error event reports
		// that.
		store(currentAccount, jid, entry, 0);
	}

	/** Sends a chat state (XEP-0085) to a contact. */
	public void sendChatState(String account, String jid, ChatState state) {
		XMPPConnection connection = getConnection(account);
		if (connection == null || !connection.isAuthenticated() || jid == null || state == null) {
			return;
		}
		Message message = new Message(jid, Message.Type.chat);
		// The state's enum name becomes the element name in the chat states namespace.
		message.addExtension(new AttributeExtension(state.name(), CHAT_STATES));
		connection.sendPacket(message);
	}

	/** Tells the contact that its message was read (XEP-0184 receipt). */
	public void sendReadReceipt(XMPPConnection connection, String jid, String msgId) {
		if (connection == null || !connection.isAuthenticated() || msgId == null) {
			return;
		}
		Message message = new Message(jid, Message.Type.chat);
		// The receipt names the message it answers through its id attribute.
		message.addExtension(new AttributeExtension("received", RECEIPTS, "id", msgId));
		connection.sendPacket(message);
	}

	private void error(String text) {
		Bundle extras = new Bundle();
		extras.putString("msg", text);
		TalkHub.events.dispatch(64, "ERROR", extras, null);
	}

	private void onMessage(String account, Message message) {
		String from = message.getFrom();
		if (from == null) {
			return;
		}
		String bare = StringUtils.parseBareAddress(from);
		if (message.getType() == Message.Type.error) {
			// Error messages only raise event 64, with the error text or the sender when there is
			// none.
			error(message.getError() == null ? from : message.getError().toString());
			return;
		}
		PacketExtension receipt = message.getExtension("received", RECEIPTS);
		if (receipt instanceof AttributeExtension && ((AttributeExtension) receipt).get("id") != null) {
			// A receipt with an id updates that message's state and fires event 4 with no entry;
			// the message is then handled as any other.
			MessageSender.updateState(bare, ((AttributeExtension) receipt).get("id"), ChatActionListener.ReceiptState.red);
			changed(bare, null);
		}
		MultiUserChat room = getJoinedRooms(account).get(bare);
		if (message.getType() == Message.Type.groupchat) {
			// A subject without a body is stored for the room and announced as event 5; nothing
			// goes to the chat.
			if (message.getSubject() != null && message.getBody() == null) {
				UserInfo.subjects.put(bare, message.getSubject());
				Bundle extras = new Bundle();
				extras.putString("jid", bare);
				TalkHub.events.dispatch(5, "SUBJECT", extras, null);
				return;
			}
			if (message.getBody() == null) {
				return;
			}
			String nick = StringUtils.parseResource(from);
			// Our own room messages come back from the room; they match our nickname and are
			// stored as sent by us, so they raise no notification.
			boolean me = room != null && nick.equals(room.getNickname());
			receive(account, bare, chatInfo(bare, ChatInfo.ContactKind.room), message, me, true, nick);
			return;
		}
		if (message.getBody() == null) {
			// A bodyless message with a chat state only fires event 5; anything else bodyless is
			// dropped.
			if (message.getExtension(CHAT_STATES) != null) {
				Bundle extras = new Bundle();
				extras.putString("jid", bare);
				TalkHub.events.dispatch(5, "CHAT_STATE", extras, null);
			}
			return;
		}
		// A private message from a room occupant is kept under the full occupant jid, apart from
		// the room's own chat.
		String jid = room != null ? from : bare;
		ChatInfo chat = chatInfo(jid, room != null ? ChatInfo.ContactKind.chatroom : ChatInfo.ContactKind.user);
		receive(account, jid, chat, message, false, false, null);
	}

	/** Stores and lists a received message; a file sent into a room (property "file") is saved first. */
	private void receive(String account, String jid, ChatInfo chat, Message message, boolean me, boolean muc,
			String nick) {
		String type = "msg";
		String path = null;
		Object file = message.getProperty("file");
		// A "file" property holds Base64 data; a "type" of "audio" makes it an audio entry,
		// anything else an image.
		if (file instanceof String) {
			type = "audio".equals(message.getProperty("type")) ? "audio" : "img";
			try {
				File folder = new File(AppPaths.appDir + "/files");
				folder.mkdirs();
				// The saved name is the current time plus the file name taken from the body, so
				// repeated names do not collide.
				File out = new File(folder, System.currentTimeMillis() + "_" + new File(message.getBody()).getName());
				FileOutputStream stream = new FileOutputStream(out);
				stream.write(Base64.decode((String) file, Base64.DEFAULT));
				stream.close();
				path = out.getAbsolutePath();
			} catch (Exception e) {
				error(e.getMessage());
				// A failed save reports the error and keeps the message as plain text with no
				// path.
				type = "msg";
			}
		}
		Object color = message.getProperty("color");
		// A missing id, or the library's not-available marker, is replaced by the current time in
		// milliseconds.
		String id = message.getPacketID() == null || Packet.ID_NOT_AVAILABLE.equals(message.getPacketID())
				? "" + System.currentTimeMillis() : message.getPacketID();
		ChatActionListener entry = new ChatActionListener(id, ChatUtils.now(), chat, message.getBody(), me, type,
				ChatActionListener.ReceiptState.none, false, muc, color instanceof String ? (String) color : null, nick,
				path, 0);
		boolean seen = me || jid.equals(activeChat);
		// The count grows from the chat's newest row: a newest cot of 2 stores 3; our own messages
		// and the chat on screen store 0.
		int unread = seen ? 0 : unreadCount(jid) + 1;
		store(account, jid, entry, unread);
		Intent intent = new Intent(NEW_MESSAGE);
		intent.putExtra("jid", jid);
		sendBroadcast(intent);
		// Only unseen messages raise a notification.
		if (!seen) {
			notifyMessage(jid, chat, message.getBody());
		}
	}

	private int unreadCount(String jid) {
		Cursor cursor = getContentResolver().query(MelodyProvider.MESSAGES_URI, new String[]{"cot"}, "jid = ?",
				new String[]{jid}, "_id DESC");
		if (cursor == null) {
			return 0;
		}
		try {
			// Reads cot from the newest row of the chat; no rows gives 0.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/** Writes the message row, then on the main thread lists it and updates the chat-list row. */
	private void store(final String account, final String jid, final ChatActionListener entry, final int unread) {
		ContentValues values = new ContentValues();
		values.put("id", entry.getId());
		values.put("jid", jid);
		values.put("stamp", entry.getStamp());
		values.put("body", entry.getBody());
		// Booleans are stored as the strings "true" and "false".
		values.put("me", String.valueOf(entry.isFromMe()));
		values.put("cot", unread);
		values.put("received", entry.getState().name());
		values.put("type", entry.getType());
		values.put("ismuc", String.valueOf(entry.isMuc()));
		values.put("progres", entry.getProgress());
		values.put("uri", entry.getFilePath());
		// The row is written on the calling thread; the in-memory updates below wait for the main
		// thread.
		getContentResolver().insert(MelodyProvider.MESSAGES_URI, values);
		post(new Runnable() {
			@Override
			public void run() {
				List<ChatActionListener> list = getMessages(account, jid);
				// Appending only to an open chat or a list already filled keeps a list that was
				// never loaded from starting with just this message.
				if (getOpenChats(account).contains(jid) || !list.isEmpty()) {
					list.add(entry);
				}
				ContactItem item = TalkHub.chatItems.get(jid);
				if (item == null) {
					item = new ContactItem();
					item.jid = jid;
				}
				// The chat-list row shows the newest body, its time and the unread count given.
				fillItem(item, entry.getBody(), entry.getStamp(), unread);
				TalkHub.chatItems.add(item);
				changed(jid, entry);
			}
		});
	}

	private static void changed(String jid, ChatActionListener entry) {
		Bundle extras = new Bundle();
		extras.putString("jid", jid);
		// Event 4 carries the jid and the entry, or no entry when only a receipt changed.
		TalkHub.events.dispatch(4, "NEW_MESSAGE", extras, entry);
	}

	/** Shows a notification for a message of a chat that is not on screen; its id is the jid's hash. */
	private void notifyMessage(String jid, ChatInfo chat, String body) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}
		// Notification channels exist from API 26; creating an existing channel again changes
		// nothing.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent open = new Intent(this, ActivityChatDetails.class);
		open.putExtra("jid", jid);
		open.putExtra(ActivityChatDetails.contactExtraKey, chat);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The jid's hash as request code gives each chat its own pending intent, and
		// FLAG_UPDATE_CURRENT puts this message's extras in it.
		PendingIntent pending = PendingIntent.getActivity(this, jid.hashCode(), open,
				PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
		// The jid's hash is also the notification id, so a new message replaces the chat's
		// previous notification.
		manager.notify(jid.hashCode(), new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(MeloDyTalkApp.getDisplayName(chat, jid))
				.setContentText(body)
				.setAutoCancel(true)
				.setContentIntent(pending)
				.build());
	}

	// ---------------------------------------------------------------- share, file transfer, calls

	/** The jids of the groups/accounts selected on the share screen. */
	public List<String> getSelectedItems() {
		// The same synchronized list on every call; callers change it in place.
		return selectedItems;
	}

	/** The last file offered to this account, for ReceiveFileActivity. */
	public FileTransferRequest getFileTransferRequest() {
		return fileTransferRequest;
	}

	/** The SIP manager of a local profile. */
	public SipManager getSipManager(String localProfileUri) {
		if (localProfileUri == null) {
			return null;
		}
		SipManager manager = sipManagers.get(localProfileUri);
		// One SipManager is created per profile URI and reused after.
		if (manager == null) {
			manager = SipManager.newInstance(this);
			sipManagers.put(localProfileUri, manager);
		}
		return manager;
	}

	/** Announces the taken call (INCOMING_CALL with the call id and caller, without "account"). */
	public void handleIncomingCall(SipAudioCall call) {
		Intent intent = new Intent(INCOMING_CALL);
		intent.putExtra("call_id", call.getCallId());
		// The caller extra is null when the call has no peer profile.
		intent.putExtra("caller", call.getPeerProfile() == null ? null : call.getPeerProfile().getUriString());
		sendBroadcast(intent);
	}

	/**
	 * A packet extension with attributes only, as receipts (received/request), chat states and entity caps are
	 * sent; its provider keeps the attributes Smack's default parser drops.
	 */
	static class AttributeExtension implements PacketExtension {
		private final String element;
		private final String namespace;
		private final Map<String, String> attributes = new HashMap<String, String>();

		AttributeExtension(String element, String namespace, String... pairs) {
			this.element = element;
			this.namespace = namespace;
			// Arguments are read as name, value pairs; an odd last one is ignored, so ("id", "7")
			// gives one attribute.
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				attributes.put(pairs[i], pairs[i + 1]);
			}
		}

		String get(String name) {
			return attributes.get(name);
		}

		@Override
		public String getElementName() {
			return element;
		}

		@Override
		public String getNamespace() {
			return namespace;
		}

		@Override
		public String toXML() {
			// Writes a self-closing element: received in the receipts namespace with id 7 becomes
			// <received xmlns="urn:xmpp:receipts" id="7"/>, with values XML-escaped.
			StringBuilder xml = new StringBuilder("<").append(element).append(" xmlns=\"").append(namespace).append('"');
			for (Map.Entry<String, String> attribute : attributes.entrySet()) {
				xml.append(' ').append(attribute.getKey()).append("=\"")
						.append(org.jivesoftware.smack.util.StringUtils.escapeForXML(attribute.getValue())).append('"');
			}
			return xml.append("/>").toString();
		}

		static class Provider implements PacketExtensionProvider {
			@Override
			public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
				// Copies every attribute of the start tag into a new extension of the same element
				// and namespace.
				AttributeExtension extension = new AttributeExtension(parser.getName(), parser.getNamespace());
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					extension.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				int depth = parser.getDepth();
				// Skips to the end tag at the start depth, so any child content is discarded and
				// the parser stops on this element's end.
				while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
					parser.next();
				}
				return extension;
			}
		}
	}
}
