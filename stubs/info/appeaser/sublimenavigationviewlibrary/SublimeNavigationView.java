/*
 * Stand-in for SublimeNavigationView (com.appeaser.sublimenavigationviewlibrary, renamed
 * info.appeaser... in the app). The library is not served. A drawer panel: the header layout on top,
 * then the visible items of the menu in a list; the item the user taps goes to the listener.
 * The layout gives both as app:headerLayout="@layout/..." and app:menu="@menu/..." (attributes the
 * design library declares). Menu items are read with android:id, title, icon and visible; an item
 * without a title is drawn as a separator.
 */
package info.appeaser.sublimenavigationviewlibrary;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SublimeNavigationView extends FrameLayout {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final h menu = new h(this);
    private final List<d_2> shown = new ArrayList<d_2>();
    private View header;
    private a_2 listener;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public d_2 getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return shown.get(position).g();
        }

        @Override
        public boolean isEnabled(int position) {
            return !TextUtils.isEmpty(shown.get(position).title);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            d_2 item = shown.get(position);
            TextView row = new TextView(getContext());
            if (TextUtils.isEmpty(item.title)) {
                row.setBackgroundColor(Color.LTGRAY);
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
                return row;
            }
            row.setText(item.hint == null ? item.title : TextUtils.concat(item.title, "  ", item.hint));
            row.setTextColor(Color.DKGRAY);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dp(48));
            row.setPadding(dp(16), 0, dp(16), 0);
            row.setCompoundDrawablePadding(dp(16));
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, 0, 0, 0);
            return row;
        }
    };

    public SublimeNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int menuRes = 0;
        int headerRes = 0;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("menu".equals(attrs.getAttributeName(i))) {
                menuRes = attrs.getAttributeResourceValue(i, 0);
            } else if ("headerLayout".equals(attrs.getAttributeName(i))) {
                headerRes = attrs.getAttributeResourceValue(i, 0);
            }
        }
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        if (headerRes != 0) {
            header = LayoutInflater.from(context).inflate(headerRes, column, false);
            column.addView(header);
        }
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.a(a_2.a_3.CLICKED, shown.get(position));
                }
            }
        });
        column.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        if (menuRes != 0) {
            readMenu(menuRes);
        }
        refresh();
    }

    /** The view inflated from the header layout. */
    public View getHeaderView() {
        return header;
    }

    /** The menu shown. */
    public h getMenu() {
        return menu;
    }

    /** Sets who is told of the item chosen. */
    public void setNavigationMenuEventListener(a_2 listener) {
        this.listener = listener;
    }

    void refresh() {
        shown.clear();
        for (d_2 item : menu.items) {
            if (item.visible) {
                shown.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void readMenu(int menuRes) {
        XmlResourceParser parser = getResources().getXml(menuRes);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"item".equals(parser.getName())) {
                    continue;
                }
                int titleRes = parser.getAttributeResourceValue(ANDROID, "title", 0);
                CharSequence title = titleRes != 0 ? getResources().getText(titleRes)
                        : parser.getAttributeValue(ANDROID, "title");
                menu.items.add(new d_2(menu, parser.getAttributeResourceValue(ANDROID, "id", 0), title,
                        parser.getAttributeResourceValue(ANDROID, "icon", 0),
                        parser.getAttributeBooleanValue(ANDROID, "visible", true)));
            }
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException("Bad menu resource", e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad menu resource", e);
        } finally {
            parser.close();
        }
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
