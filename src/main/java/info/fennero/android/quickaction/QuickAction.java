/*
 * Builds a popup holding a row or column of text items. Each item added gets a click handler that
 * reports its position and action id to the current listener and then closes the popup. The items
 * list and the track's child views are filled in the same order, so a reported position can be
 * passed to getActionItem.
 */
package info.fennero.android.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A small popup of action items shown under a message; a tap reports the item and closes the popup.
 */
public class QuickAction {
	private final Context context;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private final LinearLayout track;
	private final PopupWindow window;
	private OnActionItemClickListener listener;

	public QuickAction(Context context) {
		this(context, LinearLayout.HORIZONTAL);
	}

	/** A popup whose items run along the given LinearLayout orientation. */
	protected QuickAction(Context context, int orientation) {
		this.context = context;
		track = new LinearLayout(context);
		track.setOrientation(orientation);
		track.setBackgroundColor(0xFF37474F);
		// The final true makes the popup focusable; together with the background drawable and
		// outside-touchable flag, a touch outside the popup dismisses it.
		window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem action) {
		// Read before the add, so the first item reports 0, the second 1, matching its index in
		// items.
		final int pos = items.size();
		items.add(action);
		TextView view = new TextView(context);
		// 12dp in pixels: at density 2.0 this gives 24 pixels of padding on each side.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, pad, pad);
		view.setTextColor(Color.WHITE);
		view.setText(action.getTitle());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at tap time, so one set after items are added still gets
				// the clicks; with none set, the tap only dismisses the popup.
				if (listener != null) {
					listener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				window.dismiss();
			}
		});
		track.addView(view);
	}

	public ActionItem getActionItem(int index) {
		return items.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}
}
