/*
 * Shows one conversation, either a one-to-one chat or a joined group room, with its message list,
 * input bar, hold-to-record voice button, audio player panel, emoji popup and, for rooms, drawers
 * listing occupants and room commands. Many views and much chat state sit in static fields so the
 * static helpers (playAudio, showMessageMenu, sendFileMessage and others) can be reached without
 * an instance; onCreate fills them and onDestroy releases the shared player only while this
 * instance is still the one stored in activity. TalkHub events arrive in onTalkEvent and are
 * mostly posted through melodyService.post to refresh the list, the status line or the animations.
 * The isMuc flag, set in onCreate from the jid, picks the sending path everywhere: MelodyService
 * and MessageSender for one-to-one chats, MultiUserChat for rooms. onResume and onPause bracket
 * the listener registration, the saved draft and the chat states sent to the contact.
 */
package info.fennero.android.Chats;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import info.appeaser.sublimenavigationviewlibrary.SublimeNavigationView;
import info.daasuu.library.FPSTextureView;
import info.fennero.R;
import info.fennero.android.AppCleaner;
import info.fennero.android.AppPaths;
import info.fennero.android.ChatEntry;
import info.fennero.android.MessageSender;
import info.fennero.android.MemberAdapter.profail.PageProfailShow;
import info.fennero.android.activity.AnimButton;
import info.fennero.android.activity.anim.ViewHelper;
import info.fennero.android.activity.filetransfer.SendToActivity;
import info.fennero.android.adapters.UnreadChatsAdapter;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.emoji.EmojiEditText;
import info.fennero.android.emoji.EmojiPopup;
import info.fennero.android.emoji.listeners.OnEmojiBackspaceClickListener;
import info.fennero.android.emoji.listeners.OnEmojiClickedListener;
import info.fennero.android.emoji.listeners.OnEmojiPopupDismissListener;
import info.fennero.android.emoji.listeners.OnEmojiPopupShownListener;
import info.fennero.android.emoji.listeners.OnSoftKeyboardCloseListener;
import info.fennero.android.emoji.listeners.OnSoftKeyboardOpenListener;
import info.fennero.android.emoji.model.Emoji;
import info.fennero.android.model.ChatInfo;
import info.fennero.android.chatlist.ContactItem;
import info.fennero.android.chatlist.ChatListFragment.ArchiveChatTask;
import info.fennero.android.mymenu.CircleTransformation;
import info.fennero.android.nawrs.DataFormActivity;
import info.fennero.android.nawrs.MainActivity;
import info.fennero.android.nawrs.MelodyService;
import info.fennero.android.nawrs.MucDialogs;
import info.fennero.android.nawrs.ProfailActivity;
import info.fennero.android.nawrs.service;
import info.fennero.android.quickaction.ActionItem;
import info.fennero.android.quickaction.QuickAction;
import info.fennero.android.room.OccupantItem;
import info.fennero.android.room.Owner;
import info.fennero.android.room.RoomOccupantAdapter;
import info.fennero.android.room.SubjectActivity;
import info.fennero.android.room.UserCommands;
import info.fennero.android.muc.RoomParticipantStatusListener;
import info.fennero.android.session.UserInfo;
import info.fennero.android.talk.ChatEventListener;
import info.fennero.android.talk.MeloDyTalkApp;
import info.fennero.android.talk.TalkHub;
import info.fennero.android.vrvbnm.CustomTextView;
import info.fennero.android.vrvbnm.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import other.melody.ejabberd.Roster;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.muc.Occupant;

