package info.fennero.android.nawrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import info.fennero.R;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.muc.RoomInfo;

/**
 * Room dialogs of the chat screen: kick an occupant, ban a user, and show the room's options.
 * The requests run off the UI thread; a failure is shown as a toast.
 */
public class MucDialogs {

	/** Asks for a reason, then kicks the occupant with this nickname from the room. */
	public static void showKickDialog(final Activity activity, final MultiUserChat muc, final String nick) {
		askReason(activity, R.string.Kick, nick, new Request() {
			@Override
			public void send(String reason) throws XMPPException {
				muc.kickParticipant(nick, reason);
			}
		});
	}

	/** Asks for a reason, then bans the user's bare jid from the room (affiliation outcast). */
	public static void showBanDialog(final Activity activity, final MultiUserChat muc, String realJid) {
		final String jid = StringUtils.parseBareAddress(realJid);
		askReason(activity, R.string.Ban, jid, new Request() {
			@Override
			public void send(String reason) throws XMPPException {
				muc.banUser(jid, reason);
			}
		});
	}

	/** A dialog titled with the action and its target; its action button sends the request with the reason typed. */
	private static void askReason(final Activity activity, int action, String target, final Request request) {
		final EditText reason = new EditText(activity);
		reason.setHint(R.string.Reason);
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(action) + " " + target)
				.setView(reason)
				.setPositiveButton(action, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						run(activity, request, reason.getText().toString());
					}
				})
				.setNegativeButton(R.string.cancel_a, null)
				.show();
	}

	/** Asks the room for its information (disco#info) and lists its options in a dialog. */
	public static void showRoomOptions(final Activity activity, final String account, final String roomJid) {
		new Thread() {
			@Override
			public void run() {
				String text;
				try {
					XMPPConnection connection = MelodyService.getInstance().getConnection(account);
					if (connection == null || !connection.isAuthenticated()) {
						text = activity.getString(R.string.Noconnectioncurrentlyavailable);
					} else {
						text = describe(activity, MultiUserChat.getRoomInfo(connection, roomJid));
					}
				} catch (XMPPException | IllegalStateException e) {
					text = e.getLocalizedMessage();
				}
				final String message = text;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (activity.isFinishing()) {
							return;
						}
						new AlertDialog.Builder(activity)
								.setTitle(roomJid)
								.setMessage(message)
								.setPositiveButton(R.string.ok_a, null)
								.show();
					}
				});
			}
		}.start();
	}

	private static String describe(Activity activity, RoomInfo info) {
		StringBuilder text = new StringBuilder();
		line(activity, text, R.string.room_info_description, info.getDescription());
		line(activity, text, R.string.room_info_subject, info.getSubject());
		line(activity, text, R.string.room_info_occupants,
				info.getOccupantsCount() < 0 ? null : String.valueOf(info.getOccupantsCount()));
		line(activity, text, R.string.room_info_members_only, yesNo(activity, info.isMembersOnly()));
		line(activity, text, R.string.room_info_moderated, yesNo(activity, info.isModerated()));
		line(activity, text, R.string.room_info_non_anonymous, yesNo(activity, info.isNonanonymous()));
		line(activity, text, R.string.room_info_password, yesNo(activity, info.isPasswordProtected()));
		line(activity, text, R.string.room_info_persistent, yesNo(activity, info.isPersistent()));
		return text.toString();
	}

	private static void line(Activity activity, StringBuilder text, int label, String value) {
		if (value != null && value.length() > 0) {
			text.append(activity.getString(label)).append(": ").append(value).append('\n');
		}
	}

	private static String yesNo(Activity activity, boolean value) {
		return activity.getString(value ? R.string.yes : R.string.no);
	}

	private interface Request {
		void send(String reason) throws XMPPException;
	}

	private static void run(final Activity activity, final Request request, final String reason) {
		new Thread() {
			@Override
			public void run() {
				try {
					request.send(reason);
				} catch (final XMPPException | IllegalStateException e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}.start();
	}
}
