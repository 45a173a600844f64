/*
 * Click handler for a room row's upload button that asks for confirmation in a dialog built on the
 * room list's shared context. The adapter and room jid it holds are read later by
 * UploadConfirmListener when the user confirms.
 */
package info.fennero.android.room;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import info.fennero.R;

public class UploadClickListener implements android.view.View.OnClickListener {

	public final RoomListAdapter adapter;
	public final String roomJid;

	public UploadClickListener(RoomListAdapter adapter, String roomJid) {
		this.adapter = adapter;
		this.roomJid = roomJid;
	}

	@Override
	public void onClick(View v) {

		// Each button is set twice and the later call replaces the first, so confirm goes to
		// UploadConfirmListener and cancel only closes the dialog.
		new AlertDialog.Builder(RoomListAdapter.appContext)
				.setIcon(R.drawable.ic_boost_colored)
				.setTitle(RoomListAdapter.appContext.getString(R.string.Raisechatroom))
				.setMessage(R.string.Pictureszxc)
				.setPositiveButton(RoomListAdapter.appContext.getString(R.string.Confirmupload), null)
				.setNegativeButton(RoomListAdapter.appContext.getString(R.string.cancel_a), null)
				.setPositiveButton(RoomListAdapter.appContext.getString(R.string.Confirmupload),new UploadConfirmListener(this))

				.setNegativeButton(RoomListAdapter.appContext.getString(R.string.cancel_a), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}
}
