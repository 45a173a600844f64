package info.fennero.android.talk;

import android.app.Application;
import android.content.Context;

import info.fennero.android.model.ChatInfo;
import other.melody.ejabberd.util.StringUtils;

/**
 * The application: keeps its context for the code that looks up strings without one.
 */
public class MeloDyTalkApp extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		prepareContext(this);
	}

	public static Context prepareContext(Context ctx) {
		if (context == null && ctx != null) {
			context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		}
		return context;
	}

	public static String getResString(int resId) {
		return context.getString(resId);
	}

	/** The name to show for a chat: its name, else the nick of a room occupant's jid, else the jid's local part. */
	public static String getDisplayName(ChatInfo chat, String jid) {
		if (chat != null && chat.name != null && chat.name.length() > 0) {
			return chat.name;
		}
		if (jid == null) {
			return "";
		}
		String nick = StringUtils.parseResource(jid);
		return nick != null && nick.length() > 0 ? nick : StringUtils.parseName(jid);
	}
}
