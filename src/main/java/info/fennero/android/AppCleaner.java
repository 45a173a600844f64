package info.fennero.android;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import info.fennero.android.talk.MeloDyTalkApp;
import other.melody.xmpp.filetransfer.FileTransfer;

/**
 * Clears the app's notifications (all of them, or one chat's) and shows short messages from any thread.
 */
public class AppCleaner {
	private AppCleaner() {
	}

	/** Removes every notification of the app, before it quits or logs out. */
	public static void clear(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancelAll();
		}
	}

	/** Removes the new-message notification of one chat (notification id = the jid's hash). */
	public static void clean(Context context, String account, String jid) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null && jid != null) {
			manager.cancel(jid.hashCode());
		}
	}

	public static void showMessage(final Context context, final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** Reports how a file transfer stands: "name: status". */
	public static void showTransferStatus(String fileName, FileTransfer.Status status) {
		Context context = MeloDyTalkApp.prepareContext(null);
		if (context != null) {
			showMessage(context, fileName + ": " + status);
		}
	}
}
