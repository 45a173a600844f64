package info.fennero.android;

/**
 * One message line of a chat archive. The time carries the direction: "/me" for the account's own
 * messages, "/" for incoming ones, whose sender is set.
 */
public class ArchiveEntry {

	private final String account;
	private final String jid;
	private String sender = "";
	private String time = "";
	private String body = "";

	public ArchiveEntry(String account, String jid) {
		this.account = account;
		this.jid = jid;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/** "[time] who: body" and a line break; own messages are shown under the account. */
	@Override
	public String toString() {
		String who;
		if (time.endsWith("/me")) {
			who = account != null ? account : "me";
		} else {
			who = sender != null && sender.length() > 0 ? sender : jid;
		}
		String stamp = time.substring(0, time.lastIndexOf('/'));
		return "[" + stamp + "] " + who + ": " + (body == null ? "" : body) + "\n";
	}
}
