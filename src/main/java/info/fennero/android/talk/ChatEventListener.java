package info.fennero.android.talk;

import android.os.Bundle;

import info.fennero.android.Chats.ChatActionListener;

/**
 * Receives the events that TalkHub.events dispatches (new message 4, presence 5, contact updated 266, ...).
 */
public interface ChatEventListener {
	void onTalkEvent(int event, String source, Bundle extras, ChatActionListener entry);
}