public class ActivityChatDetails extends AppCompatActivity implements ChatEventListener,
		AbsListView.OnScrollListener {

	/**
	 * Intent extra key under which a serialized ChatInfo may arrive; onCreate reads it first and
	 * falls back to the chat store. setupRecordButton also reuses the same string as the
	 * transition name of the input panel.
	 */
	public static String contactExtraKey = "info.fennero.android.adapter.Contact";
	/**
	 * Transition name given to the toolbar in setupRecordButton, paired with contactExtraKey for
	 * the input panel.
	 */
	public static String toolbarTransitionName = "info.fennero.android.adapter.Contactz";
	/**
	 * Replaced by a new Handler in every onCreate, so it belongs to the thread that ran the latest
	 * onCreate; the audio progress loop and the timed steps of startAnimations are posted on it.
	 */
	private static Handler handler;
	/**
	 * One player shared by every instance; onCreate creates it, playAudio and stopPlayback reuse
	 * it, and onDestroy releases it and sets it to null only when the dying instance is the
	 * current activity.
	 */
	private static MediaPlayer mediaPlayer;
	/**
	 * The most recently created instance; the static helpers use it as their Context and onDestroy
	 * compares against it before releasing the shared player.
	 */
	private static Activity activity;
	/**
	 * Adapter of the message list; replaced with a fresh one when the history is deleted from the
	 * options menu.
	 */
	public static ChatAdapter chatAdapter;
	private static MelodyService melodyService;
	private static SharedPreferences preferences;
	private static LinearLayout playerLayout;
	private static LinearLayout inputBar;
	private static SeekBar mediaSeekBar;
	private static EmojiEditText messageInput;
	private static ChatInfo contact;
	private static ListView chatListView;
	private static Menu optionsMenu;
	private static MultiUserChat multiUserChat;
	private static TextView runTimeView;
	private static TextView totalTimeView;
	private static ImageView playAudioButton;
	/**
	 * Built anew in stopRecording each time a recording ends before the first timer tick.
	 */
	private static d.b.a.a.a.c_2 holdHintToast;
	/**
	 * A single shared Runnable, so removeCallbacks(progressUpdater) cancels whatever tick is
	 * pending; updateProgressView removes it before posting it again, keeping at most one tick
	 * queued from that path.
	 */
	private static final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			updateProgressView();
		}
	};
	/**
	 * True once playAudio has prepared and started a file; stopPlayback sets it false. The play
	 * button uses it to decide between resuming the prepared source and reloading recordPath
	 * through playAudio(null).
	 */
	private static boolean audioFinished = true;
	/**
	 * Address of the open chat as passed in the intent extra "jid"; events and the block option
	 * compare against it.
	 */
	private static String jid = "";
	/**
	 * Path of the file last opened by playAudio; playAudio(null) plays it again after stopPlayback
	 * has reset the player.
	 */
	private static String recordPath = "";
	/**
	 * In multi mode updateOptionsMenu shows the selection menu and a back press leaves selection
	 * instead of leaving the screen; clearSelection returns it to single.
	 */
	public static ChatMode chatMode = ChatMode.single;
	/**
	 * Own nickname in the current room, attached to room messages when they are sent.
	 */
	public static String mucNickname = "";
	/**
	 * True for a bare room address; decides between room and one-to-one handling in nearly every
	 * method.
	 */
	private static boolean isMuc = false;
	/**
	 * Current playback position and track duration in milliseconds; updateProgressView shows their
	 * difference as the remaining time.
	 */
	public static double elapsedMillis = 0.0;
	public static double totalMillis = 0.0;
	/**
	 * Static so it survives the restart when an occupant's private chat is opened from the room
	 * drawer; onBackPressed then reopens the room instead of leaving.
	 */
	private static boolean openedFromRoom = false;

	public CoordinatorLayout snackbarLayout;
	private Animation fadeAnimation;
	private Animation dropInAnimation;
	private Animation fadeOutAnimation;
	private ProgressDialog progressDialog;
	private Toolbar toolbar;
	private ImageView smileImage;
	private ListView rightDrawerList;
	private RoomOccupantAdapter roomAdapter;
	private DrawerLayout drawerLayout;
	private SublimeNavigationView navigationView;
	private TextView adminLabel;
	private TextView nameLabel;
	private TextView recordingTimeText;
	private TextView slideToCancelText;
	private ImageView recordingImage;
	private ImageView nameEditButton;
	private ImageView userAvatarNav;
	private ImageView sendIcon;
	private ImageView cancelAudioButton;
	private believe.cht.fadeintextview.TextView titleSubtitleView;
	private View recordPanel;
	private View slideTextView;
	private FloatingActionButton floatingButton;
	public MediaRecorder mediaRecorder;
	private View menuPanel;
	private View menuItem2;
	private View menuItem4;
	private View menuItem5;
	private View menuItem6;
	private Timer elapsedTimer;
	private CustomTextView fromUploadText;
	private FPSTextureView animationView;
	private ImageView imageView8;
	private Timer rocketTimer;
	private ImageView imageView9;
	private Bitmap iconBitmap;
	private RelativeLayout rocketLayout;
	private ImageView rocketSmoke;
	private Animation shakeAnimation;
	private ActionBar actionBar;
	private ImageView firstSnowImage;
	private AnimButton sendButton;
	private Animation bottomTopAnimation;
	private ViewGroup rootView;
	private Animation fromItsPosAnimation;
	private EmojiPopup emojiPopup;
	private Animation topBottomFogAnimation;
	/**
	 * Read from the intent extra "tochat" in onResume; when true, a plain back press starts
	 * MainActivity with CLEAR_TOP.
	 */
	private boolean openedFromMain = false;
	private info.daasuu.library.c_2 rocketParticles = new info.daasuu.library.c_2();
	private info.daasuu.library.c_2 iconParticles = new info.daasuu.library.c_2();
	private String lastNick = "";
	private boolean isSeeking = false;
	/**
	 * Records whether the "composing" state has been sent for the current non-empty input, so
	 * inputWatcher sends composing and active only on transitions and not on every keystroke;
	 * onResume resets it.
	 */
	private boolean composingSent = false;
	/**
	 * True while the input is empty; the send button's touch handler records voice only in this
	 * mode.
	 */
	private boolean voiceMode = false;
	/**
	 * -1 means no slide anchor has been taken yet during the current press; the move handler sets
	 * it once the finger comes near the slide text.
	 */
	private float touchStartX = -1.0F;
	/**
	 * Distance in pixels left of the button past which a slide cancels the recording; starts at
	 * dpToPx(80) = 80 and is recomputed from the panel width when the anchor is taken.
	 */
	private float slideThreshold = dpToPx(80.0F);
	/**
	 * Uptime at the start of the current recording; UpdateClockTask subtracts it from the current
	 * uptime to get sessionElapsed.
	 */
	private long recordStartUptime = 0L;
	public long sessionElapsed = 0L;
	public long baseElapsed = 0L;
	/**
	 * Millisecond timestamp used as the base name of the .3gpp file; stopRecording and the
	 * slide-cancel branch rebuild the full path from it.
	 */
	private String recordFileName = "";
	/**
	 * Cleared when a slide cancels the recording, so the ACTION_UP that ends the same press does
	 * not also send.
	 */
	private boolean sendOnRelease = true;
	/**
	 * Which of showMenuPanel or hideMenuPanel actionClick runs next.
	 */
	private boolean menuOpen = false;
	public long totalElapsed = 0L;

	/**
	 * Runs after every edit of the input: it picks the send button mode, swaps the attachment icon
	 * in or out, and for one-to-one chats sends the composing or active chat state only when the
	 * input moves between empty and non-empty.
	 */
	private TextWatcher inputWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable editable) {
			// Empty input puts the button in record mode, any text in send mode.
			sendButton.setMode(editable.length() == 0 ? AnimButton.MODE_RECORD : AnimButton.MODE_SEND);
			if (editable != null && editable.length() > 0) {
				voiceMode = false;
				Animation animation = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.push_left_out);
				// The slide-out plays only while the icon is still showing, so further keystrokes
				// do not replay it.
				if (sendIcon.getVisibility() != View.GONE) {
					sendIcon.startAnimation(animation);
				}
				sendIcon.setVisibility(View.GONE);
				// Rooms never get chat states here; in one-to-one chats composing goes out once
				// when text first appears and later keystrokes stop at this return.
				if (composingSent || isMuc) {
					return;
				}
				composingSent = true;
				melodyService.sendChatState(MelodyService.currentAccount, contact.jid, ChatState.composing);
			} else {
				// Empty input re-enables voice recording and brings the icon back with its
				// slide-in animation.
				voiceMode = true;
				Animation animation = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.pull_in_left);
				sendIcon.startAnimation(animation);
				if (sendIcon.getVisibility() != View.VISIBLE) {
					sendIcon.setVisibility(View.VISIBLE);
				}
				// Active is sent only if composing was sent before, so clearing an input that
				// never had a composing notice sends nothing.
				if (!composingSent || isMuc) {
					return;
				}
				composingSent = false;
				melodyService.sendChatState(MelodyService.currentAccount, contact.jid, ChatState.active);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		}
	};

	private info.daasuu.library.c_2 sparkleParticles = new info.daasuu.library.c_2();

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.play_audio:
					try {
						// Three cases: a playing track pauses and its progress ticks stop; a
						// paused but prepared track (audioFinished) resumes and restarts the
						// ticks; otherwise the player was reset and playAudio(null) reloads
						// recordPath from the start.
						if (mediaPlayer.isPlaying()) {
							if (handler != null) {
								handler.removeCallbacks(progressUpdater);
							}
							mediaPlayer.pause();
							playAudioButton.setImageResource(R.drawable.ic_fab_play);
						} else if (audioFinished) {
							mediaPlayer.start();
							playAudioButton.setImageResource(R.drawable.ic_fab_paus);
							updateProgressView();
						} else {
							playAudio(null);
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					break;
				case R.id.cancel_audio:
					try {
						// While playing, stopPlayback hides the panel and resets the player; when
						// not playing only the panel slides away and the player is left as it is.
						if (mediaPlayer.isPlaying()) {
							if (handler != null) {
								handler.removeCallbacks(progressUpdater);
							}
							stopPlayback();
							playAudioButton.setImageResource(R.drawable.ic_fab_play);
						} else {
							Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_upaudio);
							playerLayout.startAnimation(animation);
							playerLayout.setVisibility(View.GONE);
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * At the end of a track the panel hides and the player is reset, leaving audioFinished false
	 * so the next play click reloads the file.
	 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer player) {
			stopPlayback();
		}
	};

	/**
	 * Returning false reports the error as unhandled, which makes MediaPlayer call the completion
	 * listener next, so an error also ends in stopPlayback.
	 */
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer player, int what, int extra) {
			return false;
		}
	};

	/**
	 * isSeeking is true only between the start and end of a user drag, so the progress that
	 * updateProgressView sets every 500 ms does not seek the player back onto itself.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (isSeeking) {
				mediaPlayer.seekTo(progress);
				Log.i("OnSeekBarChangeListener", "onProgressChanged");
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			isSeeking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			isSeeking = false;
		}
	};

	/**
	 * Rebuilds the options menu from scratch on every call; it returns at once until
	 * onCreateOptionsMenu has stored the menu. Selection mode wins over room mode, and one-to-one
	 * chats get the Block item titled by the current blocked state.
	 */
	private void updateOptionsMenu() {
		if (optionsMenu == null) {
			return;
		}
		optionsMenu.clear();
		MenuInflater inflater = getMenuInflater();
		if (chatMode == ChatMode.multi) {
			inflater.inflate(R.menu.select_messages, optionsMenu);
		} else if (isMuc) {
			try {
				inflater.inflate(R.menu.muc_chat, optionsMenu);
				multiUserChat.getOccupant(multiUserChat.getRoom() + "/" + multiUserChat.getNickname()).getAffiliation();
			} catch (Exception e) {
			}
		} else {
			inflater.inflate(R.menu.chat, optionsMenu);
			// Addresses in the conference domain hide Block; others show Unblock when the local
			// part of the jid is in the blocked list and Block otherwise.
			if (jid.contains("@conference.server.example")) {
				optionsMenu.findItem(R.id.block).setVisible(false);
			} else if (isBlocked(StringUtils.parseName(jid))) {
				optionsMenu.findItem(R.id.block).setTitle(R.string.unblockz);
			} else {
				optionsMenu.findItem(R.id.block).setTitle(R.string.blockz);
			}
		}
		super.onCreateOptionsMenu(optionsMenu);
	}

	/**
	 * Adds one particle system built on iconBitmap to iconParticles; the completion callback hands
	 * the same system to iconParticles.b. iconBitmap has to be decoded first, which the nick event
	 * in onTalkEvent does before its timer starts calling this.
	 */
	private void startRocketParticles() {
		final info.daasuu.library.e_2 particleSystem = new info.daasuu.library.e_2();
		info.daasuu.library.i.b_2 iconSource = new info.daasuu.library.i.b_2(iconBitmap);
		iconSource.a(this);
		info.daasuu.library.g.a_2.b_2 rocketParticle = particleSystem.b(iconSource).a();
		// starts at the bottom edge of the animation view
		rocketParticle.a(0.0F, animationView.getHeight());
		rocketParticle.a(false);
		// Random value in the range 15 (inclusive) to 22 (exclusive).
		rocketParticle.a((float) (Math.random() * 7.0 + 15.0));
		// Random value in the range -65 (inclusive) to -50 (exclusive).
		rocketParticle.b((float) (Math.random() * 15.0 + -65.0));
		rocketParticle.a(new info.daasuu.library.h.a_2() {
			@Override
			public void call() {
				iconParticles.b(particleSystem);
			}
		});
		rocketParticle.a();
		iconParticles.a(particleSystem);
	}

	/**
	 * Lays one sprite particle system on every cell of a grid covering the screen, with the cell
	 * size sparkleW computed from 60 by l.b_2.a; each system is added to sparkleParticles, which
	 * onCreate attached to animationView.
	 */
	private void startSparkleParticles() {
		Bitmap sparkleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.spritesheet_sparkle);
		float screenW = info.daasuu.library.l.a_2.c(this);
		float screenH = info.daasuu.library.l.a_2.b(this) - info.daasuu.library.l.a_2.a(this);
		int sparkleW = (int) info.daasuu.library.l.b_2.a(60.0F, this);
		float sparkleSize = sparkleW;
		// Cell counts come from truncating division; for example a width of 1080 with sparkleW of
		// 60 gives horizontalNum 18.
		int horizontalNum = (int) (screenW / sparkleSize);
		int verticalNum = (int) (screenH / sparkleSize);

		// Both loops run to the count inclusive, so with horizontalNum 18 there are 19 columns at
		// x = 0, 60, ..., 1080, one past the last whole cell so a partial edge cell is also
		// covered.
		for (int i = 0; i <= horizontalNum; i++) {
			for (int j = 0; j <= verticalNum; j++) {
				// The source gets a thirteenth of the bitmap width and the full bitmap height,
				// with 13 passed twice.
				info.daasuu.library.i.c_2 sparkleSource = new info.daasuu.library.i.c_2(sparkleBitmap,
						sparkleBitmap.getWidth() / 13, sparkleBitmap.getHeight(), 13, 13);
				sparkleSource.a(true);
				// (int)(Math.random() * 3 + 1) yields 1, 2 or 3.
				sparkleSource.a((int) (Math.random() * 3.0 + 1.0));
				info.daasuu.library.e_2 particleSystem = new info.daasuu.library.e_2();
				info.daasuu.library.g.b_2.b_3 spriteParticle = particleSystem.b(sparkleSource).b();
				// Each system sits at the top-left corner of its cell, e.g. column 2 and row 3
				// with a cell of 60 gives (120, 180).
				spriteParticle.a(i * sparkleW, j * sparkleW);
				spriteParticle.a();
				sparkleParticles.a(particleSystem);
			}
		}
	}

	/**
	 * Sums the unread counts of all chat items into a bracketed string, e.g. chats with 2 and 3
	 * unread give "(5)". If the list changes or is null during the loop, the exception is printed
	 * and the count reached so far, possibly "(0)", is returned.
	 */
	public static String countUnreadText() {
		int unreadCount = 0;
		try {
			for (ContactItem chatItem : TalkHub.chatItems.list) {
				if (chatItem.unreadCount > 0) {
					unreadCount += chatItem.unreadCount;
				}
			}
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return "(" + unreadCount + ")";
	}

	/**
	 * Hiding needs the window token of a focused view, so nothing happens when no view has focus.
	 */
	@SuppressLint("WrongConstant")
	private void hideKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Needs rootView and messageInput assigned first, which is why setupRecordButton calls it
	 * after looking both up. The smiley button's image switches to a keyboard while the popup is
	 * shown and back when it is dismissed, and closing the soft keyboard dismisses the popup.
	 */
	private void setupEmojiPopup() {
		EmojiPopup.Builder emojiPopupBuilder = EmojiPopup.Builder.fromRootView(rootView);
		emojiPopupBuilder.setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
			@Override
			public void onEmojiBackspaceClick(View view) {
			}
		});
		emojiPopupBuilder.setOnEmojiClickedListener(new OnEmojiClickedListener() {
			@Override
			public void onEmojiClick(Emoji emoji) {
			}
		});
		emojiPopupBuilder.setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
			@Override
			public void onEmojiPopupShown() {
				smileImage.setImageResource(R.drawable.ic_msg_panel_kb);
			}
		});
		emojiPopupBuilder.setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
			@Override
			public void onKeyboardOpen(int height) {
			}
		});
		emojiPopupBuilder.setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
			@Override
			public void onEmojiPopupDismiss() {
				smileImage.setImageResource(R.drawable.ic_msg_panel_smiles);
			}
		});
		emojiPopupBuilder.setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
			@Override
			public void onKeyboardClose() {
				emojiPopup.dismiss();
			}
		});
		emojiPopup = emojiPopupBuilder.build(messageInput);
	}

	/**
	 * The first tick comes one second after the press and then every second, so a release inside
	 * the first second leaves the display at "00:00", which stopRecording treats as too short to
	 * send.
	 */
	private void startRecordTimer() {
		recordStartUptime = SystemClock.uptimeMillis();
		elapsedTimer = new Timer();
		UpdateClockTask clockTask = new UpdateClockTask();
		// A new Timer is made for each recording because resetRecordTimer cancels the previous one
		// and a cancelled Timer cannot schedule again.
		elapsedTimer.schedule(clockTask, 1000L, 1000L);
		vibrateShort();
	}

	/**
	 * Hides the player panel and stops and resets the player, which after reset needs a new data
	 * source before it can play again; the progress loop is stopped and the seek bar returned to
	 * zero.
	 */
	private void stopPlayback() {
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_upaudio);
		playerLayout.startAnimation(animation);
		playerLayout.setVisibility(View.GONE);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
		playAudioButton.setImageResource(R.drawable.ic_fab_play);
		if (handler != null) {
			handler.removeCallbacks(progressUpdater);
		}
		mediaSeekBar.setProgress(0);
		// False sends the next play click through playAudio(null), which reloads recordPath.
		audioFinished = false;
	}

	/**
	 * Cancels the clock and puts the display back to "00:00"; the vibration fires only when the
	 * display still showed some time, so both release paths, which set "00:00" first, end without
	 * a second buzz.
	 */
	private void resetRecordTimer() {
		if (elapsedTimer != null) {
			elapsedTimer.cancel();
		}
		if (recordingTimeText.getText().toString().equals("00:00")) {
			return;
		}
		recordingTimeText.setText("00:00");
		vibrateShort();
	}

	/**
	 * One-to-one chats post a lookup of the contact's chat state: composing and play (voice
	 * recording) get fixed texts, otherwise a last-seen text from getStatusText is used when it
	 * contains the last-seen phrase, and presenceText fills the rest. Rooms only clear the action
	 * bar title.
	 */
	private void refreshChatStatus() {
		if (!isMuc) {
			melodyService.post(new Runnable() {
				@Override
				public void run() {
					Roster roster = melodyService.getRoster(MelodyService.currentAccount);
					if (roster != null) {
						ChatState chatState = roster.getChatState(contact.jid);
						// If the roster is not yet available the subtitle is left unchanged.
						if (chatState != null && chatState == ChatState.composing) {
							titleSubtitleView.setText(getString(R.string.Writenow));
						} else if (chatState != null && chatState == ChatState.play) {
							titleSubtitleView.setText(getString(R.string.VoiceRecorder));
						} else {
							String lastSeen = melodyService.getStatusText(MelodyService.currentAccount, contact.jid);
							if (lastSeen.contains(getString(R.string.Thelasttimetheclockappeared))) {
								titleSubtitleView.setText(lastSeen);
							} else {
								Presence presence = melodyService.getPresence(MelodyService.currentAccount, contact.jid);
								titleSubtitleView.setText(presenceText(presence));
							}
						}
					}
				}
			});
		} else {
			actionBar.setTitle("");
		}
	}

	/**
	 * Fills the room drawer header: an affiliation label, items switched on by affiliation, the
	 * own nickname with an edit button, the room avatar and the unread badge. It does nothing when
	 * no room is joined.
	 */
	private void updateRoomDrawer() {
		if (multiUserChat != null) {
			Occupant occupant = multiUserChat.getOccupant(multiUserChat.getRoom() + "/" + multiUserChat.getNickname());
			info.appeaser.sublimenavigationviewlibrary.h menu = navigationView.getMenu();
			if (occupant != null) {
				// The four known affiliations map to localized labels; any other non-null value is
				// shown as it is, and a null affiliation leaves the label unchanged.
				if (occupant.getAffiliation() != null && occupant.getAffiliation().equals("owner")) {
					adminLabel.setText(getString(R.string.owner));
				} else if (occupant.getAffiliation() != null && occupant.getAffiliation().equals("admin")) {
					adminLabel.setText(getString(R.string.admin));
				} else if (occupant.getAffiliation() != null && occupant.getAffiliation().equals("none")) {
					adminLabel.setText(getString(R.string.participant));
				} else if (occupant.getAffiliation() != null && occupant.getAffiliation().equals("member")) {
					adminLabel.setText(getString(R.string.member));
				} else if (occupant.getAffiliation() != null) {
					adminLabel.setText(occupant.getAffiliation().toString());
				}

				// Owners get g(true) on eight items (items 1, 2, 3 and 15 and four separators);
				// admins only on items 2 and 3 and separators 92 and 93.
				if (occupant.getAffiliation() != null) {
					if (occupant.getAffiliation().contains("owner")) {
						menu.c(R.id.text_with_badge_item_1).g(true);
						menu.c(R.id.text_with_badge_item_2).g(true);
						menu.c(R.id.text_with_badge_item_3).g(true);
						menu.c(R.id.separator_item_91).g(true);
						menu.c(R.id.separator_item_92).g(true);
						menu.c(R.id.separator_item_93).g(true);
						menu.c(R.id.separator_item_25).g(true);
						menu.c(R.id.text_with_badge_item_15).g(true);
					} else if (occupant.getAffiliation().contains("admin")) {
						menu.c(R.id.text_with_badge_item_2).g(true);
						menu.c(R.id.text_with_badge_item_3).g(true);
						menu.c(R.id.separator_item_92).g(true);
						menu.c(R.id.separator_item_93).g(true);
					}
				}
			}
			nameLabel.setText(multiUserChat.getNickname());
			// Closes whichever drawer is open before showing the nickname dialog for the current
			// room.
			nameEditButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
					if (drawerLayout.isDrawerOpen(Gravity.START)) {
						mDrawerLayout.closeDrawer(Gravity.START);
					} else if (drawerLayout.isDrawerOpen(Gravity.END)) {
						mDrawerLayout.closeDrawer(Gravity.END);
					}
					showNickDialog(ActivityChatDetails.this, MelodyService.currentAccount, contact.jid);
				}
			});

			// A bare room address holds no slash, so unlike setupToolbar the file name needs no
			// replacement.
			String path = AppPaths.avatarDir + "/" + contact.jid;
			File avatarFile = new File(path);
			if (avatarFile.exists()) {
				RequestCreator request = Picasso.with(this).load(avatarFile);
				request.resize(100, 100);
				request.transform(new CircleTransformation());
				request.into(userAvatarNav);
			}

			// The title counts chats with unread messages while the red badge sums their messages;
			// chats with 2 and 3 unread give a title ending in 2 and the badge "(5)".
			String chatsTitle = buildChatTitle();
			SpannableStringBuilder builder = new SpannableStringBuilder();
			SpannableString unreadBadge = new SpannableString(countUnreadText());
			unreadBadge.setSpan(new ForegroundColorSpan(Color.RED), 0, countUnreadText().length(), 0);
			builder.append(unreadBadge);
			try {
				menu.c(R.id.text_with_badge_item_11).b(builder);
				menu.c(R.id.text_with_badge_item_11).a(chatsTitle);
			} catch (Exception e) {
			}
		}
	}

	// Rounds a dp value up to whole pixels at a scale factor of 1.
	public static int dpToPx(float dp) {
		return (int) Math.ceil(dp * 1.0F);
	}

	/**
	 * "1" only for an available presence; error, every other type and a null presence give "2".
	 * The info menu and openContactProfile compare against "2".
	 */
	private String presenceCode(Presence presence) {
		if (presence != null) {
			Presence.Type type = presence.getType();
			if (type == Presence.Type.available) {
				return "1";
			} else if (type == Presence.Type.error) {
				return "2";
			}
		}
		return "2";
	}

	/**
	 * Available presences are described by mode, and a null or other mode falls through to the
	 * online text; the error type gets the no-information text, every other type and null the
	 * offline text.
	 */
	private String presenceText(Presence presence) {
		if (presence != null) {
			Presence.Type type = presence.getType();
			if (type == Presence.Type.available) {
				Presence.Mode mode = presence.getMode();
				return mode == Presence.Mode.away ? getString(R.string.away) :
						mode == Presence.Mode.xa ? getString(R.string.not_available) :
						mode == Presence.Mode.dnd ? getString(R.string.do_not_disturb) :
						mode == Presence.Mode.chat ? getString(R.string.Available) :
						getString(R.string.online);
			} else if (type == Presence.Type.error) {
				return getString(R.string.Noinformationavailable);
			} else {
				return getString(R.string.ofline);
			}
		} else {
			return getString(R.string.ofline);
		}
	}

	/**
	 * Static, so it works on the input and context of the most recently created instance. The
	 * chosen action is found by comparing item titles, so the three localized titles must differ
	 * from each other; Reply is offered only in rooms.
	 */
	public static void showMessageMenu(View view, final String body, final ChatActionListener listener) {
		final QuickAction pop = new QuickAction(activity);
		ActionItem quote = new ActionItem(5, MeloDyTalkApp.getResString(R.string.quotation));
		ActionItem copy = new ActionItem(6, MeloDyTalkApp.getResString(R.string.copy));
		ActionItem reply = new ActionItem(8, MeloDyTalkApp.getResString(R.string.Reply));
		pop.addActionItem(quote);
		pop.addActionItem(copy);
		if (isMuc) {
			pop.addActionItem(reply);
		}

		pop.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem quickAction = pop.getActionItem(pos);
				// Quote replaces the whole input with "sender: body" and a newline; the sender is
				// the room nick, the contact's display name, or "me" for own messages.
				if (quickAction.getTitle().equals(MeloDyTalkApp.getResString(R.string.quotation))) {
					String msg;
					if (isMuc) {
						msg = listener.getNick() + ": " + body + "\n";
					} else if (!listener.isFromMe()) {
						msg = MeloDyTalkApp.getDisplayName(contact, jid) + ": " + body + "\n";
					} else {
						msg = "me: " + body + "\n";
					}
					messageInput.setText(msg);
				} else if (quickAction.getTitle().equals(MeloDyTalkApp.getResString(R.string.copy))) {
					String msg;
					if (isMuc) {
						msg = listener.getNick() + ": " + body + "\n";
					} else if (!listener.isFromMe()) {
						msg = MeloDyTalkApp.getDisplayName(contact, jid) + ": " + body + "\n";
					} else {
						msg = "me: " + body + "\n";
					}
					ClipData.Item item = new ClipData.Item(msg);
					String[] clipDescription = {"text/plain"};
					ClipData copied = new ClipData(msg, clipDescription, item);
					ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(copied);
					d.e.b_2.b(activity, MeloDyTalkApp.getResString(R.string.Textcopied));
				} else if (quickAction.getTitle().equals(MeloDyTalkApp.getResString(R.string.Reply))) {
					int caret = messageInput.getSelectionEnd();
					String currentText = messageInput.getText().toString();
					String nickName = listener.getNick();
					String pasteText = nickName + ":\n";

					// A space is put first only if there is text before the caret not ending in a
					// space: "hi" with the caret at 2 and nick "ann" gives "hi ann:" plus newline,
					// while a caret at 0 gives "ann:" plus newline followed by "hi".
					String newtext = (caret > 0 && currentText.length() > 1 && !currentText.substring(caret - 1, caret).equals(" "))
							? currentText.substring(0, caret) + " " + pasteText + currentText.substring(caret)
							: currentText.substring(0, caret) + pasteText + currentText.substring(caret);
					messageInput.setText(newtext);
					// setText puts the caret back at the start, so it is moved to the end for
					// further typing.
					messageInput.setSelection(messageInput.getText().length());
				}
			}
		});

		pop.show(view);
	}

	/**
	 * With an entry, its file becomes recordPath; with null, recordPath is played again. The panel
	 * slides in, the player is stopped and reset so setDataSource is accepted, and prepare runs
	 * synchronously on the calling thread before start.
	 */
	public static void playAudio(final ChatActionListener entry) {
		playerLayout.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_bottomaudio);
		playerLayout.startAnimation(animation);
		File audioFile;
		if (entry != null) {
			audioFile = new File(entry.getFilePath());
			recordPath = String.valueOf(audioFile);
		} else {
			audioFile = new File(recordPath);
		}

		Log.i("Selected: ", audioFile.getName());
		mediaSeekBar.setProgress(0);
		// Any null view or a player released by onDestroy ends in this catch and nothing plays.
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
			}
			if (mediaPlayer != null) {
				mediaPlayer.reset();
			}
			if (String.valueOf(audioFile) != null) {
				try {
					mediaPlayer.setDataSource(String.valueOf(audioFile));
					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The seek bar uses milliseconds, so its maximum is the duration and progress is
				// the current position.
				mediaSeekBar.setMax(mediaPlayer.getDuration());
				long duration = mediaPlayer.getDuration();
				totalMillis = duration;
				// Minutes and leftover seconds without zero padding: 65000 ms gives toMinutes 1
				// and 65 - 60 = 5 seconds, shown as "1:5 ".
				totalTimeView.setText(String.format("%d:%d ", TimeUnit.MILLISECONDS.toMinutes(duration),
						TimeUnit.MILLISECONDS.toSeconds(duration)
								- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
				playAudioButton.setImageResource(R.drawable.ic_fab_paus);
				updateProgressView();
				// Set after a successful or failed prepare alike, so a paused track resumes
				// instead of reloading.
				audioFinished = true;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends through the room stored in multiUserChat, that is the room of the latest instance; an
	 * XMPPException is only printed.
	 */
	public static void sendFileMessage(String account, String to, String filename) {
		try {
			multiUserChat.sendMessageFile(account, preferences, contact, filename, to);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the seek bar and the remaining-time text, then reposts itself every 500 ms; removing
	 * the pending tick first keeps a single loop even when several callers start it.
	 */
	private static void updateProgressView() {
		try {
			if (handler != null) {
				handler.removeCallbacks(progressUpdater);
			}
			mediaSeekBar.setProgress(mediaPlayer.getCurrentPosition());
			elapsedMillis = mediaPlayer.getCurrentPosition();
			// Remaining time is duration minus position: 65000 total and 20000 played give 45000,
			// shown as "0:45 ".
			double timeRemaining = totalMillis - elapsedMillis;
			long remaining = (long) timeRemaining;
			runTimeView.setText(String.format("%d:%d ", TimeUnit.MILLISECONDS.toMinutes(remaining),
					TimeUnit.MILLISECONDS.toSeconds(remaining)
							- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remaining))));
			if (handler != null) {
				handler.postDelayed(progressUpdater, 500L);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same menu as showMessageMenu with different texts: in rooms a quote is the body alone, own
	 * messages are prefixed with the local part of the current account, Copy copies only the body,
	 * and Reply inserts ":" and a newline without a nick.
	 */
	public static void showMessageMenuQuote(View clicked, final String body, final ChatActionListener listener) {
		final QuickAction pop = new QuickAction(activity);
		ActionItem quote = new ActionItem(5, MeloDyTalkApp.getResString(R.string.quotation));
		ActionItem copy = new ActionItem(6, MeloDyTalkApp.getResString(R.string.copy));
		ActionItem reply = new ActionItem(8, MeloDyTalkApp.getResString(R.string.Reply));
		pop.addActionItem(quote);
		pop.addActionItem(copy);
		if (isMuc) {
			pop.addActionItem(reply);
		}
		pop.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem quickAction = pop.getActionItem(pos);
				if (quickAction.getTitle().equals(MeloDyTalkApp.getResString(R.string.quotation))) {
					if (isMuc) {
						messageInput.setText(body + "\n");
					} else if (!listener.isFromMe()) {
						messageInput.setText(MeloDyTalkApp.getDisplayName(contact, jid) + ": " + body + "\n");
					} else {
						messageInput.setText(StringUtils.parseName(MelodyService.currentAccount) + ": " + body + "\n");
					}
				} else if (quickAction.getTitle().equals(MeloDyTalkApp.getResString(R.string.copy))) {
					ClipData.Item item = new ClipData.Item(body);
					String[] clipDescription = {"text/plain"};
					ClipData copied = new ClipData(body, clipDescription, item);
					ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(copied);
					d.e.b_2.b(activity, MeloDyTalkApp.getResString(R.string.Textcopied));
				} else if (quickAction.getTitle().equals(MeloDyTalkApp.getResString(R.string.Reply))) {
					int caret = messageInput.getSelectionEnd();
					String currentText = messageInput.getText().toString();
					String pasteText = ":\n";

					String newtext = (caret > 0 && currentText.length() > 1 && !currentText.substring(caret - 1, caret).equals(" "))
							? currentText.substring(0, caret) + " " + pasteText + currentText.substring(caret)
							: currentText.substring(0, caret) + pasteText + currentText.substring(caret);
					messageInput.setText(newtext);
					messageInput.setSelection(messageInput.getText().length());
				}
			}
		});

		pop.show(clicked);
	}

	/**
	 * The new thread immediately hands the work back to the UI thread, so a fresh occupant adapter
	 * is built and loaded there each time the drawer opens.
	 */
	private void loadOccupantsAsync() {
		new Thread() {
			@Override
			public void run() {
				ActivityChatDetails.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						roomAdapter = new RoomOccupantAdapter(ActivityChatDetails.this, MelodyService.currentAccount,
								contact.jid);
						roomAdapter.load();
						roomAdapter.notifyDataSetChanged();
						rightDrawerList.setAdapter(roomAdapter);
					}
				});
			}
		}.start();
	}

	// Counts the messages currently selected in the given chat.
	public static int countSelected(String s) {
		int counter = 0;
		for (ChatActionListener entry : melodyService.getMessages(MelodyService.currentAccount, s)) {
			if (entry != null && entry.isSelected()) {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * A fixed 200 ms buzz; any exception, for example a missing vibrate permission, is printed and
	 * ignored.
	 */
	private void vibrateShort() {
		try {
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exact match on the stored name, so only the local part of a jid is found, as the callers
	 * pass it.
	 */
	public static boolean isBlocked(String key) {
		for (int i = 0; i < TalkHub.blockedUsers.items.size(); i++) {
			if (TalkHub.blockedUsers.items.get(i).name.equals(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Substring match on nicks: "ann" is reported blocked when "joanne" is in the list.
	 */
	public static boolean isBlockedOccupant(String s) {
		for (int i = 0; i < TalkHub.blockedOccupants.items.size(); i++) {
			if (TalkHub.blockedOccupants.items.get(i).nick.contains(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stops the recorder, then either drops the file or sends it. MediaRecorder.stop throws a
	 * RuntimeException when too little was recorded; that is caught and the flow goes on.
	 */
	private void stopRecording(String filename) {
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
				mediaRecorder.reset();
				mediaRecorder.release();
				mediaRecorder = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		// "00:00" means the clock never ticked, so the press lasted under a second: a hint is
		// shown with a random colour and the file, if any, is deleted without sending.
		if (recordingTimeText.getText().toString().equals("00:00")) {
			// nextInt(255) gives 0 to 254 for each channel.
			Random rnd = new Random();
			int r1 = rnd.nextInt(255);
			int g1 = rnd.nextInt(255);
			int b1 = rnd.nextInt(255);
			holdHintToast = new d.b.a.a.a.c_2(this);
			holdHintToast.a();
			holdHintToast.a(getString(R.string.Longpresstoregister));
			holdHintToast.c(2000);
			holdHintToast.b(Color.argb(255, r1, g1, b1));
			holdHintToast.d(1);
			holdHintToast.a(2);
			holdHintToast.k();

			File emptyRecording = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Messenger/Audio/Sent/"
					+ recordFileName + ".3gpp");
			if (emptyRecording.exists()) {
				emptyRecording.delete();
			}
			return;
		}

		File fileAudio = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Messenger/Audio/Sent/"
				+ recordFileName + ".3gpp");

		// One-to-one sends carry the room flag false; room sends carry true, the "msgcolornew"
		// preference (default "@") and the own nickname. Nothing is sent when the file does not
		// exist.
		if (!isMuc) {
			if (fileAudio.exists()) {
				String audiopath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Messenger/Audio/Sent/"
						+ recordFileName + ".3gpp";
				ChatActionListener message = new ChatActionListener("" + System.currentTimeMillis(), ChatUtils.now(),
						contact, getString(R.string.Audiorecording), true, "audio", ChatActionListener.ReceiptState.none,
						false, false, null, null, audiopath, 0);
				MessageSender.send(message);
			}
		} else if (fileAudio.exists()) {
			MultiUserChat chat = melodyService.getJoinedRooms(MelodyService.currentAccount).get(jid);
			String audioPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Messenger/Audio/Sent/"
					+ recordFileName + ".3gpp";
			String msgcolornew = preferences.getString("msgcolornew", "@");
			ChatActionListener entry = new ChatActionListener("" + System.currentTimeMillis(), ChatUtils.now(), contact,
					getString(R.string.Audiorecording), true, "audio", ChatActionListener.ReceiptState.none, false, true,
					msgcolornew, mucNickname, audioPath, 0);
			MessageSender.send(entry);
		}

		// Puts the display back so the following resetRecordTimer does not buzz again.
		recordingTimeText.setText("00:00");
	}

	/**
	 * Rebuilds the menu and puts the current count, as an endlessly animating text, in the action
	 * view of the count item; once the count falls below 1 the selection mode ends and the list is
	 * redrawn.
	 */
	private void refreshSelectionCount(final String chatJid) {
		updateOptionsMenu();
		if (optionsMenu != null) {
			try {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				TextView selectionCountText = (TextView) inflater.inflate(R.layout.iv_refresh, null);
				Animation rotation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
				rotation.setRepeatCount(Animation.INFINITE);
				selectionCountText.startAnimation(rotation);
				optionsMenu.findItem(R.id.cuonts).setActionView(selectionCountText);
				selectionCountText.setText("" + countSelected(chatJid));
			} catch (Exception e) {
			}
		}
		// countSelected is recomputed here rather than reused, so it reflects any change since the
		// text was set.
		if (countSelected(chatJid) < 1) {
			clearSelection(chatJid);
			melodyService.post(new Runnable() {
				@Override
				public void run() {
					try {
						chatAdapter.notifyDataSetChanged();
					} catch (ConcurrentModificationException | NullPointerException | IllegalStateException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Sends a chat message with a fixed body to a fixed server address, and only when a connection
	 * exists and reports a user.
	 */
	private void sendNkatsPacket() {
		XMPPConnection conn = melodyService.getConnection(MelodyService.currentAccount);
		Message message = new Message("server.example", Message.Type.chat);
		if (conn != null) {
			message.setBody("nkats");
			if (conn != null && conn.getUser() != null) {
				conn.sendPacket(message);
			}
		}
	}

	/**
	 * The "imgchatx" preference holds "@" for the built-in background or a content Uri string; the
	 * Uri is resolved to a file and decoded whole. An OutOfMemoryError while decoding falls back
	 * to the built-in image, and any other exception leaves the background unchanged.
	 */
	public void loadBackground() {
		try {
			String backImgChat = preferences.getString("imgchatx", "@");
			if (backImgChat.contains("@")) {
				try {
					getWindow().getDecorView().setBackgroundResource(R.drawable.background_hd);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			} else {
				Uri backgroundUri = Uri.parse(backImgChat);
				File backgroundFile = new File(ChatUtils.getPath(this, backgroundUri));
				if (backgroundFile.exists()) {
					try {
						Bitmap bitmap = BitmapFactory.decodeFile(backgroundFile.getAbsolutePath());
						getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						getWindow().getDecorView().setBackgroundResource(R.drawable.background_hd);
					}
				} else {
					try {
						getWindow().getDecorView().setBackgroundResource(R.drawable.background_hd);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * When connected it sends two packets, a chat message to the server carrying the room's local
	 * part as subject and a "." group message with the upload thread marker, then runs
	 * startAnimations locally and sends the extra packet of sendNkatsPacket. With no connection at
	 * all nothing happens.
	 */
	private void sendUploadRoomMessages() {
		XMPPConnection conn = melodyService.getConnection(MelodyService.currentAccount);
		Message message = new Message("server.example", Message.Type.chat);
		if (conn != null) {
			message.setBody("qwer");
			message.setSubject(StringUtils.parseName(jid));
			Message message2 = new Message(jid, Message.Type.groupchat);
			message2.setBody(".");
			message2.setThread("is Upload Room");
			if (conn != null && conn.getUser() != null) {
				conn.sendPacket(message);
				conn.sendPacket(message2);
				startAnimations();
				d.e.b_2.b(activity, getString(R.string.UPLOADROOMMSG));
				sendNkatsPacket();
			} else {
				d.e.b_2.a(this, getString(R.string.Tryagainlater));
			}
		}
	}

	/**
	 * Dispatches TalkHub events by numeric code; most handlers post their work through
	 * melodyService.post and act only when the event's jid or room matches the open chat.
	 */
	@Override
	public void onTalkEvent(int event, String source, final Bundle extras, ChatActionListener entry) {
		switch (event) {
			// For a change in this chat the list is redrawn and every incoming message not yet in
			// state red gets a read receipt and is marked red.
			case 4: {
				String changedJid = extras.getString("jid");
				if (changedJid != null && changedJid.equals(jid)) {
					melodyService.post(new Runnable() {
						@Override
						public void run() {
							chatAdapter.setJid(contact.jid);
							chatAdapter.notifyDataSetChanged();
							try {
								List<ChatActionListener> chat = melodyService.getMessages(MelodyService.currentAccount,
										contact.jid);
								if (chat != null && !isMuc) {
									for (ChatActionListener message : chat) {
										if (message.getState() != ChatActionListener.ReceiptState.red && !message.isFromMe()) {
											melodyService.sendReadReceipt(
													melodyService.getConnection(MelodyService.currentAccount), contact.jid,
													message.getId());
											MessageSender.updateState(contact.jid, message.getId(),
													ChatActionListener.ReceiptState.red);
										}
									}
								}
							} catch (ConcurrentModificationException | NullPointerException e) {
								e.printStackTrace();
							}
						}
					});
				}
				break;
			}
			// Code 5 refreshes the status on the calling thread; code 266 posts the same refresh.
			case 5:
				refreshChatStatus();
				break;
			// Shows the nick of the event as a particle animation over the current room, followed
			// by five icon particle systems every 100 ms for about five seconds, roughly 250 in
			// all.
			case 8:
				melodyService.post(new Runnable() {
					@Override
					public void run() {
						String nick = extras.getString("nick");
						if (extras.getString("room").equals(contact.jid)) {
							if (nick != null) {
								// A missing nick keeps the last one shown.
								lastNick = nick;
							}
							Log.e("nicknewanim", String.valueOf(lastNick));

							animationView.a(iconParticles).a(rocketParticles);

							iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_moderator);

							Paint textPaint = new Paint();
							textPaint.setColor(getResources().getColor(R.color.gray));
							textPaint.setTextSize(info.daasuu.library.l.b_2.a(20.0F, ActivityChatDetails.this));
							textPaint.setTypeface(Typeface.DEFAULT_BOLD);

							info.daasuu.library.e_2 particleSystem = new info.daasuu.library.e_2();
							info.daasuu.library.g.a_2.b_2 textParticle = particleSystem
									.b(new info.daasuu.library.i.d_2(lastNick, textPaint)).a();
							textParticle.a(800.0F, 800.0F);
							textParticle.b(-40.0F);
							textParticle.a();

							rocketParticles.a(particleSystem);

							animationView.b();

							if (rocketTimer != null) {
								// an earlier event's timer is still running: it stops here, as only the latest is kept
								rocketTimer.cancel();
							}
							rocketTimer = new Timer();
							rocketTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									for (int i = 0; i < 5; i++) {
										startRocketParticles();
									}
								}
							}, 0L, 100L);

							// After five seconds the timer is cancelled and both particle groups
							// are emptied and detached from the view.
							new Thread() {
								@Override
								public void run() {
									try {
										Thread.sleep(5000L);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									if (rocketTimer != null) {
										rocketTimer.cancel();
										rocketTimer = null;
									}

									iconParticles.b();
									rocketParticles.b();

									animationView.b(iconParticles);
									animationView.b(rocketParticles);
									animationView.a();
								}
							}.start();
						}
					}
				});
				break;
			// Selection changes are forwarded to refreshSelectionCount with the event's jid.
			case 16: {
				final String changedJid = extras.getString("jid");
				melodyService.post(new Runnable() {
					@Override
					public void run() {
						refreshSelectionCount(changedJid);
					}
				});
				break;
			}
			case 64:
				melodyService.post(new Runnable() {
					@Override
					public void run() {
						d.e.b_2.a(activity, extras.getString("msg"));
					}
				});
				break;
			case 266:
				melodyService.post(new Runnable() {
					@Override
					public void run() {
						refreshChatStatus();
					}
				});
				break;
			// Starts the upload animation only for the open room, showing the event's nick in
			// fromUploadText when one is given.
			case 465:
				melodyService.post(new Runnable() {
					@Override
					public void run() {
						if (extras.getString("jid").equals(contact.jid)) {
							String nick = extras.getString("nick");
							if (nick != null) {
								fromUploadText.setText(nick);
							}
							startAnimations();
						}
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * The progress dialog appears first and stays until a button of the nickname dialog is
	 * pressed; when the room is not joined, or not joined any more, it is dismissed at once and no
	 * dialog appears.
	 */
	public void showNickDialog(final Activity host, final String account, String room) {
		final MelodyService ms = MelodyService.getInstance();
		progressDialog = new ProgressDialog(host);
		progressDialog.setMessage("انتظر قليلا...");
		progressDialog.setCancelable(true);
		progressDialog.show();
		if (ms.getJoinedRooms(account).containsKey(room)) {
			final MultiUserChat muc = ms.getJoinedRooms(account).get(room);
			if (muc.isJoined()) {
				String nickname = muc.getNickname();
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				View dialogView = getLayoutInflater().inflate(R.layout.set_change_nick,
						(ViewGroup) findViewById(R.id.set_affiliate_dialog));
				EditText nick = (EditText) dialogView.findViewById(R.id.jid);
				nick.setText(nickname);
				alertDialog.setView(dialogView);
				Button positive = (Button) dialogView.findViewById(R.id.positive_button);
				Button keep = (Button) dialogView.findViewById(R.id.close_button);
				final AlertDialog dialog = alertDialog.create();
				dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
				// NickChangeListener receives the dialog, the input and the current nickname so it
				// can skip unchanged names.
				positive.setOnClickListener(new NickChangeListener(dialog, nick, nickname, ms, muc, host, room, account));
				keep.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				});
				dialog.show();
			} else {
				progressDialog.dismiss();
			}
		} else {
			progressDialog.dismiss();
		}
	}

	/**
	 * Leaves selection mode: every message of the chat is unselected, the menu rebuilt and the
	 * list redrawn.
	 */
	public void clearSelection(String chatJid) {
		chatMode = ChatMode.single;
		for (ChatActionListener entry : melodyService.getMessages(MelodyService.currentAccount, chatJid)) {
			if (entry != null && entry.isSelected()) {
				entry.setSelected(false);
			}
		}
		updateOptionsMenu();
		try {
			chatAdapter.notifyDataSetChanged();
		} catch (ConcurrentModificationException | NullPointerException | IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the long-press menu for a room occupant. Its length follows privileges, 6 items for a
	 * privileged user, 5 for a moderator acting on a non-moderator and 3 otherwise, and each index
	 * matches a case of the click switch.
	 */
	public void showMemberMenu(final String room, final String nick) {
		String occupantAffiliation = "none";
		final MelodyService ms = MelodyService.getInstance();
		String myAffiliation = "none";
		boolean occupantModerator = false;
		boolean moderator;
		// Lookup failures keep the defaults: "none" affiliations and no moderator role.
		try {
			MultiUserChat muc = ms.getJoinedRooms(MelodyService.currentAccount).get(room);
			Occupant myOccupant = muc.getOccupant(muc.getRoom() + "/" + muc.getNickname());
			moderator = myOccupant.getRole().equals("moderator");
			try {
				myAffiliation = myOccupant.getAffiliation();
				Occupant other = muc.getOccupant(room + "/" + nick);
				occupantModerator = other.getRole().equals("moderator");
				try {
					occupantAffiliation = other.getAffiliation();
				} catch (Exception e) {
				}
			} catch (Exception e) {
				occupantModerator = false;
			}
		} catch (Exception e) {
			moderator = false;
		}

		// && binds tighter than ||, so this reads owner, or admin acting on someone who is neither
		// admin nor owner; an admin on a member gives true, an admin on another admin false.
		boolean privileged = myAffiliation.equals("owner")
				|| myAffiliation.equals("admin") && !occupantAffiliation.equals("admin")
				&& !occupantAffiliation.equals("owner");
		int len;
		if (privileged) {
			len = 6;
		} else if (moderator && !occupantModerator) {
			len = 5;
		} else {
			len = 3;
		}
		CharSequence[] menu = new CharSequence[len];
		menu[0] = getString(R.string.vcard);
		menu[1] = getString(R.string.Message);
		// The third item toggles, so its title follows the current block state of the nick.
		if (isBlockedOccupant(nick)) {
			menu[2] = getString(R.string.unblock);
		} else {
			menu[2] = getString(R.string.block);
		}

		if (privileged) {
			menu[3] = getString(R.string.More);
			menu[4] = getString(R.string.Kick);
			menu[5] = getString(R.string.Ban);
		} else if (moderator && !occupantModerator) {
			menu[3] = getString(R.string.Actions);
			menu[4] = getString(R.string.Kick);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(menu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					// Opens the occupant's profile with the full room/nick address.
					case 0: {
						Intent profileIntent = new Intent(ActivityChatDetails.this, PageProfailShow.class);
						profileIntent.putExtra("jid", room + "/" + nick);
						startActivity(profileIntent);
						break;
					}
					// Empty input gets the nick plus the "nickSeparator" preference (default ":
					// "), so "ann" becomes "ann: "; non-empty input gets "ann " inserted at the
					// caret with the usual leading-space rule.
					case 1: {
						String nickSeparator = preferences.getString("nickSeparator", ": ");
						int caret = messageInput.getSelectionEnd();
						String currentText = messageInput.getText().toString();
						String nickName = currentText.length() > 0 ? nick + " " : nick + nickSeparator;

						String newtext = (caret > 0 && currentText.length() > 1 && !currentText.substring(caret - 1, caret).equals(" "))
								? currentText.substring(0, caret) + " " + nickName + currentText.substring(caret)
								: currentText.substring(0, caret) + nickName + currentText.substring(caret);
						messageInput.setText(newtext);
						messageInput.setSelection(messageInput.getText().length());
						((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
						break;
					}
					// Adds the nick to the blocked occupants or removes it when already there.
					case 2:
						if (TalkHub.blockedOccupants.find(nick) == null) {
							BlockedOccupant blocked = new BlockedOccupant();
							blocked.nick = nick;
							TalkHub.blockedOccupants.add(blocked);
						} else {
							BlockedOccupant blocked = TalkHub.blockedOccupants.find(nick);
							TalkHub.blockedOccupants.remove(blocked);
						}
						break;
					case 3:
						if (ms.getJoinedRooms(MelodyService.currentAccount).containsKey(room)) {
							MultiUserChat muc = ms.getJoinedRooms(MelodyService.currentAccount).get(room);
							new UserCommands(ActivityChatDetails.this, muc, nick).show();
						}
						break;
					case 4:
						if (ms.getJoinedRooms(MelodyService.currentAccount).containsKey(room)) {
							MultiUserChat muc = ms.getJoinedRooms(MelodyService.currentAccount).get(room);
							MucDialogs.showKickDialog(ActivityChatDetails.this, muc, nick);
						}
						break;
					// Banning needs the occupant's real jid; when the room does not report it no
					// dialog is shown.
					case 5:
						if (ms.getJoinedRooms(MelodyService.currentAccount).containsKey(room)) {
							MultiUserChat muc = ms.getJoinedRooms(MelodyService.currentAccount).get(room);
							String occupantJid = muc.getOccupant(room + "/" + nick).getJid();
							if (occupantJid != null) {
								MucDialogs.showBanDialog(ActivityChatDetails.this, muc, occupantJid);
							}
						}
						break;
					default:
						break;
				}
				// Any choice also closes the right drawer if it is open.
				DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
				if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
					mDrawerLayout.closeDrawer(Gravity.END);
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Appends rows stored for this jid, ordered by _id, to the in-memory list and stores it back;
	 * callers first clear the list or call this only when it is empty. Without loadAll only the
	 * last ten rows are read: 25 rows start at position 15 and load rows 15 to 24.
	 */
	public void loadHistory(boolean loadAll) {
		List<ChatActionListener> chat = MelodyService.getInstance().getMessages(MelodyService.currentAccount, contact.jid);
		Cursor cursor = getContentResolver().query(MelodyProvider.MESSAGES_URI, null, "jid = ?",
				new String[]{contact.jid}, "_id");

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.getCount() > 10 && !loadAll) {
				cursor.moveToPosition(cursor.getCount() - 10);
			} else {
				cursor.moveToFirst();
			}
			do {
				String idEx = cursor.getString(cursor.getColumnIndex("id"));
				String typeEx = cursor.getString(cursor.getColumnIndex("type"));
				String bodyEx = cursor.getString(cursor.getColumnIndex("body"));
				String stampEx = cursor.getString(cursor.getColumnIndex("stamp"));
				String recEx = cursor.getString(cursor.getColumnIndex("received"));
				// Boolean.valueOf is true only for "true" in any case; null or other text gives
				// false.
				boolean me = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("me")));
				boolean ismuc = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("ismuc")));
				int progreses = cursor.getInt(cursor.getColumnIndex("progres"));
				String uriEx = cursor.getString(cursor.getColumnIndex("uri"));
				// ReceiptState.valueOf throws IllegalArgumentException for an unknown stored name,
				// which the callers catch as a RuntimeException.
				chat.add(new ChatActionListener(idEx, stampEx, contact, bodyEx, me, typeEx,
						ChatActionListener.ReceiptState.valueOf(recEx), false, ismuc, null, null, uriEx, progreses));
			} while (cursor.moveToNext());
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		// Scrolling to the end is posted after the list is stored so the adapter sees the new
		// entries.
		melodyService.setMessages(MelodyService.currentAccount, contact.jid, chat);
		melodyService.post(new Runnable() {
			@Override
			public void run() {
				try {
					chatAdapter.setJid(contact.jid);
					chatAdapter.notifyDataSetChanged();
					if (chatListView.getCount() >= 1) {
						chatListView.setSelection(chatListView.getCount());
					}
				} catch (ConcurrentModificationException | IllegalStateException | IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Only the attachment icon toggles the menu panel; other views are ignored.
	 */
	public void actionClick(View v) {
		if (v.getId() == R.id.imsgsend) {
			if (!menuOpen) {
				showMenuPanel();
			} else {
				hideMenuPanel();
			}
		}
	}

	/**
	 * Shows the room's local part, its stored subject rendered from HTML and its avatar if the
	 * file exists; both buttons only close the dialog.
	 */
	public void showSubjectDialog(String s) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.showsub);
		((TextView) dialog.findViewById(R.id.name)).setText(StringUtils.parseName(s));
		// A NullPointerException while filling the subject is printed and the dialog is still
		// shown.
		try {
			TextView address = (TextView) dialog.findViewById(R.id.address);
			address.setText(Html.fromHtml(UserInfo.subjects.get(s)), TextView.BufferType.SPANNABLE);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		String path = AppPaths.avatarDir + "/" + s;
		File avatarFile = new File(path);
		if (avatarFile.exists()) {
			try {
				RequestCreator request = Picasso.with(this).load(avatarFile);
				request.resize(100, 100);
				request.transform(new CircleTransformation());
				request.into((ImageView) dialog.findViewById(R.id.image));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		Button declineButton = (Button) dialog.findViewById(R.id.bt_send_message);
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});
		Button keep = (Button) dialog.findViewById(R.id.close_button);
		keep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});

		dialog.show();
	}

	/**
	 * Tag "x2" opens an image picker answered under request 22; "x1", "x3" and any other tag fall
	 * through to d.e.b_2.a with a fixed text. The panel is hidden first in every case.
	 */
	public void menuClick(View v) {
		hideMenuPanel();
		if (!v.getTag().equals("x1")) {
			if (v.getTag().equals("x2")) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, null), 22);
				return;
			}
			v.getTag().equals("x3");
		}
		d.e.b_2.a(activity, "قريبا");
	}

	/**
	 * Posted so it runs after pending list changes: rebinds the adapter to the chat and moves the
	 * list to its last item.
	 */
	public void scrollToLatest() {
		melodyService.post(new Runnable() {
			@Override
			public void run() {
				try {
					chatAdapter.setJid(contact.jid);
					chatAdapter.notifyDataSetChanged();
					if (chatListView.getCount() >= 1) {
						chatListView.setSelectionFromTop(chatAdapter.getCount(), 0);
						chatListView.setSelection(chatListView.getCount());
					}
				} catch (ConcurrentModificationException | IllegalStateException | IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Request codes come from this class: 94 sets the chat background, 68 uploads a room image, 22
	 * sends an image message. Any result other than RESULT_OK is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == 94) {
			Uri backImgChat = data.getData();
			melodyService.savePreference("imgchatx", backImgChat.toString());
			loadBackground();
		} else if (requestCode == 68) {
			final Uri uri = data.getData();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
			builder.setView(dialogView);
			final EditText edit = (EditText) dialogView.findViewById(R.id.edit1);
			builder.setTitle("Add Password");
			builder.setPositiveButton(getString(R.string.ok_a), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					new UploadRoomImageTask(ChatUtils.getPath(ActivityChatDetails.this, uri), contact.jid,
							edit.getText().toString()).execute(new String[0]);
				}
			});
			builder.setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.create().show();
		} else if (requestCode == 22 && data != null) {
			if (!isMuc) {
				Uri selectedImage = data.getData();
				MessageSender.send(new ChatActionListener("" + System.currentTimeMillis(), ChatUtils.now(), contact,
						getString(R.string.image), true, "img", ChatActionListener.ReceiptState.none, false, false, null,
						null, ChatUtils.prepareImage(ChatUtils.getPath(this, selectedImage), this), 0));
			} else {
				Uri selectedImage = data.getData();
				String msgcolornew = preferences.getString("msgcolornew", "@");
				MessageSender.send(new ChatActionListener("" + System.currentTimeMillis(), ChatUtils.now(), contact,
						getString(R.string.image), true, "img", ChatActionListener.ReceiptState.none, false, true,
						msgcolornew, mucNickname, ChatUtils.prepareImage(ChatUtils.getPath(this, selectedImage), this), 0));
			}
			chatListView.setSelectionFromTop(chatAdapter.getCount(), 0);
			chatListView.requestFocus();
		}
	}

	/**
	 * Steps in order: close the left drawer, else the right drawer, else leave selection mode,
	 * else navigate away.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawer(Gravity.START);
		} else if (drawerLayout.isDrawerOpen(Gravity.END)) {
			mDrawerLayout.closeDrawer(Gravity.END);
		} else if (chatMode == ChatMode.multi) {
			clearSelection(contact.jid);
		} else {
			Intent intent;
			// A private chat opened from a room reopens that room's bare address and finishes this
			// screen.
			if (openedFromRoom) {
				openedFromRoom = false;
				intent = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
				intent.putExtra("jid", StringUtils.parseBareAddress(contact.jid));
			} else {
				// The flag is read before super.onBackPressed finishes the activity; only when set
				// is MainActivity started with CLEAR_TOP.
				boolean fromMain = openedFromMain;
				super.onBackPressed();
				if (!fromMain) {
					return;
				}
				intent = new Intent(ActivityChatDetails.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Sends the typed text: each placeholder character is replaced by its text code in a fixed
	 * order, then the result goes to the room or to the contact. Empty input does nothing, which
	 * is also what the click at the end of a voice press reaches.
	 */
	public void onSendClick(View v) {
		if (messageInput.getText().length() > 0) {
			// Turns the smiley placeholder characters back into their text codes.
			String messagebody = messageInput.getText().toString();
			String test = messagebody.replaceAll("\u111a", "[:-}");
			String test1 = test.replaceAll("\u222a", ":-)");
			String test2 = test1.replaceAll("\u333a", "*SCRATCH*");
			String test3 = test2.replaceAll("\u444a", ":-(");
			String test4 = test3.replaceAll("\u555a", ";-)");
			String test5 = test4.replaceAll("\u666a", ":-P");
			String test6 = test5.replaceAll("\u777a", "8-)");
			String test7 = test6.replaceAll("\u888a", ":-D");
			String test8 = test7.replaceAll("\u999a", ":-[");
			String test9 = test8.replaceAll("\u119a", "O:-)");
			String test10 = test9.replaceAll("\u118a", "=-O");
			String test11 = test10.replaceAll("\u111b", ":-*");
			String test12 = test11.replaceAll("\u112b", "8-(");
			String test13 = test12.replaceAll("\u113b", "X-.");
			String test14 = test13.replaceAll("\u114b", ">:O");
			String test15 = test14.replaceAll("\u564b", ":-|");
			String test16 = test15.replaceAll("\u117b", "*jokingly*");
			String test17 = test16.replaceAll("\u118b", "]:->");
			String test18 = test17.replaceAll("\u119b", "*KISSED*");
			String test19 = test18.replaceAll("\u110b", "*ROFL*");
			String test20 = test19.replaceAll("\u411b", "8-|");
			String test21 = test20.replaceAll("\u413b", ":help:");
			String test22 = test21.replaceAll("\u414b", "*wassup*");
			String test23 = test22.replaceAll("\u415b", ":STOP:");
			String test24 = test23.replaceAll("\u416b", "*KISSING*");
			String test25 = test24.replaceAll("\u417b", "@}->--");
			String test26 = test25.replaceAll("\u418b", ":FIGA:");
			String test27 = test26.replaceAll("\u419b", ":BEER:");
			String test28 = test27.replaceAll("\u420b", ":IN LOVE:");
			String test29 = test28.replaceAll("\u512b", ":JOKINGLY:");
			String test30 = test29.replaceAll("\u513b", "=:OO");
			String test31 = test30.replaceAll("\u514b", ":HI:");
			String test32 = test31.replaceAll("\u515b", "*BYE*");
			String test33 = test32.replaceAll("\u516b", "*YES*");
			String test34 = test33.replaceAll("\u517b", ":reads:");
			String test35 = test34.replaceAll("\u518b", ":WALL:");
			String test36 = test35.replaceAll("\u519b", "*WRITE*");
			String test37 = test36.replaceAll("\u520b", ":dntknw:");
			String test38 = test37.replaceAll("\u612b", ":-#");
			String test39 = test38.replaceAll("\u613b", "*OK*");
			String test40 = test39.replaceAll("\u614b", "*SORRY*");
			String test41 = test40.replaceAll("\u615b", ":lol:");
			String test42 = test41.replaceAll("\u616b", "*PARDON*");
			String test43 = test42.replaceAll("\u6171", "*NO*");
			String test44 = test43.replaceAll("\u618b", ":crazy:");
			String test45 = test44.replaceAll("\u619b", ":BRAVO:");

			final String body = test45;
			// A failed room send returns before the input is cleared, so the text stays.
			if (isMuc) {
				try {
					multiUserChat.sendMessage(body, preferences, contact, mucNickname);
				} catch (Exception ee) {
					// not sent: the text stays in the input, to be sent again
					d.e.b_2.a(this, getString(R.string.Tryagainlater));
					return;
				}
			} else {
				// One-to-one bodies containing any of three reserved words are dropped and the
				// input is cleared without sending.
				if (body.contains("nkatsaddnew") || body.contains("settmyz") || body.contains("nkatsaddhdya")) {
					messageInput.setText("");
					return;
				}
				// The send time in milliseconds doubles as the message id; the entry starts in
				// state send.
				String time = "" + System.currentTimeMillis();
				ChatActionListener entry = new ChatActionListener(time, ChatUtils.now(), contact, body, true, "msg",
						ChatActionListener.ReceiptState.send, false, false, null, null, null, 0);
				melodyService.sendMessage(entry);
			}
			// Clearing the input also fires inputWatcher, which sends the active state when
			// composing had been sent.
			messageInput.setText("");
			chatListView.setSelectionFromTop(chatAdapter.getCount(), 0);
		}
	}

	/**
	 * Order matters: the handler, service and contact come first, then the layout and shared
	 * views, then the room or one-to-one setup. preferences must be set before setupRecordButton
	 * reads "SendOnEnter", and setupToolbar must run before it because the toolbar is given a
	 * transition name there.
	 */
	@Override
	@SuppressLint("ResourceType")
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		handler = new Handler();
		melodyService = MelodyService.getInstance();
		getSharedPreferences("com.MeloDyTalk.block", MODE_PRIVATE);

		Intent intent = getIntent();
		// getExtras and the "jid" extra are required; onCreate cannot run without them.
		jid = intent.getExtras().getString("jid");
		contact = intent.getExtras().getSerializable(contactExtraKey) != null
				? (ChatInfo) intent.getExtras().getSerializable(contactExtraKey)
				: TalkHub.chatStore.getChat(jid);

		// An unknown address gets a new store entry with the jid as name, status 6 and kind user,
		// and the stored copy is used.
		if (contact == null) {
			ChatInfo user = new ChatInfo();
			user.name = user.jid = jid;
			user.status = 6;
			user.kind = ChatInfo.ContactKind.user;
			TalkHub.chatStore.addChat(user);
			contact = TalkHub.chatStore.getChat(jid);
		}

		setContentView(R.layout.activity_chat_detailsz);
		menuPanel = findViewById(R.id.the_menu);
		menuItem2 = findViewById(R.id.menu2);
		menuItem4 = findViewById(R.id.menu4);
		menuItem5 = findViewById(R.id.menu5);
		menuItem6 = findViewById(R.id.menu6);
		fromUploadText = (CustomTextView) findViewById(R.id.fromupload);

		animationView = (FPSTextureView) findViewById(R.id.animation_texture_view);
		animationView.a(sparkleParticles);

		playerLayout = (LinearLayout) findViewById(R.id.player_layout);
		inputBar = (LinearLayout) findViewById(R.id.input_bar);
		playAudioButton = (ImageView) findViewById(R.id.play_audio);
		cancelAudioButton = (ImageView) findViewById(R.id.cancel_audio);
		mediaSeekBar = (SeekBar) findViewById(R.id.media_seekbar);
		runTimeView = (TextView) findViewById(R.id.run_time);
		totalTimeView = (TextView) findViewById(R.id.total_time);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);
		mediaSeekBar.setOnSeekBarChangeListener(seekListener);
		playAudioButton.setOnClickListener(clickListener);
		cancelAudioButton.setOnClickListener(clickListener);
		sendIcon = (ImageView) findViewById(R.id.imsgsend);

		rightDrawerList = (ListView) findViewById(R.id.right_drawer);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));

		navigationView = (SublimeNavigationView) findViewById(R.id.nav_viewz);

		// A room is an address containing "conference" with no resource; a full room/nick address
		// is treated as a private one-to-one chat.
		if (contact.jid.contains("conference") && StringUtils.parseResource(contact.jid) == "") {
			isMuc = true;
			multiUserChat = melodyService.getJoinedRooms(MelodyService.currentAccount).get(contact.jid);
			if (multiUserChat != null) {
				mucNickname = multiUserChat.getNickname();
			}

			// Tapping an occupant opens a new screen for the full occupant address and finishes
			// this one, with openedFromRoom set so back returns to the room.
			rightDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						OccupantItem item = (OccupantItem) parent.getItemAtPosition(position);
						if (item.isOccupant()) {
							openedFromRoom = true;
							contact = TalkHub.chatStore.getChat(item.getJid());
							Intent occupantIntent = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
							occupantIntent.putExtra("jid", item.getJid());
							startActivity(occupantIntent);
							finish();
						}
					} catch (Exception e) {
					}
				}
			});

			// A long press opens the member menu with the nick taken from the resource part.
			rightDrawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					OccupantItem item = (OccupantItem) parent.getItemAtPosition(position);
					if (item.isOccupant()) {
						showMemberMenu(contact.jid, StringUtils.parseResource(item.getJid()));
						return true;
					}
					return false;
				}
			});
		} else {
			// One-to-one chats hide both drawers and lock them closed.
			isMuc = false;
			rightDrawerList.setVisibility(View.GONE);
			navigationView.setVisibility(View.GONE);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		nameLabel = (TextView) navigationView.getHeaderView().findViewById(R.id.myname);
		adminLabel = (TextView) navigationView.getHeaderView().findViewById(R.id.myadmin);
		nameEditButton = (ImageView) navigationView.getHeaderView().findViewById(R.id.myname_edit);
		userAvatarNav = (ImageView) navigationView.getHeaderView().findViewById(R.id.userxnav);

		// Handles the room drawer items; the background item has its own dialog, known ids fall
		// into the switch, unknown ids return false, and after any handled item the left drawer
		// closes.
		navigationView.setNavigationMenuEventListener(new info.appeaser.sublimenavigationviewlibrary.a_2() {
			@Override
			public boolean a(info.appeaser.sublimenavigationviewlibrary.a_2.a_3 event,
					info.appeaser.sublimenavigationviewlibrary.d_2 item) {
				int itemId = item.g();
				if (itemId == R.id.imgnew) {
					new AlertDialog.Builder(ActivityChatDetails.this)
							.setIcon(R.drawable.ic_edited)
							.setTitle(getString(R.string.Changehechatbackground))
							.setPositiveButton(getString(R.string.Pictures), null)
							.setNegativeButton(getString(R.string.Restoreold), null)
							.setPositiveButton(getString(R.string.Pictures), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
									pickIntent.setType("image/*");
									startActivityForResult(Intent.createChooser(pickIntent, null), 94);
								}
							}).setNegativeButton(getString(R.string.Restoreold), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									melodyService.savePreference("imgchatx", "@");
									loadBackground();
								}
							}).show();
				} else {
					switch (itemId) {
						case R.id.text_with_badge_item_1: {
							Intent formIntent = new Intent(ActivityChatDetails.this, DataFormActivity.class);
							formIntent.putExtra("account", MelodyService.currentAccount);
							formIntent.putExtra("group", contact.jid);
							formIntent.putExtra("muc", true);
							startActivity(formIntent);
							break;
						}
						// Lists chats with unread messages. A joined room is switched to in place,
						// with contact, room, jid, toolbar and occupant adapter replaced and
						// onResume run again; a room not joined only gets a notice; any other chat
						// opens a new screen.
						case R.id.text_with_badge_item_11: {
							android.support.v7.app.AlertDialog.Builder unreadDialog = new android.support.v7.app.AlertDialog.Builder(
									ActivityChatDetails.this);
							unreadDialog.setTitle(getString(R.string.Unreadmessages));
							final UnreadChatsAdapter adapter = new UnreadChatsAdapter(ActivityChatDetails.this);
							unreadDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String value = ((ChatEntry) adapter.getItem(which)).getJid();
									if (value.contains("conference") && StringUtils.parseResource(value) == "") {
										if (!melodyService.getJoinedRooms(MelodyService.currentAccount).containsKey(value)) {
											d.e.b_2.a(activity, getString(R.string.Imnotconnectedtotheroom));
										} else {
											contact = TalkHub.chatStore.getChat(value);
											multiUserChat = melodyService.getJoinedRooms(MelodyService.currentAccount).get(value);
											mucNickname = multiUserChat.getNickname();
											jid = value;
											setupToolbar();
											getIntent().putExtra("jid", value);
											roomAdapter = new RoomOccupantAdapter(ActivityChatDetails.this,
													MelodyService.currentAccount, value);
											onResume();
										}
									} else {
										Intent chatIntent = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
										chatIntent.putExtra("account", MelodyService.currentAccount);
										chatIntent.putExtra("jid", value);
										startActivity(chatIntent);
										finish();
									}
								}
							});
							unreadDialog.create().show();
							break;
						}
						case R.id.text_with_badge_item_15: {
							Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
							pickIntent.setType("image/*");
							startActivityForResult(Intent.createChooser(pickIntent, null), 68);
							break;
						}
						case R.id.text_with_badge_item_2: {
							Intent ownerIntent = new Intent(ActivityChatDetails.this, Owner.class);
							ownerIntent.putExtra("account", MelodyService.currentAccount);
							ownerIntent.putExtra("group", contact.jid);
							startActivity(ownerIntent);
							break;
						}
						case R.id.text_with_badge_item_3: {
							Intent subjectIntent = new Intent(ActivityChatDetails.this, SubjectActivity.class);
							subjectIntent.putExtra("account", MelodyService.currentAccount);
							subjectIntent.putExtra("jid", contact.jid);
							startActivity(subjectIntent);
							break;
						}
						case R.id.text_with_badge_item_4:
							MucDialogs.showRoomOptions(ActivityChatDetails.this, MelodyService.currentAccount, contact.jid);
							break;
						case R.id.text_with_badge_item_51:
							new ArchiveChatTask(ActivityChatDetails.this, contact.jid, snackbarLayout).execute(new Void[0]);
							break;
						// Clears the chat in memory and in the provider, then restarts this screen
						// on the bare address.
						case R.id.text_with_badge_item_513: {
							melodyService.setMessages(MelodyService.currentAccount, contact.jid,
									new ArrayList<ChatActionListener>());
							getContentResolver().delete(MelodyProvider.MESSAGES_URI, "jid = ?", new String[]{contact.jid});
							Intent reloadIntent = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
							reloadIntent.putExtra("jid", StringUtils.parseBareAddress(contact.jid));
							startActivity(reloadIntent);
							finish();
							break;
						}
						// Finishes first, then leaves the room and drops it from the participant
						// listener's room map.
						case R.id.text_with_badge_item_6:
							finish();
							melodyService.leaveRoom(MelodyService.currentAccount, contact.jid);
							RoomParticipantStatusListener.rooms.remove(contact.jid);
							break;
						default:
							return false;
					}
				}
				if (drawerLayout.isDrawerOpen(Gravity.START)) {
					drawerLayout.closeDrawer(Gravity.START);
				}
				return true;
			}
		});
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		activity = this;
		setupToolbar();
		// Opening a drawer hides the scroll button and reloads the occupant list and header; if
		// both drawers end up open the right one is closed.
		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.app_name, R.string.app_name) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!floatingButton.isHidden()) {
					floatingButton.hide();
				}
				loadOccupantsAsync();
				updateRoomDrawer();
				if (drawerLayout.isDrawerOpen(Gravity.START) && drawerLayout.isDrawerOpen(Gravity.END)) {
					drawerLayout.closeDrawer(Gravity.END);
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}
		};
		// Only rooms get the toggle and its hamburger icon.
		if (isMuc) {
			drawerLayout.setDrawerListener(mDrawerToggle);
			mDrawerToggle.syncState();
		}
		chatListView = (ListView) findViewById(R.id.listview);
		melodyService.getMessages(MelodyService.currentAccount, contact.jid);
		// The adapter is bound to jid here; later refreshes rebind it to contact.jid.
		chatAdapter = new ChatAdapter(this, contact);
		chatAdapter.setJid(jid);
		chatListView.setAdapter(chatAdapter);
		chatListView.setSelectionFromTop(chatAdapter.getCount(), 0);
		chatListView.requestFocus();
		chatListView.setOnScrollListener(this);
		registerForContextMenu(chatListView);
		setupRecordButton();
		ChatUtils.init(this);
		TalkHub.events.addListener(this, 1500);
	}

	/**
	 * The menu is kept in a static field so updateOptionsMenu can rebuild it later outside this
	 * callback.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		updateOptionsMenu();
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (activity != this) {
			// a chat screen started after this one now uses the shared player
			return;
		}
		if (handler != null) {
			handler.removeCallbacks(progressUpdater);
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		// Later static calls on the player then throw NullPointerExceptions, which those methods
		// catch.
		mediaPlayer = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			// Blocking uses the local part of the jid in both the in-memory list and the block
			// preferences file under "jid_" plus that part; the menu is rebuilt so the title
			// flips.
			case R.id.block:
				if (TalkHub.blockedUsers.find(StringUtils.parseName(jid)) == null) {
					BlockedUser blocked = new BlockedUser();
					blocked.name = StringUtils.parseName(jid);
					TalkHub.blockedUsers.add(blocked);
					SharedPreferences.Editor e = getSharedPreferences("com.MeloDyTalk.block", MODE_PRIVATE).edit();
					e.putString("jid_" + StringUtils.parseName(jid), StringUtils.parseName(jid));
					e.apply();
				} else {
					SharedPreferences.Editor e = getSharedPreferences("com.MeloDyTalk.block", MODE_PRIVATE).edit();
					e.remove("jid_" + StringUtils.parseName(jid));
					e.apply();
					BlockedUser blocked = TalkHub.blockedUsers.find(StringUtils.parseName(jid));
					TalkHub.blockedUsers.remove(blocked);
				}
				updateOptionsMenu();
				return true;
			// Boosting requires at least 2500 points in UserInfo.points; fewer points lead to a
			// dialog whose buy button starts the purchase screen under request 11.
			case R.id.boost: {
				new AlertDialog.Builder(this)
						.setIcon(R.drawable.ic_boost_colored)
						.setTitle(getString(R.string.Raisechatroom))
						.setMessage(R.string.Pictureszxc)
						.setPositiveButton(getString(R.string.Confirmupload), null)
						.setNegativeButton(getString(R.string.cancel_a), null)
						.setPositiveButton(getString(R.string.Confirmupload), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (Integer.valueOf(UserInfo.points).intValue() >= 2500) {
									sendUploadRoomMessages();
								} else {
									new AlertDialog.Builder(ActivityChatDetails.this)
											.setIcon(R.drawable.ic_send_cancel_dnd)
											.setTitle(getString(R.string.Lowcredit))
											.setMessage(getString(R.string.reditpointsPleasebuypointstocontinue))
											.setPositiveButton(getString(R.string.Buypoints), null)
											.setNegativeButton(getString(R.string.cancel_a), null)
											.setPositiveButton(getString(R.string.Buypoints), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													FragmentActivity host = ActivityChatDetails.this;
													host.startActivityForResult(new Intent(host, service.class), 11);
												}
											})
											.setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
												}
											}).show();
								}
							}
						})
						.setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
				return true;
			}
			// Call does nothing itself and falls through to the fixed notice after the switch.
			case R.id.call:
				break;
			// The text is copied before clearSelection, which unselects every message.
			case R.id.copy:
				copyChatToClipboard();
				clearSelection(contact.jid);
				return true;
			// Clears memory and provider rows and swaps in a new adapter so the list shows empty
			// at once.
			case R.id.delete_history: {
				melodyService.setMessages(MelodyService.currentAccount, contact.jid, new ArrayList<ChatActionListener>());
				getContentResolver().delete(MelodyProvider.MESSAGES_URI, "jid = ?", new String[]{contact.jid});
				chatAdapter = new ChatAdapter(this, contact);
				chatListView.setAdapter(chatAdapter);
				try {
					chatAdapter.notifyDataSetChanged();
				} catch (ConcurrentModificationException | NullPointerException | IllegalStateException e) {
					e.printStackTrace();
				}
				return true;
			}
			case R.id.export_history:
				new ArchiveChatTask(this, contact.jid, snackbarLayout).execute(new Void[0]);
				return true;
			case R.id.finish: {
				updateOptionsMenu();
				Intent intent = new Intent(this, SendToActivity.class);
				intent.putExtra("jid", contact.jid);
				intent.putExtra("account", MelodyService.currentAccount);
				intent.putExtra("toll", true);
				intent.setType("text/plain");
				// The selected text is built before clearSelection, since after it nothing is
				// selected.
				intent.putExtra(Intent.EXTRA_TEXT, buildChatText());
				clearSelection(contact.jid);
				startActivity(intent);
				return true;
			}
			// Toggles the right drawer; closing it also detaches the occupant adapter, and opening
			// it hides the scroll button.
			case R.id.sidebar: {
				DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
					mDrawerLayout.closeDrawer(Gravity.START);
				}
				try {
					if (!mDrawerLayout.isDrawerOpen(Gravity.END)) {
						mDrawerLayout.openDrawer(Gravity.END);
						if (!floatingButton.isHidden()) {
							floatingButton.hide();
						}
					} else {
						mDrawerLayout.closeDrawer(Gravity.END);
						rightDrawerList.setAdapter(null);
					}
				} catch (IllegalArgumentException e) {
				}
				return true;
			}
			// Clears the in-memory list first so loadHistory(true) reads every stored row without
			// duplicates.
			case R.id.history:
				try {
					melodyService.setMessages(MelodyService.currentAccount, contact.jid, new ArrayList<ChatActionListener>());
					loadHistory(true);
					try {
						scrollToLatest();
					} catch (ConcurrentModificationException | NullPointerException | IllegalStateException e) {
						e.printStackTrace();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				return true;
			case R.id.imgnew:
				new AlertDialog.Builder(this)
						.setIcon(R.drawable.ic_edited)
						.setTitle(getString(R.string.Changehechatbackground))
						.setPositiveButton(getString(R.string.Pictures), null)
						.setNegativeButton(getString(R.string.Restoreold), null)
						.setPositiveButton(getString(R.string.Pictures), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								intent.setType("image/*");
								startActivityForResult(Intent.createChooser(intent, null), 94);
							}
						}).setNegativeButton(getString(R.string.Restoreold), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								melodyService.savePreference("imgchatx", "@");
								loadBackground();
							}
						}).show();
				return true;
			// In rooms, an occupant whose presence code is "2" only gets a notice; otherwise the
			// profile opens. Any exception breaks out to the fixed notice.
			case R.id.info:
				try {
					Presence presence = melodyService.getPresence(MelodyService.currentAccount, contact.jid);
					if (contact.jid.contains("conference")) {
						if (presenceCode(presence) == "2") {
							d.e.b_2.c(activity, getString(R.string.Thepersonisnotcurrentlyintheroom));
						} else {
							Intent infoIntent = new Intent(this, PageProfailShow.class);
							infoIntent.putExtra("jid", contact.jid);
							startActivity(infoIntent);
							overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						}
					} else {
						Intent infoIntent = new Intent(this, PageProfailShow.class);
						infoIntent.putExtra("jid", contact.jid);
						startActivity(infoIntent);
						overridePendingTransition(R.anim.slide_up, R.anim.slide_bottom);
					}
					return true;
				} catch (Exception e) {
					break;
				}
			case R.id.vedio:
				d.e.b_2.a(activity, "قريبا");
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		d.e.b_2.a(activity, "قريبا");
		return true;
	}

	/**
	 * Marks no chat as current, saves the input as a draft, stops listening for events and, for
	 * one-to-one chats, sends the active state.
	 */
	@Override
	public void onPause() {
		super.onPause();
		melodyService.setCurrentChat("me");
		melodyService.saveDraft(contact.jid, messageInput.getText().toString());
		TalkHub.events.removeListener(this);
		if (!isMuc) {
			melodyService.sendChatState(MelodyService.currentAccount, jid, ChatState.active);
		}
	}

	/**
	 * Restores what onPause undid and reloads the chat: input bar visibility, toolbar colour,
	 * draft, current and active chat, notification clearing, history when nothing is loaded,
	 * status, background, event listener and read receipts.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The fixed server account's jid gets no input bar.
		if (jid.equals("server.example")) {
			inputBar.setVisibility(View.GONE);
		} else {
			inputBar.setVisibility(View.VISIBLE);
		}

		preferences.getInt("svd_posqzsd", 0);

		// A pending presence change is sent once with the last status and mode, and the flag is
		// cleared.
		if (melodyService.presenceChanged) {
			melodyService.presenceChanged = false;
			melodyService.sendPresence(melodyService.lastPresence.getStatus(), melodyService.lastPresence.getMode().name(), 0);
		}

		int color = preferences.getInt("tollb_arcolorxcgg", 0xFF00796B);
		toolbar.setBackgroundColor(color);

		// Restoring the draft fires inputWatcher, which resets the send button mode.
		messageInput.setText(melodyService.getDraft(contact.jid));
		AppCleaner.clean(this, MelodyService.currentAccount, contact.jid);

		openedFromMain = getIntent().getBooleanExtra("tochat", false);

		melodyService.addChatListener(MelodyService.currentAccount, contact.jid, this);

		melodyService.setCurrentChat(contact.jid);
		melodyService.setActiveChat(MelodyService.currentAccount, contact.jid);
		melodyService.markChatSeen(MelodyService.currentAccount, contact.jid);
		melodyService.clearChatNotification(MelodyService.currentAccount, contact.jid);

		if (!melodyService.getOpenChats(MelodyService.currentAccount).contains(contact.jid)) {
			melodyService.openChat(MelodyService.currentAccount, contact.jid);
		}
		// Only an empty list triggers loadHistory(false), so only the last ten stored rows come
		// back.
		if (melodyService.getMessages(MelodyService.currentAccount, contact.jid).isEmpty()) {
			try {
				loadHistory(false);
			} catch (IllegalStateException f) {
				f.printStackTrace();
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
		refreshChatStatus();
		composingSent = false;
		loadBackground();
		TalkHub.events.addListener(this, 1500);
		try {
			scrollToLatest();
			List<ChatActionListener> chat = melodyService.getMessages(MelodyService.currentAccount, contact.jid);
			// Every incoming message not yet in state red gets a read receipt and is marked red;
			// rooms are skipped.
			if (chat != null && !isMuc) {
				for (ChatActionListener message : chat) {
					if (message.getState() != ChatActionListener.ReceiptState.red && !message.isFromMe()) {
						melodyService.sendReadReceipt(melodyService.getConnection(MelodyService.currentAccount),
								contact.jid, message.getId());
						MessageSender.updateState(contact.jid, message.getId(), ChatActionListener.ReceiptState.red);
					}
				}
			}
		} catch (NullPointerException | ConcurrentModificationException e) {
			e.printStackTrace();
		}
		chatListView.setSelection(chatListView.getCount());
	}

	/**
	 * Hides the scroll-to-bottom button once the last item is visible and shows it when at least
	 * two items lie below the view and no drawer is open. With 10 first and 5 visible: 15 items
	 * hides it, 17 shows it, 16 leaves it as it was.
	 */
	@Override
	public void onScroll(AbsListView view, int currentFirstVisibleItem, int currentVisibleItemCount, int totalItemCount) {
		int currentPosition = currentFirstVisibleItem + currentVisibleItemCount;

		if (currentPosition == totalItemCount) {
			floatingButton.hide();
		} else if (currentPosition < totalItemCount - 1) {
			DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			if (!mDrawerLayout.isDrawerOpen(Gravity.END) && !mDrawerLayout.isDrawerOpen(Gravity.START)) {
				floatingButton.show();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Copies each selected message as "[stamp] name: body" plus newline; rooms use the nick,
	 * one-to-one chats the contact's display name or "me".
	 */
	public void copyChatToClipboard() {
		String chat = "";

		for (ChatActionListener message : melodyService.getMessages(MelodyService.currentAccount, contact.jid)) {
			if (message != null && message.isSelected()) {
				String msg = message.getBody();
				String sentAt = message.getStamp();
				String reply = message.getContact().name;
				if (isMuc) {
					chat += "[" + sentAt + "]" + " " + message.getNick() + ": " + msg + "\n";
				} else if (!message.isFromMe()) {
					chat += "[" + sentAt + "]" + " " + MeloDyTalkApp.getDisplayName(contact, jid) + ": " + msg + "\n";
				} else {
					chat += "[" + sentAt + "]" + " " + "me: " + msg + "\n";
				}
			}
		}

		// Below Honeycomb the older text clipboard is used; later versions get a plain-text
		// ClipData.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager textClipboard = (android.text.ClipboardManager) activity
					.getSystemService(CLIPBOARD_SERVICE);
			textClipboard.setText(chat);
		} else {
			ClipboardManager myClipboard = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Your OTP", chat);
			myClipboard.setPrimaryClip(clip);
		}
		d.e.b_2.c(activity, getString(R.string.Textcopied));
	}

	/**
	 * Builds the same lines as copyChatToClipboard and returns them for sharing.
	 */
	public String buildChatText() {
		String chat = "";

		for (ChatActionListener message : melodyService.getMessages(MelodyService.currentAccount, contact.jid)) {
			if (message != null && message.isSelected()) {
				String msg = message.getBody();
				String sentAt = message.getStamp();
				String reply = message.getContact().name;
				if (isMuc) {
					chat += "[" + sentAt + "]" + " " + message.getNick() + ": " + msg + "\n";
				} else if (!message.isFromMe()) {
					chat += "[" + sentAt + "]" + " " + MeloDyTalkApp.getDisplayName(contact, jid) + ": " + msg + "\n";
				} else {
					chat += "[" + sentAt + "]" + " " + "me" + ": " + msg + "\n";
				}
			}
		}
		return chat;
	}

	/**
	 * Counts chats with unread messages, not the messages; a null or changing list leaves the
	 * count reached so far.
	 */
	public String buildChatTitle() {
		int unreadChats = 0;
		try {
			for (ContactItem chatItem : TalkHub.chatItems.list) {
				if (chatItem.unreadCount > 0) {
					unreadChats++;
				}
			}
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return getString(R.string.Chatz) + unreadChats;
	}

	/**
	 * Shrinks the panel with a circular reveal from a point 200 px left of its right edge at its
	 * top, then hides it; before Lollipop it is hidden at once.
	 */
	public void hideMenuPanel() {
		menuOpen = false;
		int cx = menuPanel.getRight() - 200;
		int cy = menuPanel.getTop();
		int radius = menuPanel.getWidth();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Animator anim = ViewAnimationUtils.createCircularReveal(menuPanel, cx, cy, radius, 0.0F);
			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					menuPanel.setVisibility(View.INVISIBLE);
					menuPanel.setVisibility(View.GONE);
				}
			});
			anim.start();
		} else {
			menuPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Wires the input, emoji popup, send button and hold-to-record gesture. Needs preferences,
	 * toolbar and rootView's layout in place first.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void setupRecordButton() {
		snackbarLayout = (CoordinatorLayout) findViewById(R.id.snackbarCoordinatorLayout);
		rootView = (ViewGroup) findViewById(R.id.rootviow);

		smileImage = (ImageView) findViewById(R.id.smileImage);
		smileImage.setColorFilter(new PorterDuffColorFilter(0xFFA8A8A8, PorterDuff.Mode.MULTIPLY));
		smileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emojiPopup.toggle();
			}
		});
		messageInput = (EmojiEditText) findViewById(R.id.messageInput);

		// With "SendOnEnter" the keyboard shows a send action and input stays single-line;
		// otherwise Enter adds new lines.
		if (preferences.getBoolean("SendOnEnter", false)) {
			messageInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
			messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		} else {
			messageInput.setImeOptions(EditorInfo.IME_ACTION_NONE);
			messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}
		messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					onSendClick(sendButton);
					return true;
				}
				return false;
			}
		});
		sendButton = (AnimButton) findViewById(R.id.SendButton);
		sendButton.setColorFilter(new PorterDuffColorFilter(0xFF62B0EB, PorterDuff.Mode.MULTIPLY));
		LinearLayout inputPanel = (LinearLayout) findViewById(R.id.InpugrtPaneggl);

		messageInput.setBackgroundDrawable(null);
		messageInput.setTextColor(Color.BLACK);
		messageInput.setHintTextColor(0xFFB2B2B2);
		messageInput.setMaxLines(5);

		setupEmojiPopup();

		messageInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emojiPopup.dismiss();
			}
		});
		ViewCompat.setTransitionName(inputPanel, contactExtraKey);
		ViewCompat.setTransitionName(toolbar, toolbarTransitionName);

		sendButton.setEnabled(true);

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSendClick(sendButton);
			}
		});

		recordPanel = findViewById(R.id.record_panel);
		recordingTimeText = (TextView) findViewById(R.id.recording_time_text);
		recordingImage = (ImageView) findViewById(R.id.recording_img);
		slideToCancelText = (TextView) findViewById(R.id.slideToCancelTextView);
		slideTextView = findViewById(R.id.slideText);
		// A press in voice mode starts recording; release or cancel sends it through
		// stopRecording; moving left past slideThreshold cancels it and deletes the file.
		sendButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Animation startAnim = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.zoomout);

				if (event.getAction() == MotionEvent.ACTION_DOWN && voiceMode) {
					MediaPlayer.create(getBaseContext(), R.raw.sound_out).start();

					messageInput.setVisibility(View.GONE);
					smileImage.setVisibility(View.GONE);

					Animation zoomIn = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.zoomin);
					sendButton.startAnimation(zoomIn);

					Animation slideInLeft = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.in_top5);
					FrameLayout.LayoutParams slideParams = (FrameLayout.LayoutParams) slideTextView.getLayoutParams();
					slideParams.leftMargin = dpToPx(30.0F);
					slideTextView.setLayoutParams(slideParams);
					ViewHelper.setAlpha(slideTextView, 1.0F);

					// A new press starts without a slide anchor.
					touchStartX = -1.0F;
					File sentAudioDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/Messenger/Audio/Sent/");
					if (!sentAudioDir.exists()) {
						sentAudioDir.mkdirs();
					}
					Date today = new Date();
					new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(today);
					recordFileName = "" + System.currentTimeMillis();

					// A recorder left from an earlier press is released before a new one is made.
					if (mediaRecorder != null) {
						mediaRecorder.release();
					}

					// MediaRecorder needs this order: source, output format, output file and
					// encoder before prepare and start.
					mediaRecorder = new MediaRecorder();
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					mediaRecorder.setOutputFile(Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/Messenger/Audio/Sent/" + recordFileName + ".3gpp");
					mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					// A failing prepare or start is only printed; the panel and clock still start,
					// and the later stop fails inside stopRecording's catch.
					try {
						mediaRecorder.prepare();
						mediaRecorder.start();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A fresh press may send again even if the previous one was cancelled.
					sendOnRelease = true;
					startRecordTimer();
					// Stops parent views from taking over the move events while the finger slides.
					sendButton.getParent().requestDisallowInterceptTouchEvent(true);
					recordPanel.setVisibility(View.VISIBLE);
					recordingTimeText.startAnimation(slideInLeft);
					recordingImage.startAnimation(slideInLeft);
					slideToCancelText.startAnimation(slideInLeft);
					voiceMode = true;

					// The recording dot pulses endlessly between 20% and 100% opacity every half
					// second.
					AlphaAnimation anim = new AlphaAnimation(0.2F, 1.0F);
					anim.setDuration(500L);
					anim.setRepeatCount(Animation.INFINITE);
					anim.setFillAfter(true);
					recordingImage.startAnimation(anim);
					if (!isMuc) {
						melodyService.sendChatState(MelodyService.currentAccount, jid, ChatState.play);
					}
				} else if ((event.getAction() == MotionEvent.ACTION_UP && voiceMode && sendOnRelease)
						|| (event.getAction() == MotionEvent.ACTION_CANCEL && voiceMode && sendOnRelease)) {
					sendButton.startAnimation(startAnim);
					touchStartX = -1.0F;

					MediaPlayer.create(getBaseContext(), R.raw.message).start();

					stopRecording(recordFileName);

					resetRecordTimer();
					recordPanel.setVisibility(View.GONE);
					messageInput.setVisibility(View.VISIBLE);
					smileImage.setVisibility(View.VISIBLE);
					if (!isMuc) {
						melodyService.sendChatState(MelodyService.currentAccount, jid, ChatState.active);
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE && voiceMode) {
					float eventX = event.getX();

					// slid far enough to the left: cancel the recording
					if (eventX < -slideThreshold) {
						// Clears the input's hidden state and deletes the partial file, even when
						// stopping the recorder fails.
						sendButton.startAnimation(startAnim);
						smileImage.setVisibility(View.VISIBLE);
						try {
							if (mediaRecorder != null) {
								try {
									mediaRecorder.stop();
									mediaRecorder.reset();
									mediaRecorder.release();
									mediaRecorder = null;
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (RuntimeException e) {
									e.printStackTrace();
								}
							}
							recordingTimeText.setText("00:00");
							new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Messenger/Audio/Sent/"
									+ recordFileName + ".3gpp").delete();
						} catch (IllegalStateException e) {
							e.printStackTrace();
							new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Messenger/Audio/Sent/"
									+ recordFileName + ".3gpp").delete();
						}

						resetRecordTimer();
						// Blocks the send on the ACTION_UP that ends this press.
						sendOnRelease = false;
						recordPanel.setVisibility(View.GONE);
						messageInput.setVisibility(View.VISIBLE);
						if (!isMuc) {
							melodyService.sendChatState(MelodyService.currentAccount, jid, ChatState.active);
						}
						return true;
					}

					// getX of the event is relative to the button, so the button's own x is added
					// to compare with the slide text in parent coordinates.
					float eventXGlobal = eventX + ViewHelper.getX(sendButton);
					FrameLayout.LayoutParams slideParams = (FrameLayout.LayoutParams) slideTextView.getLayoutParams();
					// The slide text follows the finger and fades with distance: alpha = offset /
					// threshold + 1, clamped to 0..1; with a threshold of 80, moving 40 px left
					// gives 0.5 and 80 px gives 0.
					if (touchStartX != -1.0F) {
						float newSlidePosition = eventXGlobal - touchStartX;
						slideParams.leftMargin = dpToPx(30.0F) + (int) newSlidePosition;
						slideTextView.setLayoutParams(slideParams);

						float slidePercent = newSlidePosition / slideThreshold + 1.0F;
						if (slidePercent > 1.0F) {
							slidePercent = 1.0F;
						} else if (slidePercent < 0.0F) {
							slidePercent = 0.0F;
						}
						ViewHelper.setAlpha(slideTextView, slidePercent);
					}

					// The anchor is taken the first time the finger comes within 30 dp right of
					// the slide text's right edge; the threshold becomes half the free panel
					// width, limited to 80. A 400 px panel with 150 px text gives (400 - 150 - 48)
					// / 2 = 101, capped to 80.
					if (eventXGlobal <= ViewHelper.getX(slideTextView) + slideTextView.getWidth() + dpToPx(30.0F)
							&& touchStartX == -1.0F) {
						touchStartX = eventXGlobal;
						slideThreshold = (recordPanel.getMeasuredWidth() - slideTextView.getMeasuredWidth()
								- dpToPx(48.0F)) / 2.0F;
						if (slideThreshold <= 0.0F || slideThreshold > dpToPx(80.0F)) {
							slideThreshold = dpToPx(80.0F);
						}
					}
					// Moving right past a margin of 50 resets the text to full opacity and drops
					// the anchor so it is taken again.
					if (slideParams.leftMargin > dpToPx(50.0F)) {
						slideParams.leftMargin = dpToPx(50.0F);
						slideTextView.setLayoutParams(slideParams);
						ViewHelper.setAlpha(slideTextView, 1.0F);
						touchStartX = -1.0F;
					}
				}
				// The button's own handling still runs so ordinary clicks work; on a voice release
				// that click reaches onSendClick with empty input, which does nothing.
				v.onTouchEvent(event);
				return true;
			}
		});

		// The watcher is added last, after the input and button exist.
		messageInput.addTextChangedListener(inputWatcher);
		hideKeyboard();
	}

	/**
	 * Builds the toolbar header and a new floating scroll button on each call, including when a
	 * room is switched in place. Rooms show their local part and open the subject dialog; contacts
	 * show the display name and open the profile.
	 */
	public void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		FloatingActionButton.Builder builder = new FloatingActionButton.Builder(this);
		builder.setDrawable(getResources().getDrawable(R.drawable.ic_action_end));
		builder.setMargins(0, 0, 20, 75);
		floatingButton = builder.create();
		floatingButton.setFloatingActionButtonColor(getResources().getColor(R.color.blue3));
		floatingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chatListView.setSelectionFromTop(chatAdapter.getCount(), 0);
				floatingButton.hide();
			}
		});
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		ImageView conversationContactPhoto = (ImageView) findViewById(R.id.conversation_contact_photo);
		TextView actionBarTitleText1 = (TextView) findViewById(R.id.action_bar_title_1);
		LinearLayout conversationImage = (LinearLayout) findViewById(R.id.toobarclici);
		titleSubtitleView = (believe.cht.fadeintextview.TextView) findViewById(R.id.action_bar_title_2);
		ImageView conversationBack = (ImageView) findViewById(R.id.cdonversation_back);
		if (isMuc) {
			actionBarTitleText1.setText(StringUtils.parseName(jid));
			conversationImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSubjectDialog(jid);
				}
			});
		} else {
			actionBarTitleText1.setText(MeloDyTalkApp.getDisplayName(contact, jid));
			conversationImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openContactProfile();
				}
			});
			actionBarTitleText1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openContactProfile();
				}
			});
		}

		// Slashes in a full address become "%" in the avatar file name.
		String path = AppPaths.avatarDir + "/" + contact.jid.replace("/", "%");
		File avatarFile = new File(path);
		if (avatarFile.exists()) {
			if (!isFinishing()) {
				RequestCreator request = Picasso.with(this).load(avatarFile);
				request.resize(100, 100);
				request.transform(new CircleTransformation());
				request.into(conversationContactPhoto);
			}
		} else if (!isFinishing()) {
			// With no avatar file, bare addresses in the conference domain get the group image and
			// all others the contact image.
			if (contact.jid.contains("@conference.server.example") && StringUtils.parseResource(contact.jid).length() < 1) {
				RequestCreator request = Picasso.with(this).load(R.drawable.avatar_group);
				request.resize(100, 100);
				request.transform(new CircleTransformation());
				request.into(conversationContactPhoto);
			} else {
				RequestCreator request = Picasso.with(this).load(R.drawable.avatar_contact);
				request.resize(100, 100);
				request.transform(new CircleTransformation());
				request.into(conversationContactPhoto);
			}
		}

		if (isMuc) {
			titleSubtitleView.setVisibility(View.GONE);
			conversationBack.setVisibility(View.GONE);
		}

		LinearLayout conversation_image = (LinearLayout) findViewById(R.id.conversation_image);
		// Tapping the back area finishes the activity directly, skipping onBackPressed's checks.
		conversation_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Same rule as the info menu item; any exception is swallowed and nothing opens.
	 */
	private void openContactProfile() {
		try {
			Presence presence = melodyService.getPresence(MelodyService.currentAccount, contact.jid);
			if (contact.jid.contains("conference")) {
				if (presenceCode(presence) == "2") {
					d.e.b_2.c(activity, getString(R.string.Thepersonisnotcurrentlyintheroom));
					return;
				}
				Intent i = new Intent(ActivityChatDetails.this, PageProfailShow.class);
				i.putExtra("jid", contact.jid);
				startActivity(i);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			} else {
				Intent i = new Intent(ActivityChatDetails.this, PageProfailShow.class);
				i.putExtra("jid", contact.jid);
				startActivity(i);
				overridePendingTransition(R.anim.slide_up, R.anim.slide_bottom);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Grows the panel with a circular reveal over 400 ms from the same point hideMenuPanel uses,
	 * with a radius equal to its larger side, then pops its items in one after another.
	 */
	public void showMenuPanel() {
		menuOpen = true;
		menuPanel.setVisibility(View.INVISIBLE);
		int cx = menuPanel.getRight() - 200;
		int cy = menuPanel.getTop();
		int radius = Math.max(menuPanel.getWidth(), menuPanel.getHeight());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Animator anim = ViewAnimationUtils.createCircularReveal(menuPanel, cx, cy, 0.0F, radius);
			anim.setDuration(400L);
			menuPanel.setVisibility(View.VISIBLE);
			anim.start();
		} else {
			menuPanel.setVisibility(View.VISIBLE);
		}
		Animation popupAnim1 = AnimationUtils.loadAnimation(this, R.anim.popeup);
		Animation popupAnim2 = AnimationUtils.loadAnimation(this, R.anim.popeup);
		Animation popupAnim3 = AnimationUtils.loadAnimation(this, R.anim.popeup);
		Animation popupAnim4 = AnimationUtils.loadAnimation(this, R.anim.popeup);
		Animation popupAnim5 = AnimationUtils.loadAnimation(this, R.anim.popeup);
		Animation popupAnim6 = AnimationUtils.loadAnimation(this, R.anim.popeup);
		// Offsets rise by 50 ms steps; the four animated items start at 100, 200, 250 and 300 ms.
		popupAnim1.setStartOffset(50L);
		popupAnim2.setStartOffset(100L);
		popupAnim3.setStartOffset(150L);
		popupAnim4.setStartOffset(200L);
		popupAnim5.setStartOffset(250L);
		popupAnim6.setStartOffset(300L);
		menuItem2.startAnimation(popupAnim2);
		menuItem4.startAnimation(popupAnim4);
		menuItem5.startAnimation(popupAnim5);
		menuItem6.startAnimation(popupAnim6);
	}

	/**
	 * Plays the boost animation: sparkles over the screen for four seconds, then a timed sequence
	 * on handler that raises the rocket at 500 ms, brings in smoke and the sender text around 3100
	 * to 3900 ms, shakes it at 4300 ms and hides the remains at 8500 ms.
	 */
	public void startAnimations() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			startSparkleParticles();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			animationView.b();
			// After four seconds the sparkle systems are cleared again.
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(4000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					animationView.a();
					sparkleParticles.b();
				}
			}.start();
		}

		// Any failure while finding the views or loading the animations is printed and the
		// sequence is skipped.
		try {
			imageView9 = (ImageView) findViewById(R.id.imageView9);
			imageView8 = (ImageView) findViewById(R.id.imageView8);
			rocketSmoke = (ImageView) findViewById(R.id.rocketSmoke);
			rocketLayout = (RelativeLayout) findViewById(R.id.rocketlay);
			firstSnowImage = (ImageView) findViewById(R.id.firstSnowImg);
			bottomTopAnimation = AnimationUtils.loadAnimation(this, R.anim.bottomtopslow);
			topBottomFogAnimation = AnimationUtils.loadAnimation(this, R.anim.topbottomfog);
			fromItsPosAnimation = AnimationUtils.loadAnimation(this, R.anim.fromitspostoup);
			fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.topbottomsmall);
			fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					bottomTopAnimation = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.bottomtopslow);
					imageView9.setVisibility(View.VISIBLE);
					firstSnowImage.setVisibility(View.VISIBLE);
					rocketLayout.startAnimation(bottomTopAnimation);
				}
			}, 500L);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					bottomTopAnimation = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.bottomtopslow);
					imageView8.setVisibility(View.VISIBLE);
					imageView8.startAnimation(bottomTopAnimation);
				}
			}, 600L);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					imageView8.clearAnimation();
				}
			}, 2700L);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dropInAnimation = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.top_tofix_pos);
					imageView8.setVisibility(View.INVISIBLE);
					imageView8.startAnimation(topBottomFogAnimation);
					firstSnowImage.startAnimation(dropInAnimation);
					rocketSmoke.startAnimation(dropInAnimation);
					fromUploadText.startAnimation(dropInAnimation);
				}
			}, 3100L);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					rocketSmoke.startAnimation(fadeAnimation);
					rocketSmoke.setVisibility(View.VISIBLE);
					fromUploadText.setVisibility(View.VISIBLE);
					fromUploadText.startAnimation(fadeAnimation);
				}
			}, 3900L);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					rocketLayout.startAnimation(shakeAnimation);
				}
			}, 4300L);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					rocketLayout.clearAnimation();
				}
			}, 7500L);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					rocketLayout.startAnimation(fromItsPosAnimation);
				}
			}, 7600L);

			fromItsPosAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					rocketLayout.setVisibility(View.INVISIBLE);
					firstSnowImage.setVisibility(View.INVISIBLE);
					firstSnowImage.startAnimation(fadeOutAnimation);
				}
			}, 8500L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the Timer's background thread once a second during a recording and pushes the mm:ss
	 * text to the UI thread.
	 */
	class UpdateClockTask extends TimerTask {
		public UpdateClockTask() {
		}

		@Override
		public void run() {
			// Elapsed uptime since the press plus baseElapsed gives the total shown.
			sessionElapsed = SystemClock.uptimeMillis() - recordStartUptime;
			totalElapsed = baseElapsed + sessionElapsed;
			// Minutes are taken modulo an hour: 75000 ms gives "01:15", and 3700000 ms gives 61 -
			// 60 = 1 minute and 3700 - 3660 = 40 seconds, "01:40".
			final String hms = String.format("%02d:%02d",
					TimeUnit.MILLISECONDS.toMinutes(totalElapsed)
							- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(totalElapsed)),
					TimeUnit.MILLISECONDS.toSeconds(totalElapsed)
							- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalElapsed)));
			long time = TimeUnit.MILLISECONDS.toSeconds(totalElapsed)
					- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalElapsed));
			System.out.println(time + " hms " + hms);
			// Views may only be touched on the UI thread, so the text is set through
			// runOnUiThread.
			ActivityChatDetails.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (recordingTimeText != null) {
							recordingTimeText.setText(hms);
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Click handler of the nickname dialog's confirm button, holding what it needs to change the
	 * nickname in one room.
	 */
	public class NickChangeListener implements View.OnClickListener {
		private final AlertDialog dialog;
		private final EditText nickInput;
		private final String oldNick;
		private final MelodyService service;
		private final MultiUserChat chat;
		private final Activity host;
		private final String room;
		private final String account;

		public NickChangeListener(AlertDialog dialog, EditText nickInput, String oldNick, MelodyService service,
				MultiUserChat chat, Activity host, String room, String account) {
			this.dialog = dialog;
			this.nickInput = nickInput;
			this.oldNick = oldNick;
			this.service = service;
			this.chat = chat;
			this.host = host;
			this.room = room;
			this.account = account;
		}

		/**
		 * Both dialogs close first; an empty or unchanged nickname stops here with nothing sent.
		 */
		@Override
		public void onClick(View v) {
			dialog.cancel();
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			final String newNick = nickInput.getText().toString();
			if (newNick.length() == 0 || newNick.equals(oldNick)) {
				return;
			}
			// The change runs in the background; on failure the try-again-later text is posted
			// back to d.e.b_2.a.
			service.runInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						chat.changeNickname(newNick);
					} catch (Exception e) {
						service.post(new Runnable() {
							@Override
							public void run() {
								d.e.b_2.a(host, host.getString(R.string.Tryagainlater));
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Uploads a room image as a multipart POST with the room password and returns the server's
	 * response text, or null on any failure.
	 */
	public class UploadRoomImageTask extends AsyncTask<String, Integer, String> {
		private String imagePath;
		private String fileName;
		private String roomPassword;

		/**
		 * prepareImage runs on the calling thread when the task is built; the room jid becomes the
		 * upload's file name.
		 */
		public UploadRoomImageTask(String localPath, String roomJid, String password) {
			imagePath = ChatUtils.prepareImage(localPath, null);
			fileName = roomJid;
			roomPassword = password;
			MelodyService.getInstance();
		}

		/**
		 * Returns null when the prepared path is missing, the file does not exist, the status is
		 * not 200 or any exception occurs.
		 */
		@Override
		public String doInBackground(String... params) {
			if (imagePath == null) {
				return null;
			}
			if (!new File(imagePath).exists()) {
				return null;
			}

			String crlf = "\r\n";
			String twoHyphens = "--";
			// The body is a single part: "--===<millis>===", CRLF, the disposition line, CRLF, the
			// content type, two CRLFs, the image bytes, CRLF, then "--===<millis>===--".
			String boundary = "===" + System.currentTimeMillis() + "===";

			HttpURLConnection urlConnection = null;
			try {
				// The file name is the encoded room jid with ".jpg".
				String disposition = "Content-Disposition: form-data; name=\"file\"; filename=\""
						+ ChatUtils.encodeFileName(fileName) + ".jpg\"";
				urlConnection = (HttpURLConnection) new URL("https://files.example/upload/avaterUploadRoom.php")
						.openConnection();
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				urlConnection.setUseCaches(false);
				urlConnection.setRequestMethod("POST");
				// The room password travels as the value of the Connection header.
				urlConnection.setRequestProperty("Connection", roomPassword);
				urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
				// setRequestProperty replaces an earlier value, so the request goes out as
				// multipart/form-data with the boundary.
				urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

				DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());
				request.writeBytes(twoHyphens);
				request.writeBytes(boundary);
				request.writeBytes(crlf);
				request.writeBytes(disposition);
				request.writeBytes(crlf);
				request.writeBytes("Content-Type: application/octet-stream");
				request.writeBytes(crlf);
				request.writeBytes(crlf);

				byte[] buffer = ProfailActivity.readFile(imagePath);
				request.write(buffer, 0, buffer.length);

				request.writeBytes(crlf);
				request.writeBytes(twoHyphens);
				request.writeBytes(boundary);
				request.writeBytes(twoHyphens);
				request.flush();
				request.close();

				// Any status other than 200 yields null.
				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream responseStream = urlConnection.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				// Reads the response in 1 KB chunks until read returns -1.
				while (true) {
					int read = responseStream.read(buff);
					if (read == -1) {
						break;
					}
					bos.write(buff, 0, read);
				}
				byte[] result = bos.toByteArray();
				bos.close();
				responseStream.close();
				// Decodes with the platform default charset.
				return new String(result);
			} catch (Exception e) {
				return null;
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}

		/**
		 * A null or empty result is passed to d.e.b_2.a as it is; a body without "error" shows the
		 * image-updated message through d.e.a_2, and any other body is passed to d.e.b_2.a.
		 */
		@Override
		public void onPostExecute(String result) {
			if (result == null || result.isEmpty()) {
				d.e.b_2.a(ActivityChatDetails.this, result);
				return;
			}
			try {
				if (!result.contains("error")) {
					d.e.a_2 tw = new d.e.a_2(ActivityChatDetails.this);
					tw.a(getString(R.string.Theroomimagehasbeenupdated));
					tw.a(18.0F);
					tw.d(0xFFFFFFFF);
					tw.a(R.drawable.ic_success, "left");
					tw.c(0xFFFFFFFF);
					tw.a(R.drawable.success_message_background);
					tw.b(1);
					tw.a(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					tw.b("cambriai.ttf");
					tw.a();
				} else {
					d.e.b_2.a(ActivityChatDetails.this, result);
				}
			} catch (Exception e) {
				d.e.b_2.a(ActivityChatDetails.this, result);
			}
		}

		@Override
		public void onPreExecute() {
		}
	}

	/**
	 * Single is normal chatting; multi is message selection, which changes the options menu and
	 * the back button.
	 */
	public enum ChatMode {
		single,
		multi
	}
}
