package info.fennero.android.talk;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of entries found by their name (blocked users by jid, blocked occupants by nick).
 */
public abstract class NamedList<T> {
	public final List<T> items = new ArrayList<T>();

	protected abstract String nameOf(T item);

	public T find(String name) {
		if (name == null) {
			return null;
		}
		for (T item : items) {
			if (name.equals(nameOf(item))) {
				return item;
			}
		}
		return null;
	}

	public void add(T item) {
		items.add(item);
	}

	public void remove(T item) {
		items.remove(item);
	}
}
