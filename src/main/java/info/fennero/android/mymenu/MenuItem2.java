package info.fennero.android.mymenu;

import info.fennero.android.quickaction.ActionItem;

/**
 * One entry of a PopupMenu: a QuickAction item under the name the room lists use.
 */
public class MenuItem2 extends ActionItem {

	public MenuItem2(int actionId, String title) {
		super(actionId, title);
	}
}
