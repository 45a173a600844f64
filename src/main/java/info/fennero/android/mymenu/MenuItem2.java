package info.fennero.android.mymenu;

/**
 * One entry of a PopupMenu.
 */
public class MenuItem2 {
	private final int actionId;
	private final String title;

	public MenuItem2(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}
}
