package info.fennero.android;

/**
 * One service discovery item: the entity's jid, its node (may be null) and the name shown.
 */
public class DiscoveryItem {

	private String jid;
	private String node;
	private String name;

	public DiscoveryItem() {
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
