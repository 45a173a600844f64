package info.fennero.android;

/**
 * Jid and password are fixed at construction; only the nickname can change.
 */
public class ContactPresence {
	private String jid;
	private String nickname;
	private String password;
	
	public ContactPresence(String jid, String nickname, String password) {
		this.jid = jid;
		this.nickname = nickname;
		this.password = password;
	}

	public String getJid() {
		return jid;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public String getNickname() {
		return nickname;
	}

	public String getPassword() {
		return password;
	}
}
