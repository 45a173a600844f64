/*
 * Confirm handler for the upload dialog that checks the user's points. It either sends the room's
 * upload request through the adapter held by the UploadClickListener or shows a low-credit dialog
 * offering to buy points.
 */
package info.fennero.android.room;

import android.app.AlertDialog;
import android.content.DialogInterface;

import info.fennero.R;
import info.fennero.android.session.UserInfo;

public class UploadConfirmListener implements  DialogInterface.OnClickListener {
	

	public final UploadClickListener clickListener;

	public UploadConfirmListener(UploadClickListener uploadClickListener) {
		this.clickListener = uploadClickListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// UserInfo.points is a string, and a value that does not parse as an int throws
		// NumberFormatException here.
		int pp = Integer.valueOf(UserInfo.points);

		// Exactly 1500 points is enough: 1500 uploads, while 1499 shows the low-credit dialog.
		if (pp >= 1500) 
		{
			RoomListAdapter.uploadRoom(clickListener.adapter, clickListener.roomJid);
			
		} 
		else 
		{
			new AlertDialog.Builder(RoomListAdapter.appContext)
					.setIcon(R.drawable.ic_send_cancel_dnd)
					.setTitle(RoomListAdapter.appContext.getString(R.string.Lowcredit))
					.setMessage(RoomListAdapter.appContext.getString(R.string.reditpointsPleasebuypointstocontinue))
					.setPositiveButton(RoomListAdapter.appContext.getString(R.string.Buypoints), null)
					.setNegativeButton( RoomListAdapter.appContext.getString(R.string.cancel_a), null)
					.setPositiveButton(RoomListAdapter.appContext.getString(R.string.Buypoints),
							new BuyPointsListener(this))
					.setNegativeButton(RoomListAdapter.appContext.getString(R.string.cancel_a),
							new CancelListener(this)).show();
		}
	}
}
