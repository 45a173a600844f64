/*
 * Stand-in for SublimeNavigationView's SublimeMenu (reached as
 * info.appeaser.sublimenavigationviewlibrary.h): the items of a SublimeNavigationView, read from the
 * menu resource the layout gives it. It is a Parcelable, as MainActivity reads one from saved state.
 */
package info.appeaser.sublimenavigationviewlibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class h implements Parcelable {

    final List<d_2> items = new ArrayList<d_2>();
    private final SublimeNavigationView view;

    h(SublimeNavigationView view) {
        this.view = view;
    }

    /** The item with this id, or null. */
    public d_2 c(int id) {
        for (d_2 item : items) {
            if (item.g() == id) {
                return item;
            }
        }
        return null;
    }

    void changed() {
        view.refresh();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Writes each item's id and whether it shows. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (d_2 item : items) {
            dest.writeInt(item.g());
            dest.writeInt(item.visible ? 1 : 0);
        }
    }
}
