package info.fennero.android.talk;

import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import info.fennero.android.Chats.ChatActionListener;

/**
 * The event bus: each listener is registered once with a mask and gets the events whose code shares a bit with it.
 */
public class TalkEvents {
	private final Map<ChatEventListener, Integer> listeners = new ConcurrentHashMap<ChatEventListener, Integer>();

	public void addListener(ChatEventListener listener, int mask) {
		listeners.put(listener, mask);
	}

	public void removeListener(ChatEventListener listener) {
		listeners.remove(listener);
	}

	public void dispatch(int event, String source, Bundle extras, ChatActionListener entry) {
		Bundle data = extras != null ? extras : new Bundle();
		for (Map.Entry<ChatEventListener, Integer> listener : listeners.entrySet()) {
			if ((event & listener.getValue()) != 0) {
				listener.getKey().onTalkEvent(event, source, data, entry);
			}
		}
	}
}
