package info.fennero.android.mymenu;

import android.content.Context;
import android.widget.LinearLayout;

import info.fennero.android.quickaction.QuickAction;

/**
 * The QuickAction popup under the name and calls that the room lists use: MenuItem2 entries, laid out
 * horizontally or vertically; a tap reports the item and closes the popup.
 */
public class PopupMenu extends QuickAction {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public PopupMenu(Context context, int orientation) {
		super(context, orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
	}

	public void addItem(MenuItem2 item) {
		addActionItem(item);
	}

	public MenuItem2 getItem(int pos) {
		return (MenuItem2) getActionItem(pos);
	}

	public void setOnItemClickListener(final OnItemClickListener listener) {
		setOnActionItemClickListener(new OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				listener.onItemClick(PopupMenu.this, pos, actionId);
			}
		});
	}

	public interface OnItemClickListener {
		void onItemClick(PopupMenu source, int pos, int actionId);
	}
}
