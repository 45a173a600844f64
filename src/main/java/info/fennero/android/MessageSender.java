package info.fennero.android;

import android.content.ContentValues;
import android.os.Bundle;

import java.io.File;

import info.fennero.android.Chats.ActivityChatDetails;
import info.fennero.android.Chats.ChatActionListener;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.nawrs.MelodyService;
import info.fennero.android.talk.TalkHub;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Presence;
import other.melody.xmpp.filetransfer.FileTransfer;
import other.melody.xmpp.filetransfer.FileTransferManager;
import other.melody.xmpp.filetransfer.OutgoingFileTransfer;

/**
 * Sends the chat screen's voice and image messages. One-to-one: the entry is listed and stored at once, then the
 * file is offered to the contact by file transfer and the entry turns "send" when it arrives. Room: the file goes
 * to the room in a groupchat message, whose echo lists it.
 */
public final class MessageSender {
	private MessageSender() {
	}

	public static void send(final ChatActionListener entry) {
		final MelodyService service = MelodyService.getInstance();
		final String account = MelodyService.currentAccount;
		final String jid = entry.getContact().jid;
		if (entry.isMuc()) {
			service.runInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						ActivityChatDetails.sendFileMessage(account, jid, entry.getFilePath());
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			});
			return;
		}
		service.getMessages(account, jid).add(entry);
		ContentValues values = new ContentValues();
		values.put("id", entry.getId());
		values.put("jid", jid);
		values.put("type", entry.getType());
		values.put("body", entry.getBody());
		values.put("stamp", entry.getStamp());
		values.put("received", entry.getState().name());
		values.put("me", String.valueOf(entry.isFromMe()));
		values.put("ismuc", String.valueOf(entry.isMuc()));
		values.put("progres", entry.getProgress());
		values.put("uri", entry.getFilePath());
		service.getContentResolver().insert(MelodyProvider.MESSAGES_URI, values);
		notifyChanged(jid, entry);
		service.runInBackground(new Runnable() {
			@Override
			public void run() {
				File file = new File(entry.getFilePath());
				FileTransfer.Status status = FileTransfer.Status.error;
				try {
					XMPPConnection connection = service.getConnection(account);
					Presence presence = service.getPresence(account, jid);
					String to = presence == null ? null : presence.getFrom();
					if (connection != null && to != null && to.contains("/") && file.exists()) {
						OutgoingFileTransfer transfer = new FileTransferManager(connection).createOutgoingFileTransfer(to);
						transfer.sendFile(file, entry.getBody());
						while (!transfer.isDone()) {
							Thread.sleep(500L);
						}
						status = transfer.getStatus();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (status == FileTransfer.Status.complete) {
					updateState(jid, entry.getId(), ChatActionListener.ReceiptState.send);
					notifyChanged(jid, entry);
				}
				AppCleaner.showTransferStatus(file.getName(), status);
			}
		});
	}

	/** Sets the receipt state of a message, in the open list and in its database row. */
	public static void updateState(String jid, String msgId, ChatActionListener.ReceiptState state) {
		MelodyService service = MelodyService.getInstance();
		for (ChatActionListener entry : service.getMessages(MelodyService.currentAccount, jid)) {
			if (entry != null && msgId != null && msgId.equals(entry.getId())) {
				entry.setState(state);
			}
		}
		ContentValues values = new ContentValues();
		values.put("received", state.name());
		service.getContentResolver().update(MelodyProvider.MESSAGES_URI, values, "jid = ? AND id = ?",
				new String[]{jid, msgId});
	}

	private static void notifyChanged(String jid, ChatActionListener entry) {
		Bundle extras = new Bundle();
		extras.putString("jid", jid);
		TalkHub.events.dispatch(4, "MESSAGE_SENT", extras, entry);
	}
}
