/*
 * Shows a list dialog of four role commands for one nickname. The chosen command runs on a
 * background thread, and a toast on the UI thread then reports either success or a try-again
 * message.
 */
package info.fennero.android.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import info.fennero.R;
import other.melody.xmpp.muc.MultiUserChat;

/**
 * The occupant menu's moderator commands on one nickname: give or take voice, make or unmake moderator.
 */
public class UserCommands {
	private final Activity activity;
	private final MultiUserChat muc;
	private final String nick;

	public UserCommands(Activity activity, MultiUserChat muc, String nick) {
		this.activity = activity;
		this.muc = muc;
		this.nick = nick;
	}

	public void show() {
		String[] commands = {activity.getString(R.string.grant_voice), activity.getString(R.string.revoke_voice),
				activity.getString(R.string.grant_moderator), activity.getString(R.string.revoke_moderator)};
		new AlertDialog.Builder(activity)
				.setTitle(nick)
				.setItems(commands, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped index in commands, so that array's order must match
						// the cases in run.
						run(which);
					}
				}).show();
	}

	private void run(final int command) {
		new Thread() {
			@Override
			public void run() {
				boolean done = true;
				try {
					switch (command) {
						case 0:
							muc.grantVoice(nick);
							break;
						case 1:
							muc.revokeVoice(nick);
							break;
						case 2:
							muc.grantModerator(nick);
							break;
						// Reached for index 3, revoke moderator, and for any index not matched
						// above.
						default:
							muc.revokeModerator(nick);
							break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					done = false;
				}
				final int message = done ? R.string.command_done : R.string.Tryagainlater;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, activity.getString(message), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}
}
