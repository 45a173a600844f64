package info.fennero.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import info.fennero.android.DiscoveryItem;

import java.util.List;

/**
 * Rows of the service discovery list: the item's name, and its jid and node below.
 */
public class ItemAdapter extends ArrayAdapter<DiscoveryItem> {

	private final LayoutInflater inflater;

	public ItemAdapter(Context context, List<DiscoveryItem> items) {
		super(context, android.R.layout.simple_list_item_2, items);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		DiscoveryItem item = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(item.getName());
		String node = item.getNode();
		((TextView) row.findViewById(android.R.id.text2)).setText(
				node == null ? item.getJid() : item.getJid() + " / " + node);
		return row;
	}
}
