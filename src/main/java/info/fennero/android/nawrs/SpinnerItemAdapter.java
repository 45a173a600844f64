/*
 * Adapts a list of StatusItem values for a spinner, drawing both the closed spinner and its
 * dropdown rows through one binder. ArrayAdapter inflates the platform's single text-row layouts
 * and recycles rows; bind then sets each row's text to the item's label and puts its icon before
 * it.
 */
package info.fennero.android.nawrs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Status spinner adapter: each row shows the status icon before its label.
 */
public class SpinnerItemAdapter extends ArrayAdapter<StatusItem> {

    public SpinnerItemAdapter(Context context, ArrayList<StatusItem> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getDropDownView(position, convertView, parent));
    }

    private View bind(int position, View view) {
        StatusItem item = getItem(position);
        TextView text = (TextView) view;
        text.setText(item.getLabel());
        // Only the start slot gets a drawable, since a zero id leaves a slot empty; the padding
        // below is in raw pixels.
        text.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
        text.setCompoundDrawablePadding(8);
        return view;
    }
}
