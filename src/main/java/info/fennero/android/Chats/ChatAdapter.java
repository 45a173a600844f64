package info.fennero.android.Chats;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Collections;
import java.util.List;

import info.fennero.R;
import info.fennero.android.model.ChatInfo;
import info.fennero.android.nawrs.MelodyService;
import info.fennero.android.talk.TalkHub;

/**
 * The messages of the open chat, one bubble each (own messages on the right). A tap on a bubble opens the
 * quote/copy/reply menu, a tap on a room nick the quote variant, the play icon plays a voice message, and a
 * long press starts selecting messages for copy/forward (a tap then toggles; each change raises event 16).
 */
public class ChatAdapter extends BaseAdapter {
	private final Activity activity;
	private String jid;

	public ChatAdapter(Activity activity, ChatInfo contact) {
		this.activity = activity;
		this.jid = contact.jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	private List<ChatActionListener> messages() {
		MelodyService service = MelodyService.getInstance();
		List<ChatActionListener> list = service == null ? null : service.getMessages(MelodyService.currentAccount, jid);
		return list != null ? list : Collections.<ChatActionListener>emptyList();
	}

	@Override
	public int getCount() {
		return messages().size();
	}

	@Override
	public ChatActionListener getItem(int position) {
		return messages().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(activity).inflate(R.layout.chat_item, parent, false);
		final ChatActionListener entry = getItem(position);
		LinearLayout row = (LinearLayout) view.findViewById(R.id.chat_row);
		final LinearLayout bubble = (LinearLayout) view.findViewById(R.id.chat_bubble);
		TextView nick = (TextView) view.findViewById(R.id.chat_nick);
		TextView body = (TextView) view.findViewById(R.id.chat_body);
		ImageView image = (ImageView) view.findViewById(R.id.chat_image);
		ImageView play = (ImageView) view.findViewById(R.id.chat_play);
		TextView stamp = (TextView) view.findViewById(R.id.chat_stamp);

		row.setGravity(entry.isFromMe() ? Gravity.END : Gravity.START);
		row.setBackgroundColor(entry.isSelected() ? 0x6690CAF9 : Color.TRANSPARENT);
		bubble.setBackgroundColor(entry.isFromMe() ? 0xFFDCF8C6 : Color.WHITE);

		if (entry.isMuc() && entry.getNick() != null) {
			nick.setVisibility(View.VISIBLE);
			nick.setText(entry.getNick());
			nick.setTextColor(nickColor(entry.getColor()));
			nick.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!toggleIfSelecting(entry)) {
						ActivityChatDetails.showMessageMenuQuote(v, entry.getBody(), entry);
					}
				}
			});
		} else {
			nick.setVisibility(View.GONE);
		}
		body.setText(entry.getBody());

		String path = entry.getFilePath();
		if ("img".equals(entry.getType()) && path != null) {
			image.setVisibility(View.VISIBLE);
			Picasso.with(activity).load(new File(path)).resize(300, 300).centerInside().into(image);
		} else {
			image.setVisibility(View.GONE);
		}
		if ("audio".equals(entry.getType()) && path != null) {
			play.setVisibility(View.VISIBLE);
			play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!toggleIfSelecting(entry)) {
						ActivityChatDetails.playAudio(entry);
					}
				}
			});
		} else {
			play.setVisibility(View.GONE);
		}

		String marks = "";
		if (entry.isFromMe() && entry.getState() == ChatActionListener.ReceiptState.send) {
			marks = " \u2713";
		} else if (entry.isFromMe() && entry.getState() == ChatActionListener.ReceiptState.red) {
			marks = " \u2713\u2713";
		}
		stamp.setText(entry.getStamp() + marks);

		bubble.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!toggleIfSelecting(entry)) {
					ActivityChatDetails.showMessageMenu(bubble, entry.getBody(), entry);
				}
			}
		});
		bubble.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ActivityChatDetails.chatMode = ActivityChatDetails.ChatMode.multi;
				toggleSelection(entry);
				return true;
			}
		});
		return view;
	}

	private boolean toggleIfSelecting(ChatActionListener entry) {
		if (ActivityChatDetails.chatMode != ActivityChatDetails.ChatMode.multi) {
			return false;
		}
		toggleSelection(entry);
		return true;
	}

	private void toggleSelection(ChatActionListener entry) {
		entry.setSelected(!entry.isSelected());
		notifyDataSetChanged();
		Bundle extras = new Bundle();
		extras.putString("jid", jid);
		TalkHub.events.dispatch(16, "selection", extras, entry);
	}

	private static int nickColor(String color) {
		try {
			if (color != null && !color.contains("@")) {
				return Color.parseColor(color);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return 0xFF00796B;
	}
}
