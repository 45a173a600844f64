package info.fennero.android.mymenu;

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
 * A small popup listing MenuItem2 entries next to a view; a tap reports the item and closes the
 * popup.
 */
public class PopupMenu {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private final Context context;
	private final List<MenuItem2> items = new ArrayList<MenuItem2>();
	private final LinearLayout track;
	private final PopupWindow window;
	private OnItemClickListener listener;

	public PopupMenu(Context context, int orientation) {
		this.context = context;
		track = new LinearLayout(context);
		track.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		track.setBackgroundColor(0xFF37474F);
		window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}

	public void addItem(final MenuItem2 item) {
		final int pos = items.size();
		items.add(item);
		TextView view = new TextView(context);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, pad, pad);
		view.setTextColor(Color.WHITE);
		view.setText(item.getTitle());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
				if (listener != null) {
					listener.onItemClick(PopupMenu.this, pos, item.getActionId());
				}
			}
		});
		track.addView(view);
	}

	public MenuItem2 getItem(int pos) {
		return items.get(pos);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}

	public interface OnItemClickListener {
		void onItemClick(PopupMenu source, int pos, int actionId);
	}
}
