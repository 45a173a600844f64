package info.fennero.android.Chats;

import info.fennero.android.model.ChatInfo;

/**
 * One chat message as the chat screen lists it (text, "audio" or "img"), with its receipt state.
 */
public class ChatActionListener {
	public enum ReceiptState {
		none, send, red
	}

	private String id;
	private String stamp;
	private ChatInfo contact;
	private String body;
	private boolean fromMe;
	private String type;
	private ReceiptState state;
	private boolean selected;
	private boolean muc;
	private String color;
	private String nick;
	private String filePath;
	private int progress;

	public ChatActionListener(String id, String stamp, ChatInfo contact, String body, boolean fromMe, String type,
			ReceiptState state, boolean selected, boolean muc, String color, String nick, String filePath,
			int progress) {
		this.id = id;
		this.stamp = stamp;
		this.contact = contact;
		this.body = body;
		this.fromMe = fromMe;
		this.type = type;
		this.state = state;
		this.selected = selected;
		this.muc = muc;
		this.color = color;
		this.nick = nick;
		this.filePath = filePath;
		this.progress = progress;
	}

	public String getId() {
		return id;
	}

	public String getStamp() {
		return stamp;
	}

	public ChatInfo getContact() {
		return contact;
	}

	public String getBody() {
		return body;
	}

	public boolean isFromMe() {
		return fromMe;
	}

	public String getType() {
		return type;
	}

	public ReceiptState getState() {
		return state;
	}

	public void setState(ReceiptState state) {
		this.state = state;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isMuc() {
		return muc;
	}

	public String getColor() {
		return color;
	}

	public String getNick() {
		return nick;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
}
