package info.fennero.android.room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class for indexing the room list entries, both by jid and as an
 * ordered list.
 *
 * @see android.widget.AdapterView
 * @see android.widget.ListAdapter
 */
public class RoomIndex {
    /**
     * Both collections must change together. add updates both, while find reads only the map.
     */
    public Map<String, RoomEntry> byJid;
    public List<RoomEntry> ordered;

    /**
     * This is the default ctor. The map and list are created here.
     */
    public RoomIndex() {
        byJid = new HashMap<String, RoomEntry>();
        ordered = new ArrayList<RoomEntry>();
    }

    /**
     * Returns the entry for the given jid. Note that this returns null if
     * the jid has no mapping.
     */

    public RoomEntry find(String jid) {
        return byJid.get(jid);
    }


    /**
     * Adds the requested {@code RoomEntry} to the map and to the {@code List}
     * representation at its insertion index.
     */

    public void add(RoomEntry entry) {
        // A duplicate jid replaces the map entry but is inserted into the list again.
        byJid.put(entry.jid, entry);
        ordered.add(insertionIndex(entry), entry);
    }


    /**
     * Finds the insertion index for the {@code RoomEntry}.
     *
     * @param entry the RoomEntry to find the insertion point for
     * @return the index at which to insert the {@code RoomEntry}
     */
    public int insertionIndex(RoomEntry entry) {
        // Returns 0 for an empty list. Otherwise a binary search by jid, so the list stays in jid
        // order; an entry whose jid is already listed goes after it.
        int hi = ordered.size();
        int lo = 0;
        // check for empties
        if (hi == 0)
            return lo;

        while (Math.abs(lo - hi) > 1) {
            int mid = (hi + lo) / 2;
            RoomEntry current = ordered.get(mid);
            if (entry.jid.compareTo(current.jid) < 0) {
                hi = mid;
            } else {
                lo = mid;
            }
        }

        return entry.jid.compareTo(ordered.get(lo).jid) < 0 ? lo : hi;
    }
}
