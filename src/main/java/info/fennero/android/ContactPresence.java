package info.fennero.android;

/**
 * Jid and resource are fixed at construction; only the status can change.
 */
public class ContactPresence {
	private String jid;
	private String status;
	private String resource;
	
	public ContactPresence(String jid, String status, String resource) {
		this.jid = jid;
		this.status = status;
		this.resource = resource;
	}

	public String getJid() {
		return jid;
	}

	public void setStatus(String s_status) {
		this.status = s_status;
	}
	
	public String getStatus() {
		return status;
	}

	public String getResource() {
		return resource;
	}
}
