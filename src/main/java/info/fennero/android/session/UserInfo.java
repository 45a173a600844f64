package info.fennero.android.session;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * What the server tells about the logged-in user: points, room subjects by room jid, the alert message.
 */
public class UserInfo {
	public static String points = "0";
	public static Map<String, String> subjects = new ConcurrentHashMap<String, String>();
	public static String altMessage = "";

	private UserInfo() {
	}
}
