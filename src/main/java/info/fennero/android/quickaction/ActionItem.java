/*
 * Pairs a caller-chosen action id, which a tap reports back, with the title shown for that item.
 */
package info.fennero.android.quickaction;

/**
 * One entry of a QuickAction popup.
 */
public class ActionItem {
	private final int actionId;
	private final String title;

	public ActionItem(int actionId, String title) {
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
